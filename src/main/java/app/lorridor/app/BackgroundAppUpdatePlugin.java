/*
 * Exposes the inherited background update plugin to Capacitor as BackgroundAppUpdate.
 */
package app.lorridor.app;

import app.lorridor.updates.BackgroundUpdatePlugin;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundAppUpdate")
public final class BackgroundAppUpdatePlugin extends BackgroundUpdatePlugin {}
