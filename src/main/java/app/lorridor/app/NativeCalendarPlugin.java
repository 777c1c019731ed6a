/*
 * Lets the web layer open the system calendar's insert-event screen, prefilled with a title that
 * has a default, start and end times, location and notes.
 */
package app.lorridor.app;

import android.content.Intent;
import android.provider.CalendarContract;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.Instant;

@CapacitorPlugin(name = "NativeCalendar")
public class NativeCalendarPlugin extends Plugin {
    @PluginMethod
    public void presentEditor(PluginCall call) {
        try {
            // startAt and endAt must be ISO-8601 instants; a missing or malformed value, or no app
            // to handle the intent, lands in the catch and rejects. Resolving only means the
            // editor was launched, not that an event was saved.
            getActivity().startActivity(new Intent("android.intent.action.INSERT").setData(CalendarContract.Events.CONTENT_URI).putExtra("title", call.getString("title", "LorriDor")).putExtra("beginTime", Instant.parse(call.getString("startAt")).toEpochMilli()).putExtra("endTime", Instant.parse(call.getString("endAt")).toEpochMilli()).putExtra("eventLocation", call.getString("location", "")).putExtra("description", call.getString("notes", "")));
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("No se pudo abrir el editor de calendario", e);
        }
    }
}
