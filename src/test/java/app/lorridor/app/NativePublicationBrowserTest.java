/*
 * Drives the native publication browser through the bridge, as the web layer would, in a
 * Robolectric MainActivity. Each test opens an article with the "open" plugin call, then finds the
 * browser's views by text or content description and acts on them: opening and closing, reader
 * mode, the overflow menu, back navigation and how links leaving the page are handed to other
 * apps. Child counts and the app web view's translation are compared with the values captured at
 * launch.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativePublicationBrowserTest {
    private static final String ARTICLE = "https://news.example/articles/1";
    private MainActivity activity;
    private Bridge bridge;
    private WebView appWebView;
    private ViewGroup parent;
    /**
     * Baseline child count of the app web view's parent before any browser is opened.
     */
    private int appChildren;

    @Before
    public void launch() {
        activity = WebLayer.launch().get();
        bridge = activity.getBridge();
        appWebView = bridge.getWebView();
        parent = (ViewGroup) appWebView.getParent();
        appChildren = parent.getChildCount();
    }

    @Test
    public void openPlacesTheBrowserUnderTheAppAndCloseRestoresIt() throws Exception {
        JSONObject opened = open(ARTICLE);
        assertTrue(opened.getJSONObject("data").getBoolean("opened"));
        // Opening adds two views next to the app web view.
        assertEquals(appChildren + 2, parent.getChildCount());
        assertEquals(ARTICLE, shadowOf(browser()).getLastLoadedUrl());
        // The app web view is pushed down by translation; the visible share, (height −
        // translationY) / height, should sit at the default 0.22 stop.
        double sourceRatio = (parent.getHeight() - appWebView.getTranslationY()) / parent.getHeight();
        assertEquals(0.22, sourceRatio, 0.01);
        // While the browser is open a back callback is enabled; closing disables it again.
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());

        assertTrue(close());
        assertEquals(appChildren, parent.getChildCount());
        assertEquals(0f, appWebView.getTranslationY(), 0f);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, appWebView.getLayoutParams().height);
        assertFalse(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        // A second close finds nothing open and reports closed as false.
        assertFalse(close());

        // Both a non-http scheme and a blank string are rejected with the same error message.
        for (String url : new String[]{"ftp://news.example/file", "  "}) {
            assertEquals("La URL externa no es válida", open(url).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void toolbarReaderModeMenuAndLinksActOnTheBrowser() throws Exception {
        open(ARTICLE);
        WebView browser = browser();
        shadowOf(browser).setCanGoBack(true);
        control(R.string.publication_browser_back).performClick();
        assertEquals(1, shadowOf(browser).getGoBackInvocations());

        View reader = control(R.string.publication_browser_reader);
        reader.performClick();
        // The first reader tap injects the reader script; its callback answering "null" leads to a
        // second script that calls toggle.
        assertTrue(shadowOf(browser).getLastEvaluatedJavascript().contains("__LORRIDOR_NATIVE_READER_V1__"));
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(browser).getLastEvaluatedJavascript().contains("toggle"));
        // An "active" answer selects the reader control and switches its description to the exit
        // label.
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("\"active\"");
        assertTrue(reader.isSelected());
        assertEquals(activity.getString(R.string.publication_browser_reader_exit), reader.getContentDescription());
        // Back while reader mode is active deactivates the reader instead of navigating, so the
        // goBack count stays at 1.
        control(R.string.publication_browser_back).performClick();
        assertTrue(shadowOf(browser).getLastEvaluatedJavascript().contains("deactivate"));
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
        assertFalse(reader.isSelected());

        reader.performClick();
        // Once the reader script is in the page, later taps call toggle directly without injecting
        // it again.
        assertTrue(shadowOf(browser).getLastEvaluatedJavascript().startsWith("(() => window.__LORRIDOR_NATIVE_READER_V1__?.toggle"));
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("\"inactive\"");
        assertFalse(reader.isSelected());
        reader.performClick();
        // An "unavailable" answer only shows a toast.
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("\"unavailable\"");
        assertEquals(activity.getString(R.string.publication_browser_reader_unavailable), ShadowToast.getTextOfLatestToast());

        // Each menu action needs the popup opened again, since a row click is expected to dismiss
        // it.
        control(R.string.publication_browser_menu).performClick();
        menuRow(R.string.publication_browser_copy_link).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(ARTICLE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        control(R.string.publication_browser_menu).performClick();
        menuRow(R.string.publication_browser_open_external).performClick();
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(ARTICLE, external.getDataString());

        // An intent link naming a component and a selector.
        String link = "intent://pay#Intent;scheme=wallet;component=com.wallet/.Pay;SEL;action=android.intent.action.MAIN;end";
        // Without a user gesture the link is consumed but nothing is started.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, request(link, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, request(link, true)));
        // With a gesture the intent is started only after its component and selector are cleared
        // and the browsable category is added.
        Intent handedOff = shadowOf(activity).getNextStartedActivity();
        assertNull(handedOff.getComponent());
        assertNull(handedOff.getSelector());
        assertTrue(handedOff.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Plain https links stay in the browser, so the client does not override them.
        assertFalse(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, request(ARTICLE, true)));
        StrictMode.enableDeathOnFileUriExposure(); // as Android does for an app that targets API 24+
        // A file link makes the launch fail under this StrictMode rule; the client still consumes
        // it and shows the could-not-open toast.
        assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, request("file:///sdcard/Download/issue.pdf", true)));
        StrictMode.disableDeathOnFileUriExposure();
        assertEquals(activity.getString(R.string.publication_browser_could_not_open), ShadowToast.getTextOfLatestToast());

        // Back with no page history closes the browser and restores the app's views.
        shadowOf(browser).setCanGoBack(false);
        control(R.string.publication_browser_back).performClick();
        assertEquals(appChildren, parent.getChildCount());
        assertFalse(close());
    }

    private JSONObject open(String url) throws Exception {
        return WebLayer.call(bridge, "NativePublicationBrowser", "open", new JSONObject().put("url", url));
    }

    private boolean close() throws Exception {
        return WebLayer.call(bridge, "NativePublicationBrowser", "close", new JSONObject()).getJSONObject("data").getBoolean("closed");
    }

    /**
     * Finds a view showing the article's host, then climbs three parents and takes the first child
     * until a WebView is reached; a change in the browser's view nesting breaks this walk.
     */
    private WebView browser() {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, "news.example", View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!(view instanceof WebView)) {
            view = ((ViewGroup) view.getParent().getParent().getParent()).getChildAt(0);
        }
        return (WebView) view;
    }

    /**
     * Toolbar controls are found by their content description, so the first match is used.
     */
    private View control(int description) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, activity.getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Menu rows are read from the latest popup window; the clickable row is the parent of the text
     * view holding the label.
     */
    private View menuRow(int label) {
        ArrayList<View> found = new ArrayList<>();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()
                .findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /**
     * A main-frame GET with no headers and no redirect, so only the URL and the gesture flag vary
     * between cases.
     */
    private static WebResourceRequest request(String url, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
