/*
 * Shows an in-app browser over an existing WebView and turns that WebView into a draggable bottom
 * sheet whose top edge sits just below the browser. The constructor records the source view's
 * layout and outline state and builds the browser pane, toolbar and drag cap; show() attaches them
 * to the source's parent and loads the first URL. Every height change goes through
 * applyBrowserHeight, which clamps the browser height between the full and peek positions and then
 * moves the cap, the source WebView and the toolbar to match. Cap drags, cap taps, scrolls inside
 * the browser and parent resizes each end in a snapped height, recorded in settledBrowserHeight.
 * Reader mode injects an asset script once per page, guarded by a navigation counter, and
 * dismiss() tears everything down once before running the callback.
 */
package app.lorridor.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONTokener;

final class NativePublicationBrowserWindow {
  /**
   * Toolbar sizes in dp; TOOLBAR_HEIGHT_DP is also sent into the loaded page as a bottom padding
   * in CSS pixels, so page content can scroll clear of the overlaid toolbar.
   */
  private static final int TOOLBAR_HEIGHT_DP = 54;
  private static final int TOOLBAR_CONTROL_SIZE_DP = 40;
  private static final int TOOLBAR_GAP_DP = 7;
  /**
   * Height of the drag cap above the source sheet; it also serves as the cap's top corner radius
   * and is passed to the layout helper as the cap size for every ratio-to-height conversion.
   */
  private static final int SOURCE_CAP_HEIGHT_DP = 22;
  private static final int SOURCE_DRAG_TARGET_HEIGHT_DP = 22;
  /**
   * In the full-source state the cap narrows to this width and is pushed down by the status bar
   * inset plus FULL_SOURCE_CAP_TOP_OFFSET_DP.
   */
  private static final int FULL_SOURCE_CAP_WIDTH_DP = 96;
  private static final int FULL_SOURCE_CAP_TOP_OFFSET_DP = 52;

  /**
   * Icon codes shared by iconButton and drawIcon; iconButton maps ICON_BACK and ICON_PAGE to their
   * drawables and any other code to the reload drawable, while drawIcon strokes every code by
   * hand.
   */
  private static final int ICON_BACK = 1;
  private static final int ICON_RELOAD = 2;
  private static final int ICON_GLOBE = 3;
  private static final int ICON_EXTERNAL = 4;
  private static final int ICON_COPY = 5;
  private static final int ICON_PAGE = 6;

  private final Activity activity;
  private final ViewGroup sourceParent;
  private final WebView sourceWebView;
  private final FrameLayout browserLayer;
  private final LinearLayout browserPane;
  private final FrameLayout toolbar;
  private final FrameLayout sourceCap;
  private final ProgressBar pageProgress;
  private final WebView webView;
  private final ProgressBar loadingSpinner;
  private final GradientDrawable sourceCapBackground = new GradientDrawable();

  private final Uri initialUrl;
  private final Runnable onDismiss;
  private final int progressColor;
  private final String readerScript;
  /**
   * Clamped once in the constructor; peekSourceRatio here is only a base value, because the
   * effective peek ratio is recomputed from the measured footer by peekSourceRatio().
   */
  private final double peekSourceRatio;
  private final double defaultSourceRatio;
  private final double fullSourceRatio;
  private final int touchSlop;
  private final OnBackPressedCallback backCallback;
  /**
   * Layout and drawing state of the source WebView as it was before this window touched it;
   * destroy() writes each value back.
   */
  private final int originalSourceWidth;
  private final int originalSourceHeight;
  private final float originalSourceTranslationY;
  private final float originalSourceElevation;
  private final boolean originalSourceClipToOutline;
  private final ViewOutlineProvider originalSourceOutlineProvider;

  private ImageButton readerButton;
  private TextView hostButton;
  private ValueAnimator browserHeightAnimator;
  private VelocityTracker velocityTracker;
  /**
   * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the browser WebView, so scroll
   * changes that arrive after the finger lifts, such as a fling, do not move the sheet.
   */
  private boolean externalScrollTouchActive;
  /**
   * Incremented at every page start; reader callbacks compare the value they captured against it
   * and drop results that belong to an earlier page.
   */
  private int readerNavigationGeneration;
  private boolean readerActive;
  private boolean readerScriptInjected;
  /**
   * Blocks a second reader toggle while an evaluation is pending; cleared by the result, by a page
   * start and by goBackOrClose.
   */
  private boolean readerToggleInFlight;
  /**
   * Set once by dismiss(); most entry points check it so late callbacks from animations,
   * JavaScript or layout do nothing after teardown.
   */
  private boolean dismissed;
  /**
   * Parent height in pixels; 0 before show(), which makes handleDrag ignore touches, and at least
   * 1 afterwards.
   */
  private int availableHeight;
  private int currentBrowserHeight;
  /**
   * Height the sheet rests at; null while an animation runs and left null when that animation is
   * cancelled, which stops footer re-measuring and scroll nudges from acting mid-motion.
   */
  private Integer settledBrowserHeight;
  /**
   * Null until the first applyBrowserHeight, so that first call always pushes the sheet classes
   * into the source page.
   */
  private Boolean sourceHeaderFull;
  private double currentSourceRatio;
  /**
   * Footer height of the source page in device pixels; a larger value changes the peek ratio that
   * peekSourceRatio() returns.
   */
  private int sourceFooterHeight;
  private int dragStartBrowserHeight;
  private double dragStartSourceRatio;
  /**
   * Scroll distance summed in one direction during the current touch; reset when the direction
   * flips or a threshold is reached.
   */
  private int externalScrollDistance;
  private float dragStartX;
  private float dragStartY;
  private boolean dragMoved;

  /**
   * Must run while sourceWebView is attached, since its parent is cast to ViewGroup and kept; a
   * null parent would only fail later in show(). The reader asset is read synchronously here, and
   * an unreadable asset leaves an empty script that makes reader mode show a toast.
   */
  NativePublicationBrowserWindow(
      Activity activity,
      WebView sourceWebView,
      Uri initialUrl,
      int accentColor,
      double peekSourceRatio,
      double defaultSourceRatio,
      double fullSourceRatio,
      Runnable onDismiss) {
    this.activity = activity;
    this.progressColor = accentColor;
    this.sourceWebView = sourceWebView;
    this.sourceParent = (ViewGroup) sourceWebView.getParent();
    this.initialUrl = initialUrl;
    this.peekSourceRatio =
        NativePublicationBrowserLayout.clampSourceRatio(peekSourceRatio);
    this.defaultSourceRatio =
        NativePublicationBrowserLayout.clampSourceRatio(defaultSourceRatio);
    this.fullSourceRatio =
        NativePublicationBrowserLayout.clampSourceRatio(fullSourceRatio);
    this.onDismiss = onDismiss;
    this.readerScript = readAssetText("lorridor-reader-mode.js");
    this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

    // Read before show() changes anything, so destroy() can put the source back exactly.
    ViewGroup.LayoutParams sourceLayoutParams = sourceWebView.getLayoutParams();
    originalSourceWidth = sourceLayoutParams.width;
    originalSourceHeight = sourceLayoutParams.height;
    originalSourceTranslationY = sourceWebView.getTranslationY();
    originalSourceElevation = sourceWebView.getElevation();
    originalSourceClipToOutline = sourceWebView.getClipToOutline();
    originalSourceOutlineProvider = sourceWebView.getOutlineProvider();

    // Fills the parent behind the source WebView; being clickable, it takes touches that land on
    // it instead of letting them reach views beneath.
    browserLayer = new FrameLayout(activity);
    browserLayer.setBackgroundColor(Color.WHITE);
    browserLayer.setClickable(true);

    browserPane = new LinearLayout(activity);
    browserPane.setOrientation(LinearLayout.VERTICAL);
    browserPane.setBackgroundColor(Color.WHITE);
    browserLayer.addView(
        browserPane,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.TOP));

