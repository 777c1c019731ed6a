/*
 * Lets the web layer show and close one NativePublicationBrowserWindow over the bridge WebView.
 * open validates the URL and reads its options on the calling thread, then on the UI thread
 * replaces any open window with a new one. close and handleOnDestroy dismiss the window, and the
 * callback given to each window sets browserWindow back to null.
 */
package app.lorridor.app;

import android.graphics.Color;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativePublicationBrowser")
public final class NativePublicationBrowserPlugin extends Plugin {
    private NativePublicationBrowserWindow browserWindow;

    @PluginMethod
    public void open(PluginCall call) {
        Uri uri = parseHttpUrl(call.getString("url"));
        if (uri == null) {
            // Rejects null, blank, and any URI whose scheme is not http or https, compared
            // case-insensitively.
            call.reject("La URL externa no es válida");
            return;
        }

        String progressColor = call.getString("progressColor", "#ff2aa1");
        int parsedColor;
        try {
            // An unrecognised colour string makes Color.parseColor throw, and a fixed RGB colour
            // is used instead.
            parsedColor = Color.parseColor(progressColor);
        } catch (IllegalArgumentException ignored) {
            parsedColor = Color.rgb(255, 42, 161);
        }
        final int colorValue = parsedColor;

        // The ratios are passed to the window as given, with no clamping here.
        double peekSourceRatio = call.getDouble("peekSourceRatio", 0.14d);
        double defaultSourceRatio = call.getDouble("defaultSourceRatio", 0.22d);
        double fullSourceRatio = call.getDouble("fullSourceRatio", 1.0d);

        // The window is built and shown on the UI thread, and the call resolves only after show
        // returns.
        getActivity().runOnUiThread(() -> {
            if (browserWindow != null) {
                browserWindow.dismiss();
            }

            browserWindow = new NativePublicationBrowserWindow(
                getActivity(),
                getBridge().getWebView(),
                uri,
                colorValue,
                peekSourceRatio,
                defaultSourceRatio,
                fullSourceRatio,
                () -> browserWindow = null
            );
            browserWindow.show();

            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        });
    }
    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            boolean wasOpen = browserWindow != null;
            // Closing when nothing is open resolves with closed false instead of rejecting.
            if (wasOpen) {
                browserWindow.dismiss();
            }
            browserWindow = null;
            JSObject result = new JSObject();
            result.put("closed", wasOpen);
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (browserWindow != null) {
            browserWindow.dismiss();
            browserWindow = null;
        }
        super.handleOnDestroy();
    }

    private static Uri parseHttpUrl(String value) {
        if (value == null || value.isBlank()) return null;
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) ? uri : null;
    }
}
