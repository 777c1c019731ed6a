/*
 * Stores the next-event snapshot sent by the web layer in private shared preferences and refreshes
 * every placed widget, or wipes that snapshot so the widgets show their empty state.
 */
package app.lorridor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NextEventWidget")
public class NextEventWidgetPlugin extends Plugin {
    static final String PREFERENCES = "next_event_widget";

    @PluginMethod
    public void setSnapshot(PluginCall call) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"kind", "eventId", "eventName", "venue", "startsAt", "endAt", "updatedAt", "deepLink", "actionDeepLink"}) {
            // Each of the nine keys is written, absent ones as an empty string, so no value
            // survives from an earlier snapshot.
            editor.putString(key, call.getString(key, ""));
        }
        // apply updates the in-memory values at once, so updateAll reads them before the disk
        // write completes.
        editor.apply();
        NextEventWidgetProvider.updateAll(getContext());
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void clear(PluginCall call) {
        getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        NextEventWidgetProvider.updateAll(getContext());
        call.resolve(new JSObject());
    }
}