    // A thin 3dp bar at the top of the pane; the transparent background tint leaves only the
    // filled part visible.
    pageProgress =
        new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    pageProgress.setMax(100);
    pageProgress.setProgressTintList(ColorStateList.valueOf(accentColor));
    pageProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
    browserPane.addView(
        pageProgress,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

    // Stacks the page, the spinner and the toolbar; the toolbar overlays the bottom of the page,
    // which is why installToolbarContentInset pads the page.
    FrameLayout content = new FrameLayout(activity);
    content.setBackgroundColor(Color.WHITE);

    webView = createWebView(accentColor);
    content.addView(webView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    loadingSpinner = new ProgressBar(activity);
    loadingSpinner.setIndeterminateTintList(ColorStateList.valueOf(accentColor));
    content.addView(loadingSpinner, new FrameLayout.LayoutParams(
        dp(42), dp(42), Gravity.CENTER));

    // Zero height with weight 1 gives the content frame all pane height left after the progress
    // bar.
    browserPane.addView(
        content,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1));
    // Added to the frame last, so it draws above the page and the spinner.
    toolbar = buildToolbar();
    content.addView(
        toolbar,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(TOOLBAR_HEIGHT_DP), Gravity.BOTTOM));

    sourceCap = buildSourceCap();
    // Enabled from the start but registered only in show() and removed in destroy(); each back
    // press goes through goBackOrClose.
    backCallback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        goBackOrClose();
      }
    };
  }

  /**
   * Order matters: the browser layer is added first and the source brought to front so the source
   * draws over it, then the cap is added above both. If the parent has not been laid out yet its
   * height reads 0, availableHeight becomes 1, and the layout listener later resizes everything
   * once the real size arrives.
   */
  void show() {
    if (dismissed) {
      return;
    }
    sourceParent.addView(
        browserLayer,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    sourceWebView.bringToFront();
    sourceParent.addView(
        sourceCap,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(SOURCE_CAP_HEIGHT_DP)));
    sourceWebView.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // Extend the outline below the view so only the top corners are rounded.
        outline.setRoundRect(
            0,
            0,
            view.getWidth(),
            view.getHeight() + dp(24),
            dp(SOURCE_CAP_HEIGHT_DP));
      }
    });
    // applyBrowserHeight then turns clipping on only in the full state; in other states the cap's
    // white rounded capsule supplies the top corners.
    sourceWebView.setClipToOutline(true);
    sourceWebView.setElevation(dp(4));
    // Only a ComponentActivity gets back handling; any other activity keeps its default back
    // behaviour.
    if (activity instanceof ComponentActivity componentActivity) {
      componentActivity.getOnBackPressedDispatcher()
          .addCallback(componentActivity, backCallback);
    }

    // The first height is applied without animation, so settledBrowserHeight is set directly
    // rather than through an animator end.
    availableHeight = Math.max(1, sourceParent.getHeight());
    int initialHeight =
        NativePublicationBrowserLayout.browserHeightWithDetachedCap(
            availableHeight, defaultSourceRatio, dp(SOURCE_CAP_HEIGHT_DP));
    applyBrowserHeight(initialHeight);
    settledBrowserHeight = initialHeight;
    // Registered after the first layout so later size changes of the parent re-snap the sheet.
    sourceParent.addOnLayoutChangeListener(sourceLayoutListener);
    webView.loadUrl(initialUrl.toString());
  }

  /**
   * Reacts only when the parent's width or height changes; a move with the same size is ignored.
   */
  private final View.OnLayoutChangeListener sourceLayoutListener =
      (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (right - left != oldRight - oldLeft
            || bottom - top != oldBottom - oldTop) {
          resizeToParent();
        }
      };

  /**
   * Snaps the current ratio with zero velocity through the layout helper, abandons any running
   * animation or drag, and applies the new height for the new parent size without animating. The
   * peek test uses the peek ratio for the old height; when it matches, the peek ratio is
   * recomputed after availableHeight is updated, since peek depends on it. The footer is measured
   * again afterwards because the source page may lay out differently at the new size.
   */
  private void resizeToParent() {
    if (dismissed || sourceParent.getHeight() <= 0) return;
    double snappedRatio =
        NativePublicationBrowserLayout.snapSourceRatio(
            currentSourceRatio,
            0,
            peekSourceRatio(),
            defaultSourceRatio,
            fullSourceRatio);
    boolean settledAtPeek = snappedRatio == peekSourceRatio();
    if (browserHeightAnimator != null) {
      browserHeightAnimator.cancel();
    }
    recycleVelocityTracker();
    availableHeight = sourceParent.getHeight();
    int targetHeight = browserHeightForSourceRatio(
        settledAtPeek ? peekSourceRatio() : snappedRatio);
    applyBrowserHeight(targetHeight);
    settledBrowserHeight = targetHeight;
    sourceWebView.post(this::measureSourceFooter);
  }

  /**
   * Recomputed on every call because it depends on availableHeight and sourceFooterHeight, and
   * either can change between calls.
   */
  private double peekSourceRatio() {
    return NativePublicationBrowserLayout.peekSourceRatioForFooter(
        availableHeight, sourceFooterHeight, peekSourceRatio, defaultSourceRatio);
  }

  /**
   * Skipped in the full state. Asks the source page for its app-mobile-footer height in device
   * pixels, 0 if absent; for example 20 CSS px at a device pixel ratio of 2.625 gives 52.5,
   * rounded up to 53. Results that are not integers, such as "null", are ignored. If the sheet
   * rests exactly at the old peek height and nothing is moving, it jumps to the new peek height;
   * otherwise only the stored footer height changes and the next snap uses it.
   */
  private void measureSourceFooter() {
    if (dismissed || Boolean.TRUE.equals(sourceHeaderFull)) return;
    sourceWebView.evaluateJavascript(
        "(function(){var footer=document.querySelector('app-mobile-footer');"
            + "return footer?Math.ceil(footer.getBoundingClientRect().height*window.devicePixelRatio):0;})()",
        value -> {
          if (dismissed) return;
          int height;
          try {
            height = Integer.parseInt(value);
          } catch (NumberFormatException exception) {
            return;
          }
          if (height != sourceFooterHeight) {
            Integer lastHeight = settledBrowserHeight;
            // Compared against the peek height computed with the old footer value, before
            // sourceFooterHeight is replaced below.
            boolean settledAtPeek =
                lastHeight != null
                    && lastHeight == browserHeightForSourceRatio(peekSourceRatio());
            sourceFooterHeight = Math.max(0, height);
            if (settledAtPeek
                && browserHeightAnimator == null
                && velocityTracker == null) {
              int adjustedHeight = browserHeightForSourceRatio(peekSourceRatio());
              applyBrowserHeight(adjustedHeight);
              settledBrowserHeight = adjustedHeight;
            }
          }
        });
  }

  /**
   * Repeated calls do nothing; teardown and the dismiss callback run at most once.
   */
  void dismiss() {
    if (dismissed) {
      return;
    }
    dismissed = true;
    destroy();
  }

  /**
   * Also assigns hostButton and readerButton; updateHost has no null check, so this must run
   * before any page callback or updateHost call.
   */
  private FrameLayout buildToolbar() {
    FrameLayout bar = new FrameLayout(activity);
    bar.setBackgroundColor(Color.TRANSPARENT);

    LinearLayout controls = new LinearLayout(activity);
    controls.setOrientation(LinearLayout.HORIZONTAL);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    controls.setPadding(dp(10), 0, dp(10), 0);
    bar.addView(controls, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    ImageButton back = iconButton(
        ICON_BACK, activity.getString(R.string.publication_browser_back));
    back.setOnClickListener(v -> goBackOrClose());
    controls.addView(back, new LinearLayout.LayoutParams(
        dp(TOOLBAR_CONTROL_SIZE_DP), dp(TOOLBAR_CONTROL_SIZE_DP)));

    hostButton = new TextView(activity);
    hostButton.setTextSize(12.5f);
    hostButton.setTextColor(Color.rgb(70, 74, 84));
    hostButton.setGravity(Gravity.CENTER);
    hostButton.setPadding(dp(11), 0, dp(11), 0);
    hostButton.setSingleLine(true);
    hostButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    hostButton.setCompoundDrawablePadding(dp(7));
    // mutate() gives this button its own copy of the drawable's state rather than sharing it with
    // other users of the resource.
    Drawable globe = activity.getDrawable(R.drawable.ic_publication_browser_globe).mutate();
    globe.setBounds(0, 0, dp(18), dp(18));
    hostButton.setCompoundDrawables(globe, null, null, null);
    // The radius is half the 40dp control size, 20dp, so the 40dp-high pill gets fully rounded
    // ends.
    hostButton.setBackground(buttonBackground(dp(TOOLBAR_CONTROL_SIZE_DP / 2)));
    hostButton.setElevation(dp(3));
    hostButton.setContentDescription(activity.getString(R.string.publication_browser_menu));
    hostButton.setOnClickListener(this::showMenu);
    // Shows the initial host before any page callback has fired.
    updateHost(initialUrl.toString());
    // Zero width with weight 1 lets the host pill take whatever width remains after the back,
    // reader and reload buttons and the margins.
    LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
        0, dp(TOOLBAR_CONTROL_SIZE_DP), 1);
    hostParams.setMarginStart(dp(TOOLBAR_GAP_DP));
    hostParams.setMarginEnd(dp(TOOLBAR_GAP_DP));
    controls.addView(hostButton, hostParams);

    readerButton = iconButton(
        ICON_PAGE, activity.getString(R.string.publication_browser_reader));
    readerButton.setOnClickListener(v -> toggleReaderMode());
    controls.addView(readerButton, new LinearLayout.LayoutParams(
        dp(TOOLBAR_CONTROL_SIZE_DP), dp(TOOLBAR_CONTROL_SIZE_DP)));

    ImageButton reload = iconButton(
        ICON_RELOAD, activity.getString(R.string.publication_browser_reload));
    reload.setOnClickListener(v -> webView.reload());
    LinearLayout.LayoutParams reloadParams = new LinearLayout.LayoutParams(
        dp(TOOLBAR_CONTROL_SIZE_DP), dp(TOOLBAR_CONTROL_SIZE_DP));
    reloadParams.setMarginStart(dp(TOOLBAR_GAP_DP));
    controls.addView(reload, reloadParams);
    return bar;
  }

  /**
   * The cap has both a click listener and a touch listener; handleDrag consumes every ACTION_DOWN
   * and calls performClick itself when the finger stayed within touch slop, so taps reach
   * toggleSourceSheetState through that path.
   */
  private FrameLayout buildSourceCap() {
    FrameLayout cap = new FrameLayout(activity);
    cap.setClickable(true);
    cap.setFocusable(true);
    cap.setElevation(dp(8));
    cap.setContentDescription(activity.getString(R.string.publication_browser_drag));
    cap.setOnClickListener(v -> toggleSourceSheetState());
    cap.setOnTouchListener(this::handleDrag);

    FrameLayout capsule = new FrameLayout(activity);
    sourceCapBackground.setColor(Color.WHITE);
    // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the
    // top corners round. The background is a field because applyBrowserHeight turns it transparent
    // in the full state.
    sourceCapBackground.setCornerRadii(new float[] {
        dp(SOURCE_CAP_HEIGHT_DP), dp(SOURCE_CAP_HEIGHT_DP),
        dp(SOURCE_CAP_HEIGHT_DP), dp(SOURCE_CAP_HEIGHT_DP),
        0, 0, 0, 0
    });
    capsule.setBackground(sourceCapBackground);
    cap.addView(
        capsule,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(SOURCE_CAP_HEIGHT_DP),
            Gravity.TOP));

    View handle = new View(activity);
    GradientDrawable handleBackground = new GradientDrawable();
    handleBackground.setColor(Color.rgb(190, 194, 204));
    handleBackground.setCornerRadius(dp(3));
    handle.setBackground(handleBackground);
    handle.setElevation(dp(1));

    FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(
        dp(38), dp(4), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    // A 38 by 4dp grip placed 7dp from the top and centred inside the 22dp cap.
    handleParams.topMargin = dp(7);
    capsule.addView(handle, handleParams);
    return cap;
  }

  private WebView createWebView(int accentColor) {
    WebView view = new WebView(activity);
    // Returns false so the WebView still handles every touch; the listener only records whether a
    // finger is down and clears the summed distance at each touch start and end.
    view.setOnTouchListener((ignored, event) -> {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN -> {
          externalScrollTouchActive = true;
          externalScrollDistance = 0;
        }
        case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          externalScrollTouchActive = false;
          externalScrollDistance = 0;
        }
      }
      return false;
    });
    view.setOnScrollChangeListener((ignored, scrollX, scrollY, oldX, oldY) -> {
      // A touch scroll past the threshold moves a settled sheet between peek and default.
      if (!externalScrollTouchActive
          || dismissed
          || browserHeightAnimator != null
          || settledBrowserHeight == null
          || currentSourceRatio > defaultSourceRatio + 0.01) {
        externalScrollDistance = 0;
        return;
      }
      // Negative positions from overscroll count as 0. The sum restarts when the direction flips,
      // so only movement one way counts; at density 2 the threshold dp(24) is 48px, so scrolls of
      // +20, +20 and +10 reach 50 and move the sheet to peek, while an upward sum of 48 or more
      // moves it to default. The guard above also skips this whenever the source ratio is more
      // than 0.01 above default.
      int delta = Math.max(0, scrollY) - Math.max(0, oldY);
      if (delta == 0) return;
      if (Integer.signum(delta) != Integer.signum(externalScrollDistance)) {
        externalScrollDistance = 0;
      }
      externalScrollDistance += delta;
      if (Math.abs(externalScrollDistance) < dp(24)) return;
      int target = browserHeightForSourceRatio(
          externalScrollDistance > 0 ? peekSourceRatio() : defaultSourceRatio);
      externalScrollDistance = 0;
      if (target != currentBrowserHeight) {
        animateBrowserHeight(currentBrowserHeight, target);
      }
    });
    view.setBackgroundColor(Color.WHITE);

    // JavaScript, DOM storage and pinch zoom are on; new windows, file and content URLs and mixed
    // content are off, and the default user agent gets an app suffix.
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setUserAgentString(
        settings.getUserAgentString() + " LorriDor/NativePublicationBrowser");
    settings.setSafeBrowsingEnabled(true);

    // CookieManager is process-wide, so accepting cookies here applies to every WebView in the
    // app; third-party cookies are enabled for this view only.
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(view, true);
    // This setting is static and covers every WebView in the process; it follows the app's
    // debuggable manifest flag.
    WebView.setWebContentsDebuggingEnabled(
        (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        pageProgress.setProgress(progress, true);
        pageProgress.setVisibility(
            progress >= 100 ? View.INVISIBLE : View.VISIBLE);
        loadingSpinner.setVisibility(progress >= 80 ? View.GONE : View.VISIBLE);
      }
    });

    view.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Bumping the counter before resetting drops any reader callback still pending for the old
        // page; the new document needs the script injected again.
        readerNavigationGeneration++;
        resetReaderState();
      }

      @Override
      public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        return handleNavigation(request);
      }

      @Override
      public void onPageCommitVisible(WebView view, String url) {
        // Runs before onPageFinished, so the host text changes as soon as the new page is visible.
        updateHost(url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        updateHost(url);
        // Called at every page finish; the script keeps its state on window, so repeated calls on
        // the same document only re-apply the padding.
        installToolbarContentInset(view);
        loadingSpinner.setVisibility(View.GONE);
      }

      @Override
      public void onReceivedHttpError(
          WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
          loadingSpinner.setVisibility(View.GONE);
        }
      }

      @Override
      public void onSafeBrowsingHit(
          WebView view,
          WebResourceRequest request,
          int threatType,
          SafeBrowsingResponse callback) {
        // Passing true asks WebView to send a report and then navigates away from the flagged
        // page.
        callback.backToSafety(true);
      }
    });

    // Downloads are handed to the system with a view intent instead of being fetched in this
    // WebView.
    view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
        openInSystemBrowser(Uri.parse(url)));
    return view;
  }

  /**
   * The script builds its state object once per document under a window key, observes the whole
   * DOM with a MutationObserver, and the queued flag limits re-application to once per animation
   * frame. The old target's inline padding value and priority are kept in data attributes and
   * restored when the target changes. The base is computed padding minus any recorded inset, so
   * re-applying never stacks: 70px computed with a recorded 54 gives base 16 and sets 70px again.
   * A page within 2px of the bottom is re-pinned to the bottom on the next frame.
   */
  private void installToolbarContentInset(WebView view) {
    // Pads the last footer (or the body) so the page can scroll clear of the
    // overlaid toolbar, restoring the previous padding when the target changes.
    view.evaluateJavascript(
        "(function(){var key='__lorridorNativeBrowserToolbarInsetState';"
            + "var state=window[key];"
            + "if(!state){state={height:" + TOOLBAR_HEIGHT_DP + ",target:null,base:0,value:'',priority:'',queued:false};"
            + "state.apply=function(){state.queued=false;var body=document.body,root=document.scrollingElement;if(!body){return;}"
            + "var atBottom=!!root&&(root.scrollHeight-root.scrollTop-root.clientHeight<2);"
            + "var marker='data-lorridor-native-browser-toolbar-inset';"
            + "var valueMarker='data-lorridor-native-browser-toolbar-padding';"
            + "var priorityMarker='data-lorridor-native-browser-toolbar-priority';"
            + "var footers=document.getElementsByTagName('footer');var target=footers.length?footers[footers.length-1]:body;"
            + "if(state.target!==target){"
            + "if(state.target&&state.target.isConnected){"
            + "if(state.value){state.target.style.setProperty('padding-bottom',state.value,state.priority);}else{state.target.style.removeProperty('padding-bottom');}"
            + "state.target.removeAttribute(marker);state.target.removeAttribute(valueMarker);state.target.removeAttribute(priorityMarker);}"
            + "state.target=target;"
            + "var previous=parseFloat(target.getAttribute(marker))||0;"
            + "var savedValue=target.getAttribute(valueMarker);var savedPriority=target.getAttribute(priorityMarker);"
            + "state.value=savedValue===null?target.style.getPropertyValue('padding-bottom'):savedValue;"
            + "state.priority=savedPriority===null?target.style.getPropertyPriority('padding-bottom'):savedPriority;"
            + "state.base=Math.max(0,(parseFloat(getComputedStyle(target).paddingBottom)||0)-previous);}"
            + "target.setAttribute(marker,String(state.height));target.setAttribute(valueMarker,state.value);target.setAttribute(priorityMarker,state.priority);"
            + "target.style.setProperty('padding-bottom',(state.base+state.height)+'px','important');"
            + "if(atBottom&&root){requestAnimationFrame(function(){root.scrollTop=root.scrollHeight;});}};"
            + "state.schedule=function(){if(state.queued){return;}state.queued=true;requestAnimationFrame(state.apply);};"
            + "state.observer=new MutationObserver(state.schedule);"
            + "state.observer.observe(document.documentElement,{childList:true,subtree:true});window[key]=state;}"
            + "state.height=" + TOOLBAR_HEIGHT_DP + ";state.apply();})();",
        null);
  }

  /**
   * http and https stay in this WebView. Every other scheme is blocked here by returning true, and
   * is launched outside only for a main-frame navigation with a user gesture, so scripted
   * redirects and subframes to custom schemes do nothing. intent: URIs are parsed, given the
   * browsable category and stripped of component and selector, so they resolve only by action,
   * data and categories.
   */
  private boolean handleNavigation(WebResourceRequest request) {
    Uri uri = request.getUrl();
    String scheme = uri.getScheme();
    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
      return false;
    }
    if (request.isForMainFrame() && request.hasGesture()) {
      if ("intent".equalsIgnoreCase(scheme)) {
        try {
          Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          intent.setComponent(null);
          intent.setSelector(null);
          activity.startActivity(intent);
        } catch (Exception exception) {
          Toast.makeText(activity, R.string.publication_browser_could_not_open, Toast.LENGTH_SHORT).show();
        }
      } else {
        openInSystemBrowser(uri);
      }
    }
    return true;
  }

  /**
   * Builds a two-row popup and places it above the anchor: showAsDropDown measures from the
   * anchor's bottom-left corner, so a y offset of minus anchor height minus popup height minus 8dp
   * puts the popup's bottom 8dp above the anchor's top. With a 300px anchor and a 258dp popup at
   * density 2 (516px), the x offset (300 - 516) / 2 = -108 centres it. The 112dp height fits two
   * 50dp rows plus 6dp padding top and bottom.
   */
  private void showMenu(View anchor) {
    PopupWindow popup = new PopupWindow(activity);
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(6), dp(6), dp(6), dp(6));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.WHITE);
    background.setCornerRadius(dp(12));
    background.setStroke(dp(1), Color.rgb(232, 233, 237));
    column.setBackground(background);

    column.addView(
        menuRow(ICON_EXTERNAL, activity.getString(R.string.publication_browser_open_external),
            v -> {
              popup.dismiss();
              openInSystemBrowser(currentUri());
            }),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
    column.addView(
        menuRow(ICON_COPY, activity.getString(R.string.publication_browser_copy_link),
            v -> {
              popup.dismiss();
              copyCurrentLink();
            }),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

    int width = dp(258);
    int height = dp(112);
    popup.setContentView(column);
    popup.setWidth(width);
    popup.setHeight(height);
    popup.setBackgroundDrawable(background);
    popup.setOutsideTouchable(true);
    popup.setFocusable(true);
    popup.setElevation(dp(10));
    popup.showAsDropDown(anchor, (anchor.getWidth() - width) / 2, -anchor.getHeight() - height - dp(8));
  }

  private LinearLayout menuRow(int iconType, String label, View.OnClickListener listener) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(12), 0, dp(12), 0);
    row.setBackground(selectableBackground());
    row.setOnClickListener(listener);

    row.addView(new BrowserIconView(activity, iconType), new LinearLayout.LayoutParams(dp(30), dp(30)));
    TextView text = new TextView(activity);
    text.setText(label);
    text.setTextSize(16);
    text.setTextColor(Color.rgb(20, 22, 28));
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    textParams.setMarginStart(dp(10));
    row.addView(text, textParams);
    return row;
  }

  /**
   * Resolves the theme's selectableItemBackground so rows show the platform's press feedback.
   */
  private Drawable selectableBackground() {
    TypedValue value = new TypedValue();
    activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
    return activity.getDrawable(value.resourceId);
  }

  private void copyCurrentLink() {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
        Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(
        ClipData.newPlainText("LorriDor", currentUri().toString()));
    Toast.makeText(
        activity,
        R.string.publication_browser_link_copied,
        Toast.LENGTH_SHORT).show();
  }

  /**
   * The browsable category limits the target to activities that accept links from a browser; a
   * missing handler, a permission error or an exposed file URI each end in a toast instead of an
   * exception.
   */
  private void openInSystemBrowser(Uri uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      activity.startActivity(intent);
    } catch (ActivityNotFoundException | SecurityException | FileUriExposedException exception) {
      Toast.makeText(
          activity,
          R.string.publication_browser_could_not_open,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * getUrl() is null before anything has committed, so the initial URL stands in until then.
   */
  private Uri currentUri() {
    String current = webView.getUrl();
    return current == null ? initialUrl : Uri.parse(current);
  }

  /**
   * The navigation counter is captured first. On a page where the script was not yet injected it
   * is injected, and the toggle runs from its callback only if the page has not changed; otherwise
   * the toggle runs at once. The toggle calls the injected global's toggle and yields
   * 'unavailable' when it is missing. If a navigation happens in between, onPageStarted has
   * already cleared readerToggleInFlight, so the user can toggle again on the new page.
   */
  private void toggleReaderMode() {
    if (readerToggleInFlight) return;

    if (TextUtils.isEmpty(readerScript)) {
      showReaderUnavailable();
      return;
    }

    int generation = readerNavigationGeneration;
    readerToggleInFlight = true;

    Runnable toggle =
        () ->
            webView.evaluateJavascript(
                "(() => window.__LORRIDOR_NATIVE_READER_V1__?.toggle?.() ?? 'unavailable')()",
                value -> handleReaderResult(generation, value));

    if (readerScriptInjected) {
      toggle.run();
      return;
    }

    webView.evaluateJavascript(
        readerScript,
        ignored -> {
          if (!isCurrentReaderGeneration(generation)) return;
          readerScriptInjected = true;
          toggle.run();
        });
  }

  /**
   * Results from an older page or after dismissal are dropped without touching state. "active" and
   * "inactive" set the flag; any other value, including 'unavailable' and non-string results,
   * turns reader mode off and shows the toast.
   */
  private void handleReaderResult(int generation, String value) {
    if (!isCurrentReaderGeneration(generation)) return;
    readerToggleInFlight = false;

    String result = parseJavascriptString(value);
    if ("active".equals(result)) {
      readerActive = true;
      updateReaderButton();
    } else if ("inactive".equals(result)) {
      readerActive = false;
      updateReaderButton();
    } else {
      readerActive = false;
      updateReaderButton();
      showReaderUnavailable();
    }
  }

  /**
   * evaluateJavascript hands back a JSON literal, so a result of "active" in quotes decodes to
   * active; numbers and null decode to non-strings, and malformed text throws, both giving
   * "error".
   */
  private String parseJavascriptString(String value) {
    try {
      Object parsed = new JSONTokener(value).nextValue();
      if (parsed instanceof String s) return s;
    } catch (Exception ignored) {
    }
    return "error";
  }

  private void resetReaderState() {
    readerActive = false;
    readerScriptInjected = false;
    readerToggleInFlight = false;
    updateReaderButton();
  }

  /**
   * Also false once dismissed, so no reader callback acts after teardown.
   */
  private boolean isCurrentReaderGeneration(int generation) {
    return !dismissed && generation == readerNavigationGeneration;
  }

  /**
   * Null before buildToolbar has assigned the button. The active state tints the icon with the
   * accent colour, swaps the description to the exit text and marks the button selected.
   */
  private void updateReaderButton() {
    if (readerButton == null) return;
    readerButton.setImageTintList(
        ColorStateList.valueOf(readerActive ? progressColor : Color.rgb(10, 16, 48)));
    readerButton.setContentDescription(activity.getString(
        readerActive
            ? R.string.publication_browser_reader_exit
            : R.string.publication_browser_reader));
    readerButton.setSelected(readerActive);
  }

  private void showReaderUnavailable() {
    Toast.makeText(
        activity,
        R.string.publication_browser_reader_unavailable,
        Toast.LENGTH_SHORT).show();
  }

  /**
   * Back first leaves reader mode, then walks the page history, and only then closes. Reader mode
   * is cleared locally at once without waiting for the page to answer.
   */
  private void goBackOrClose() {
    if (readerActive) {
      webView.evaluateJavascript("window.__LORRIDOR_NATIVE_READER_V1__?.deactivate?.()", null);
      readerActive = false;
      readerToggleInFlight = false;
      updateReaderButton();
    } else if (webView.canGoBack()) {
      webView.goBack();
    } else {
      dismiss();
    }
  }

  /**
   * Reads the whole asset as UTF-8 in 8 KB chunks; any IOException, a missing asset included,
   * gives an empty string, which toggleReaderMode treats as unavailable.
   */
  private String readAssetText(String assetName) {
    try (InputStream input = activity.getAssets().open(assetName);
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(input, StandardCharsets.UTF_8))) {
      StringBuilder builder = new StringBuilder();
      char[] buffer = new char[8192];
      int count;
      while ((count = reader.read(buffer)) != -1) {
        builder.append(buffer, 0, count);
      }
      return builder.toString();
    } catch (IOException exception) {
      return "";
    }
  }

  /**
   * Raw screen coordinates are used because the cap itself moves by translation during the drag,
   * so view-local coordinates would shift under the finger. Movement within touch slop in any
   * direction counts as a tap. Past the slop the browser height follows the finger one to one from
   * its start height: starting at 900px and moving 150px down asks for 1050px, which
   * clampBrowserHeight then limits to the peek height if that is lower.
   */
  private boolean handleDrag(View view, MotionEvent event) {
    if (availableHeight <= 0) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        if (browserHeightAnimator != null) browserHeightAnimator.cancel();
        dragStartX = event.getRawX();
        dragStartY = event.getRawY();
        dragStartBrowserHeight = currentBrowserHeight;
        dragStartSourceRatio = sourceRatioForBrowserHeight(dragStartBrowserHeight);
        dragMoved = false;
        velocityTracker = VelocityTracker.obtain();
        addRawMovement(event);
        return true;
      }
      case MotionEvent.ACTION_MOVE -> {
        // A move without a preceding down on the cap has no tracker and is not consumed.
        if (velocityTracker == null) return false;
        addRawMovement(event);
        float deltaY = event.getRawY() - dragStartY;
        double distance = Math.hypot(
            event.getRawX() - dragStartX,
            deltaY);
        if (!dragMoved && distance <= touchSlop) {
          return true;
        }
        dragMoved = true;
        applyBrowserHeight(clampBrowserHeight(dragStartBrowserHeight + Math.round(deltaY)));
        return true;
      }
      case MotionEvent.ACTION_UP -> {
        // A tap goes through performClick, which runs the cap's click listener and so
        // toggleSourceSheetState.
        if (!dragMoved) {
          recycleVelocityTracker();
          view.performClick();
        } else {
          finishDrag(event);
        }
        return true;
      }
      // A cancel always snaps, even when the finger never passed the slop.
      case MotionEvent.ACTION_CANCEL -> {
        finishDrag(event);
        return true;
      }
      default -> {
        return false;
      }
    }
  }

  /**
   * Velocity is in pixels per second from raw coordinates; the layout helper picks the target
   * ratio from the start ratio, the current ratio and that velocity, and the sheet animates from
   * its current height to it.
   */
  private void finishDrag(MotionEvent event) {
    if (velocityTracker == null) return;
    addRawMovement(event);
    velocityTracker.computeCurrentVelocity(1000);
    float velocityY = velocityTracker.getYVelocity();
    recycleVelocityTracker();
    double finalRatio = NativePublicationBrowserLayout.snapSourceRatioDuringDrag(
        dragStartSourceRatio,
        sourceRatioForBrowserHeight(currentBrowserHeight),
        velocityY,
        peekSourceRatio(),
        defaultSourceRatio,
        fullSourceRatio);
    animateBrowserHeight(currentBrowserHeight, browserHeightForSourceRatio(finalRatio));
  }

  private void recycleVelocityTracker() {
    if (velocityTracker == null) return;
    velocityTracker.recycle();
    velocityTracker = null;
  }

  /**
   * Starts from the current height, so a tap during an animation continues from where the sheet
   * is; settledBrowserHeight is passed as it is, null included, while an animation runs.
   */
  private void toggleSourceSheetState() {
    int defaultHeight = browserHeightForSourceRatio(defaultSourceRatio);
    double targetRatio = NativePublicationBrowserLayout.sourceRatioForHandleTap(
        settledBrowserHeight,
        defaultHeight,
        defaultSourceRatio,
        fullSourceRatio);
    animateBrowserHeight(currentBrowserHeight, browserHeightForSourceRatio(targetRatio));
  }

  /**
   * Copies the event and shifts the copy by the raw-minus-local offset so the tracker sees screen
   * coordinates; the copy is recycled and the original event is left untouched.
   */
  private void addRawMovement(MotionEvent event) {
    MotionEvent raw = MotionEvent.obtain(event);
    raw.offsetLocation(
        event.getRawX() - event.getX(),
        event.getRawY() - event.getY());
    velocityTracker.addMovement(raw);
    raw.recycle();
  }

  /**
   * The lower bound is the height for the full ratio and the upper bound the height for the peek
   * ratio; Math.max is applied last, so the full-ratio height wins if the bounds ever cross.
   */
  private int clampBrowserHeight(int height) {
    return Math.max(
        browserHeightForSourceRatio(fullSourceRatio),
        Math.min(browserHeightForSourceRatio(peekSourceRatio()), height));
  }

  /**
   * Every ratio-to-height conversion passes the cap height, so the cap's space is counted the same
   * way in both directions.
   */
  private int browserHeightForSourceRatio(double ratio) {
    return NativePublicationBrowserLayout.browserHeightWithDetachedCap(
        availableHeight, ratio, dp(SOURCE_CAP_HEIGHT_DP));
  }

  private double sourceRatioForBrowserHeight(int height) {
    return NativePublicationBrowserLayout.sourceRatioForBrowserHeight(
        availableHeight, height, dp(SOURCE_CAP_HEIGHT_DP));
  }

  /**
   * Runs 330ms with a small overshoot; each animated value passes through applyBrowserHeight,
   * which clamps it, so overshoot past peek or full is cut off. cancel() fires onAnimationEnd too,
   * hence the per-animator cancelled flag: only a run that finishes naturally records a settled
   * height. The identity check keeps an older animator's end from clearing a newer one.
   */
  private void animateBrowserHeight(int start, int end) {
    if (browserHeightAnimator != null) {
      browserHeightAnimator.cancel();
    }
    // Marks the sheet as moving; the scroll handler and the footer measurement both stay idle
    // while it is null.
    settledBrowserHeight = null;
    ValueAnimator animator = ValueAnimator.ofInt(start, end);
    browserHeightAnimator = animator;
    animator.setDuration(330);
    animator.setInterpolator(new OvershootInterpolator(0.32f));
    animator.addUpdateListener(update ->
        applyBrowserHeight((Integer) update.getAnimatedValue()));
    animator.addListener(new AnimatorListenerAdapter() {
      private boolean cancelled;

      @Override
      public void onAnimationCancel(Animator ignored) {
        cancelled = true;
      }

      @Override
      public void onAnimationEnd(Animator ignored) {
        if (browserHeightAnimator == animator) {
          browserHeightAnimator = null;
          if (!cancelled) {
            settledBrowserHeight = end;
          }
        }
      }
    });
    animator.start();
  }

  /**
   * The single place that lays out the window, so every path ends here. The cap narrows in the
   * full state, within 0.01 of the full ratio. The toolbar collapses as the source ratio rises
   * from default to full: with default 0.4, full 0.9 and current 0.65 the progress is 0.5, so at
   * density 2 the toolbar is 54px tall at half opacity; at 1px or less it is made invisible.
   */
  private void applyBrowserHeight(int height) {
    if (dismissed) return;
    currentBrowserHeight = clampBrowserHeight(height);
    currentSourceRatio = sourceRatioForBrowserHeight(currentBrowserHeight);
    boolean fullSource = currentSourceRatio >= fullSourceRatio - 0.01;
    int capTop = NativePublicationBrowserLayout.sourceContentTop(
        currentBrowserHeight, availableHeight, dp(SOURCE_CAP_HEIGHT_DP));
    // Read on every call because the parent's screen position and the window insets can change
    // between layouts.
    int statusInset = statusBarInset();

    FrameLayout.LayoutParams pane = (FrameLayout.LayoutParams) browserPane.getLayoutParams();
    pane.topMargin = NativePublicationBrowserLayout.browserContentTopInset(
        currentBrowserHeight, statusInset);
    pane.height = NativePublicationBrowserLayout.browserContentHeight(
        currentBrowserHeight, statusInset);
    browserPane.setLayoutParams(pane);

    // In the full state the cap shrinks to a centered, transparent handle below the status bar.
    ViewGroup.LayoutParams cap = sourceCap.getLayoutParams();
    int requestedCapWidth =
        fullSource ? dp(FULL_SOURCE_CAP_WIDTH_DP) : ViewGroup.LayoutParams.MATCH_PARENT;
    // Layout params are replaced only when the width actually changes, avoiding a layout request
    // on every animation frame.
    if (cap.width != requestedCapWidth) {
      cap.width = requestedCapWidth;
      sourceCap.setLayoutParams(cap);
    }
    // Centred in the full state, (parentWidth - capWidth) / 2: a 1080px parent with a 288px cap
    // gives 396px.
    sourceCap.setTranslationX(
        fullSource ? (sourceParent.getWidth() - dp(FULL_SOURCE_CAP_WIDTH_DP)) / 2f : 0f);
    sourceCap.setTranslationY(
        currentBrowserHeight + (fullSource ? statusBarInset() + dp(FULL_SOURCE_CAP_TOP_OFFSET_DP) : 0));
    sourceCapBackground.setColor(fullSource ? Color.TRANSPARENT : Color.WHITE);

    // The source moves down by capTop and shrinks to the height left below it, never under 1px.
    sourceWebView.setClipToOutline(fullSource);
    sourceWebView.setTranslationY(originalSourceTranslationY + capTop);
    ViewGroup.LayoutParams source = sourceWebView.getLayoutParams();
    source.height = Math.max(1, availableHeight - capTop);
    sourceWebView.setLayoutParams(source);
    updateSourceHeaderState(fullSource);

    float toolbarProgress = (float) Math.max(
        0.0,
        Math.min(1.0, (currentSourceRatio - defaultSourceRatio) / (fullSourceRatio - defaultSourceRatio)));
    int toolbarHeight = Math.round(dp(TOOLBAR_HEIGHT_DP) * (1f - toolbarProgress));
    ViewGroup.LayoutParams toolbarLayout = toolbar.getLayoutParams();
    toolbarLayout.height = toolbarHeight;
    toolbar.setLayoutParams(toolbarLayout);
    toolbar.setAlpha(1f - toolbarProgress);
    toolbar.setVisibility(toolbarHeight <= 1 ? View.INVISIBLE : View.VISIBLE);
  }

  /**
   * Returns how much of the status bar and display cutout still overlaps the parent, passing the
   * parent's screen Y to the layout helper. Without window insets, for example before attachment,
   * it falls back to the platform's status_bar_height dimension or, failing that, to 24dp.
   */
  private int statusBarInset() {
    int[] parentOrigin = new int[2];
    sourceParent.getLocationOnScreen(parentOrigin);
    WindowInsets insets = sourceParent.getRootWindowInsets();
    if (insets != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return NativePublicationBrowserLayout.remainingTopInset(
            insets.getInsets(WindowInsets.Type.statusBars()
                | WindowInsets.Type.displayCutout()).top,
            parentOrigin[1]);
      }
      return NativePublicationBrowserLayout.remainingTopInset(
          insets.getSystemWindowInsetTop(), parentOrigin[1]);
    }
    int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    int rawInset =
        resourceId > 0
            ? activity.getResources().getDimensionPixelSize(resourceId)
            : dp(24);
    return NativePublicationBrowserLayout.remainingTopInset(rawInset, parentOrigin[1]);
  }

  /**
   * Runs JavaScript only when the full state flips, not on every frame; the sheet class stays on
   * in both states, and leaving the full state also schedules a new footer measurement.
   */
  private void updateSourceHeaderState(boolean fullSheet) {
    if (sourceHeaderFull != null && sourceHeaderFull == fullSheet) return;
    sourceHeaderFull = fullSheet;
    String setClasses = fullSheet
        ? "document.documentElement.classList.add('native-publication-source-sheet','native-publication-source-full')"
        : "document.documentElement.classList.add('native-publication-source-sheet');document.documentElement.classList.remove('native-publication-source-full')";
    sourceWebView.evaluateJavascript(
        setClasses,
        null);
    if (!fullSheet) sourceWebView.post(this::measureSourceFooter);
  }

  /**
   * URIs without a host, such as about:blank, show the whole URL; two spaces and a vertical
   * ellipsis follow as a hint that the pill opens a menu.
   */
  private void updateHost(String url) {
    String host = Uri.parse(url).getHost();
    hostButton.setText(String.format(Locale.ROOT, "%s  ⋮", host == null ? url : host));
  }

  private ImageButton iconButton(int iconType, String description) {
    ImageButton button = new ImageButton(activity);
    button.setImageResource(
        iconType == ICON_BACK
            ? R.drawable.ic_publication_browser_back
            : iconType == ICON_PAGE
                ? R.drawable.ic_publication_browser_page
                : R.drawable.ic_publication_browser_reload);
    button.setImageTintList(ColorStateList.valueOf(Color.rgb(10, 16, 48)));
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setPadding(dp(8), dp(8), dp(8), dp(8));
    button.setContentDescription(description);
    button.setBackground(buttonBackground(dp(TOOLBAR_CONTROL_SIZE_DP / 2)));
    button.setElevation(dp(3));
    button.setClickable(true);
    button.setFocusable(true);
    return button;
  }

  /**
   * Nearly opaque white fill with a faint grey 1dp border; the radius decides how round the
   * control is.
   */
  private GradientDrawable buttonBackground(float radius) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.argb(232, 255, 255, 255));
    background.setStroke(dp(1), Color.argb(150, 213, 216, 224));
    background.setCornerRadius(radius);
    return background;
  }

  /**
   * Rounds to whole pixels: 22dp at density 2.75 is 60.5, which rounds to 61.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Listeners, the back callback, the animator and the tracker go first so nothing lays out again
   * during the restore. The source WebView's outline, elevation, translation, size and page
   * classes are then put back and the added views removed. The browser's clients are cleared
   * before loading about:blank, so page callbacks cannot touch the detached views, and onDismiss
   * runs last.
   */
  private void destroy() {
    sourceParent.removeOnLayoutChangeListener(sourceLayoutListener);
    backCallback.remove();
    if (browserHeightAnimator != null) {
      browserHeightAnimator.cancel();
      browserHeightAnimator = null;
    }
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
    sourceWebView.setTranslationY(originalSourceTranslationY);
    sourceWebView.setElevation(originalSourceElevation);
    sourceWebView.setClipToOutline(originalSourceClipToOutline);
    sourceWebView.setOutlineProvider(originalSourceOutlineProvider);
    sourceWebView.evaluateJavascript(
        "document.documentElement.classList.remove('native-publication-source-sheet','native-publication-source-full')",
        null);
    ViewGroup.LayoutParams sourceLayoutParams = sourceWebView.getLayoutParams();
    sourceLayoutParams.width = originalSourceWidth;
    sourceLayoutParams.height = originalSourceHeight;
    sourceWebView.setLayoutParams(sourceLayoutParams);
    sourceParent.removeView(sourceCap);
    sourceParent.removeView(browserLayer);
    webView.stopLoading();
    webView.setWebChromeClient(null);
    webView.setWebViewClient(null);
    webView.loadUrl("about:blank");
    webView.clearHistory();
    webView.removeAllViews();
    webView.destroy();
    onDismiss.run();
  }

  /**
   * Draws one icon at the view centre with a 2dp stroke and a 10dp radius; in the 30dp menu rows
   * the icon spans about 20dp plus the stroke.
   */
  private static final class BrowserIconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int icon;

    BrowserIconView(Context context, int icon) {
      super(context);
      this.icon = icon;
      paint.setColor(Color.rgb(10, 16, 48));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2f * context.getResources().getDisplayMetrics().density);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      drawIcon(
          canvas,
          paint,
          icon,
          getWidth() / 2f,
          getHeight() / 2f,
          10f * getResources().getDisplayMetrics().density);
    }
  }

  /**
   * Scales with its pixel size: the radius is 45% of the size and the stroke 11%, but never
   * thinner than 2px.
   */
  private static final class BrowserIconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int icon;
    private final float radius;

    BrowserIconDrawable(int icon, int color, int sizePixels) {
      this.icon = icon;
      this.radius = sizePixels * 0.45f;
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(2f, sizePixels * 0.11f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
      drawIcon(canvas, paint, icon, getBounds().exactCenterX(), getBounds().exactCenterY(), radius);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
      return android.graphics.PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Every shape is scaled by r around (cx, cy), and an unknown code draws nothing. Back is a
   * chevron pointing left; reload is an arc from -55 degrees sweeping 290, leaving a 70 degree gap
   * centred on the top, with an arrowhead by it; globe is a circle with a meridian and an equator;
   * external is a box with an arrow leaving its top-right corner; copy is two offset rounded
   * sheets; page is a rounded sheet with two text lines, the second one shorter.
   */
  private static void drawIcon(
      Canvas canvas, Paint paint, int icon, float cx, float cy, float r) {
    Path path = new Path();
    if (icon == ICON_BACK) {
      path.moveTo(cx + 0.65f * r, cy - 0.8f * r);
      path.lineTo(cx - 0.25f * r, cy);
      path.lineTo(cx + 0.65f * r, cy + 0.8f * r);
      canvas.drawPath(path, paint);
    } else if (icon == ICON_RELOAD) {
      canvas.drawArc(
          new RectF(cx - r, cy - r, cx + r, cy + r), -55f, 290f, false, paint);
      path.moveTo(cx + 0.18f * r, cy - 1.02f * r);
      path.lineTo(cx + 0.85f * r, cy - 0.94f * r);
      path.lineTo(cx + 0.72f * r, cy - 0.28f * r);
      canvas.drawPath(path, paint);
    } else if (icon == ICON_GLOBE) {
      canvas.drawCircle(cx, cy, r, paint);
      canvas.drawOval(new RectF(cx - 0.48f * r, cy - r, cx + 0.48f * r, cy + r), paint);
      canvas.drawLine(cx - r, cy, cx + r, cy, paint);
    } else if (icon == ICON_EXTERNAL) {
      float size = 0.8f * r;
      canvas.drawRect(cx - size, cy - 0.35f * r, cx + 0.35f * r, cy + size, paint);
      path.moveTo(cx - 0.05f * r, cy + 0.05f * r);
      path.lineTo(cx + size, cy - size);
      path.moveTo(cx + 0.10f * r, cy - size);
      path.lineTo(cx + size, cy - size);
      path.lineTo(cx + size, cy - 0.10f * r);
      canvas.drawPath(path, paint);
    } else if (icon == ICON_COPY) {
      float width = 0.85f * r;
      canvas.drawRoundRect(
          new RectF(cx - width, cy - 0.55f * r, cx + 0.35f * r, cy + 0.75f * r),
          0.2f * r, 0.2f * r, paint);
      canvas.drawRoundRect(
          new RectF(cx - 0.25f * r, cy - 0.90f * r, cx + width, cy + 0.45f * r),
          0.2f * r, 0.2f * r, paint);
    } else if (icon == ICON_PAGE) {
      float width = 0.72f * r;
      float height = 0.90f * r;
      canvas.drawRoundRect(
          new RectF(cx - width, cy - height, cx + width, cy + height),
          0.12f * r,
          0.12f * r,
          paint);
      canvas.drawLine(cx - 0.38f * r, cy - 0.34f * r, cx + 0.38f * r, cy - 0.34f * r, paint);
      canvas.drawLine(cx - 0.38f * r, cy, cx + 0.22f * r, cy, paint);
    }
  }
}
