/*
 * Calls NativeCalendar.presentEditor through the bridge and checks the calendar insert intent it
 * starts, or the error it returns when a date cannot be parsed.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCalendarPluginTest {
    @Test
    public void presentEditorOpensTheCalendarInsertScreenOrRejects() throws Exception {
        MainActivity activity = WebLayer.launch().get();
        Bridge bridge = activity.getBridge();
        JSONObject answer = WebLayer.call(bridge, "NativeCalendar", "presentEditor", new JSONObject()
                .put("title", "Concierto").put("startAt", "2099-06-20T19:30:00Z").put("endAt", "2099-06-20T22:00:00Z")
                .put("location", "Sala Norte").put("notes", "Puerta 3"));

        assertTrue(answer.getBoolean("success"));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, editor.getData());
        assertEquals("Concierto", editor.getStringExtra("title"));
        // 19:30 UTC on 2099-06-20 in epoch milliseconds; the end at 22:00 is 2.5 hours, or
        // 9,000,000 ms, later: 4085676000000.
        assertEquals(4085667000000L, editor.getLongExtra("beginTime", 0));
        assertEquals(4085676000000L, editor.getLongExtra("endTime", 0));
        assertEquals("Sala Norte", editor.getStringExtra("eventLocation"));
        assertEquals("Puerta 3", editor.getStringExtra("description"));

        // No title and a start that is not an ISO instant: the call fails with a Spanish message
        // instead of opening the editor.
        answer = WebLayer.call(bridge, "NativeCalendar", "presentEditor",
                new JSONObject().put("startAt", "20 de junio").put("endAt", "2099-06-20T22:00:00Z"));
        assertFalse(answer.getBoolean("success"));
        assertEquals("No se pudo abrir el editor de calendario", answer.getJSONObject("error").getString("message"));
    }
}
