/*
 * Hosts the Capacitor bridge, registers five native plugins, and keeps the bridge WebView at a
 * fixed text zoom with algorithmic or forced darkening turned off. The one-argument
 * configureWebViewRendering applies these settings from several points: page start and first
 * visible commit through a WebView listener, after creation, on resume and on configuration
 * change. Each new page and each of these lifecycle steps therefore reapplies them.
 */
package app.lorridor.app;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    private static final int WEBVIEW_TEXT_ZOOM_PERCENT = 100;

    protected void onCreate(Bundle bundle) {
        // Plugins and the WebView listener are added before super.onCreate, because BridgeActivity
        // builds the bridge from bridgeBuilder during that call.
        registerPlugin(NativeCalendarPlugin.class);
        registerPlugin(NextEventWidgetPlugin.class);
        registerPlugin(DirectApkInstallerPlugin.class);
        registerPlugin(BackgroundAppUpdatePlugin.class);
        registerPlugin(NativePublicationBrowserPlugin.class);
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            public void onPageStarted(WebView webView) {
                configureWebViewRendering(webView);
            }

            public void onPageCommitVisible(WebView webView, String url) {
                configureWebViewRendering(webView);
            }
        });
        super.onCreate(bundle);
        ForegroundMessagingService.ensureChannel(this);
        configureWebViewRendering();
    }

    public void onResume() {
        super.onResume();
        configureWebViewRendering();
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        configureWebViewRendering();
    }

    /**
     * Returns silently while the bridge or its WebView is not yet available.
     */
    private void configureWebViewRendering() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView != null) {
            configureWebViewRendering(webView);
        }
    }

    private void configureWebViewRendering(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setTextZoom(WEBVIEW_TEXT_ZOOM_PERCENT);
        disableWebViewAlgorithmicDarkening(settings);
    }

    /**
     * API 33 and up uses setAlgorithmicDarkeningAllowed, API 29 to 32 uses setForceDark, and older
     * versions get no change.
     */
    private void disableWebViewAlgorithmicDarkening(WebSettings webSettings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webSettings.setAlgorithmicDarkeningAllowed(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }
    }
}
