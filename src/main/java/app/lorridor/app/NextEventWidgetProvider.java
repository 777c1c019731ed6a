/*
 * Draws the next-event home-screen widget from the preferences that NextEventWidgetPlugin writes.
 * onUpdate and updateAll both pass each widget id to update, which reads the snapshot and turns an
 * ended ticket or suggestion into the empty state. It then fills one shared layout with
 * signed-out, suggestion, ticket or empty content and attaches two click intents that open
 * MainActivity with a link. Times are ISO-8601 instants shown in the device zone.
 */
package app.lorridor.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class NextEventWidgetProvider extends AppWidgetProvider {
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            update(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * With no widgets placed the id list is empty and nothing happens.
     */
    static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, NextEventWidgetProvider.class))) {
            update(context, appWidgetManager, appWidgetId);
        }
    }

    private static void update(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String deepLink;
        SharedPreferences sharedPreferences = context.getSharedPreferences(NextEventWidgetPlugin.PREFERENCES, Context.MODE_PRIVATE);
        String kind = sharedPreferences.getString("kind", "empty");
        String eventName = sharedPreferences.getString("eventName", "");
        String venue = sharedPreferences.getString("venue", "");
        // The action link starts at the fixed fallback link and keeps it when the event has ended.
        String actionDeepLink = "https://events.example/events/near-me";
        // A ticket or suggestion whose event is over falls back to the empty state.
        boolean ended = ("ticket".equals(kind) || "suggestion".equals(kind)) && hasEnded(sharedPreferences.getString("endAt", ""));
        // hasEnded is false for a missing or malformed endAt, so such an event keeps showing.
        if (ended) {
            kind = "empty";
            eventName = "";
            venue = "";
        }
        if (ended) {
            deepLink = "https://events.example/events/near-me";
        } else {
            // The default applies only when the key is absent, as after clear; a snapshot without
            // deepLink stores and uses an empty string.
            deepLink = sharedPreferences.getString("deepLink", "https://events.example/events/near-me");
        }
        if (!ended) {
            // Without its own action link, the action button reuses the root link.
            actionDeepLink = sharedPreferences.getString("actionDeepLink", deepLink);
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.next_event_widget);
        if ("signed_out".equals(kind)) {
            renderState(context, remoteViews, R.string.widget_signed_out, R.string.widget_sign_in_title, R.string.widget_sign_in_detail, R.string.widget_sign_in_action);
        } else if ("suggestion".equals(kind)) {
            renderEvent(context, remoteViews, R.string.widget_suggestion, eventName, venue, sharedPreferences.getString("startsAt", ""), R.string.widget_register);
        } else if ("ticket".equals(kind) && !eventName.isEmpty()) {
            renderEvent(context, remoteViews, R.string.widget_ticket, eventName, venue, sharedPreferences.getString("startsAt", ""), R.string.widget_view);
        } else {
            renderState(context, remoteViews, R.string.widget_empty, R.string.widget_no_event, R.string.widget_find_event, R.string.widget_explore);
        }
        // Request codes are distinct per widget and per button (widget 7 gets 70 and 71), so the
        // two click targets stay separate PendingIntents even when their links match.
        remoteViews.setOnClickPendingIntent(R.id.widget_root, open(context, appWidgetId * 10, deepLink));
        remoteViews.setOnClickPendingIntent(R.id.widget_action, open(context, (appWidgetId * 10) + 1, actionDeepLink));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Both render methods set every text field and toggle the time row, because the same
     * RemoteViews layout serves all states.
     */
    private static void renderEvent(Context context, RemoteViews remoteViews, int stateRes, String title, String detail, String startsAt, int actionRes) {
        remoteViews.setTextViewText(R.id.widget_state, context.getString(stateRes));
        remoteViews.setTextViewText(R.id.widget_title, title);
        remoteViews.setTextViewText(R.id.widget_detail, detail);
        remoteViews.setTextViewText(R.id.widget_time, format(startsAt));
        remoteViews.setViewVisibility(R.id.widget_time, View.VISIBLE);
        remoteViews.setTextViewText(R.id.widget_action, context.getString(actionRes));
    }

    private static void renderState(Context context, RemoteViews remoteViews, int stateRes, int titleRes, int detailRes, int actionRes) {
        remoteViews.setTextViewText(R.id.widget_state, context.getString(stateRes));
        remoteViews.setTextViewText(R.id.widget_title, context.getString(titleRes));
        remoteViews.setTextViewText(R.id.widget_detail, context.getString(detailRes));
        remoteViews.setViewVisibility(R.id.widget_time, View.GONE);
        remoteViews.setTextViewText(R.id.widget_action, context.getString(actionRes));
    }

    private static PendingIntent open(Context context, int requestCode, String url) {
        // An explicit VIEW intent to MainActivity carries the link as its data; a mutability flag
        // such as FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(context, requestCode, new Intent("android.intent.action.VIEW", Uri.parse(url), context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String format(String value) {
        try {
            // Shows short weekday, day, short month and 24-hour time in the default zone and
            // locale; any parse failure, including an empty string, returns the input unchanged.
            return DateTimeFormatter.ofPattern("EEE d MMM · HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value));
        } catch (Exception unused) {
            return value;
        }
    }

    private static boolean hasEnded(String endAt) {
        try {
            // An end time exactly equal to now already counts as ended.
            return !Instant.parse(endAt).isAfter(Instant.now());
        } catch (Exception unused) {
            return false;
        }
    }
}
