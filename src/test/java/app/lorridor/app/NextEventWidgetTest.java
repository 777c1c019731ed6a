/*
 * Feeds the next-event home-screen widget through the "NextEventWidget" bridge plugin and reads
 * the RemoteViews that Robolectric renders for a bound widget. Each test stores a snapshot through
 * setSnapshot, then checks the state, title, detail, action and time texts and the deep links a
 * tap starts. The default time zone is forced to UTC before launch and restored afterwards so
 * times render the same on every machine.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.getcapacitor.Bridge;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NextEventWidgetTest {
    private static final String NEAR_ME = "https://events.example/events/near-me";
    /**
     * Captured at construction so restoreZone can put back the machine's zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;
    private Bridge bridge;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void bindWidget() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        activity = WebLayer.launch().get();
        bridge = activity.getBridge();
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // The widget is bound before any snapshot exists; later snapshots must update it.
        widgetId = widgets.createWidget(NextEventWidgetProvider.class, R.layout.next_event_widget);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void ticketSnapshotFromTheWebLayerRendersAndOpensItsLinks() throws Exception {
        setSnapshot("ticket", "Concierto", "2099-06-20T22:00:00Z");

        assertShows(R.string.widget_ticket, "Concierto", "Sala Norte", R.string.widget_view);
        // startsAt 19:30Z is shown as 19:30 because the zone is UTC.
        assertEquals("Sat 20 Jun · 19:30", text(R.id.widget_time));
        assertEquals(View.VISIBLE, view(R.id.widget_time).getVisibility());
        assertEquals("lorridor://tickets/42", tap(R.id.widget_root));
        // The row opens the ticket while the action button opens its QR link.
        assertEquals("lorridor://tickets/42/qr", tap(R.id.widget_action));
    }

    @Test
    public void renderingFallsBackForEndedEventsAndFollowsEachKind() throws Exception {
        // An event whose end is in the past falls back to the empty state, with both taps going to
        // the near-me events page and the time hidden.
        setSnapshot("ticket", "Concierto", "2020-01-01T00:00:00Z");
        assertShows(R.string.widget_empty, activity.getString(R.string.widget_no_event),
                activity.getString(R.string.widget_find_event), R.string.widget_explore);
        assertEquals(View.GONE, view(R.id.widget_time).getVisibility());
        assertEquals(NEAR_ME, tap(R.id.widget_root));
        assertEquals(NEAR_ME, tap(R.id.widget_action));

        setSnapshot("signed_out", "", "");
        assertShows(R.string.widget_signed_out, activity.getString(R.string.widget_sign_in_title),
                activity.getString(R.string.widget_sign_in_detail), R.string.widget_sign_in_action);

        setSnapshot("suggestion", "Feria", "2099-06-20T22:00:00Z");
        assertShows(R.string.widget_suggestion, "Feria", "Sala Norte", R.string.widget_register);

        // A ticket with a blank event name is also shown as empty.
        setSnapshot("ticket", "", "2099-06-20T22:00:00Z");
        assertEquals(activity.getString(R.string.widget_empty), text(R.id.widget_state));

        // Clearing the snapshot returns the widget to the empty state.
        assertEquals(true, WebLayer.call(bridge, "NextEventWidget", "clear", new JSONObject()).getBoolean("success"));
        assertEquals(activity.getString(R.string.widget_empty), text(R.id.widget_state));
        assertEquals(NEAR_ME, tap(R.id.widget_root));

        setSnapshot("suggestion", "Feria", "2099-06-20T22:00:00Z");
        // A widget added after the snapshot was stored shows it at once, so the snapshot must
        // persist outside the widget that received it.
        int launcherWidget = widgets.createWidget(NextEventWidgetProvider.class, R.layout.next_event_widget);
        assertEquals("Feria", ((TextView) widgets.getViewFor(launcherWidget).findViewById(R.id.widget_title)).getText().toString());
    }

    /**
     * Only kind, name and end time vary; start, venue, id and links stay fixed so their rendered
     * values are known.
     */
    private void setSnapshot(String kind, String name, String endAt) throws Exception {
        JSONObject answer = WebLayer.call(bridge, "NextEventWidget", "setSnapshot", new JSONObject()
                .put("kind", kind).put("eventId", "42").put("eventName", name).put("venue", "Sala Norte")
                .put("startsAt", "2099-06-20T19:30:00Z").put("endAt", endAt).put("updatedAt", "2099-06-01T10:00:00Z")
                .put("deepLink", "lorridor://tickets/42").put("actionDeepLink", "lorridor://tickets/42/qr"));
        assertEquals(true, answer.getBoolean("success"));
    }

    private void assertShows(int state, String title, String detail, int action) {
        assertEquals(activity.getString(state), text(R.id.widget_state));
        assertEquals(title, text(R.id.widget_title));
        assertEquals(detail, text(R.id.widget_detail));
        assertEquals(activity.getString(action), text(R.id.widget_action));
    }

    private View view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the view and returns the link of the MainActivity screen that the tap opens. */
    private String tap(int id) {
        view(id).performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Every tap must open MainActivity; the link travels as the intent's data.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getDataString();
    }
}
