/*
 * Hands each broadcast, an install result or a package-replaced event, to a fresh
 * BackgroundUpdates.
 */
package app.lorridor.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new BackgroundUpdates(context).receiveInstallResult(intent);
    }
}
