/*
 * Lets the Capacitor web layer configure background update checks, adjust install permission, read
 * status and install a prepared update. Every method builds a new BackgroundUpdates from the
 * plugin context.
 */
package app.lorridor.updates;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

public class BackgroundUpdatePlugin extends Plugin {
  @PluginMethod
  public void configure(PluginCall call) {
    try {
      BackgroundUpdates updates = new BackgroundUpdates(getContext());
      // Install permission is withdrawn before the manifest is set and checks are scheduled.
      updates.setInstallAllowed(false);
      updates.configure(call.getString("manifestUrl", ""));
      updates.schedule();
      call.resolve();
    } catch (Exception error) { call.reject("Cannot configure background updates"); }
  }

  @PluginMethod
  public void setInstallAllowed(PluginCall call) {
    // A missing or null flag counts as false.
    new BackgroundUpdates(getContext()).setInstallAllowed(Boolean.TRUE.equals(call.getBoolean("allowed", false)));
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(new JSObject().put("status", new BackgroundUpdates(getContext()).status()));
  }

  @PluginMethod
  public void installReady(PluginCall call) {
    // Runs on the bridge executor instead of the plugin call thread; any failure resolves as
    // unavailable instead of rejecting.
    getBridge().execute(() -> {
      try {
        boolean available = new BackgroundUpdates(getContext()).installPrepared(call.getInt("versionCode", -1), call.getString("sha256", ""), true);
        call.resolve(new JSObject().put("available", available));
      } catch (Exception error) { call.resolve(new JSObject().put("available", false)); }
    });
  }

  @Override
  protected void handleOnResume() { new BackgroundUpdates(getContext()).setInstallAllowed(false); }
}
