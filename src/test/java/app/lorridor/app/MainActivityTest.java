/*
 * Launches MainActivity and checks that the Capacitor bridge registers five plugins, that the
 * messaging channel is named after the app, and that the WebView text zoom returns to 100 both
 * when a page starts and after a configuration change.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheBridgeWithItsPluginsChannelAndRendering() {
        ActivityController<MainActivity> controller = WebLayer.launch();
        MainActivity activity = controller.get();
        Bridge bridge = activity.getBridge();
        List<String> plugins = new ArrayList<>();
        for (String name : new String[]{"NativeCalendar", "NextEventWidget", "DirectApkInstaller", "BackgroundAppUpdate", "NativePublicationBrowser"}) {
            assertNotNull(name, bridge.getPlugin(name));
            plugins.add(name);
        }
        WebView webView = bridge.getWebView();
        // Prints the loaded URL and plugin list to the test output; nothing is asserted on them.
        System.out.println("MainActivity resumed: bridge loaded " + shadowOf(webView).getLastLoadedUrl()
                + " with plugins " + plugins);

        assertEquals(activity.getString(R.string.app_name), activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(ForegroundMessagingService.CHANNEL_ID).getName());

        webView.getSettings().setTextZoom(150);
        // Calls the bridge's WebViewClient directly with the app URL, as if a page had started
        // loading.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, bridge.getAppUrl(), null);
        assertEquals(100, webView.getSettings().getTextZoom());
        webView.getSettings().setTextZoom(150);
        // Rotating to landscape through the controller must reset the zoom of 150 again.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(100, webView.getSettings().getTextZoom());
    }
}
