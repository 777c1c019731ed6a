/*
 * Checks the pure layout arithmetic of the publication browser: how a source ratio (the share of
 * screen height left to the app's web view) becomes browser heights, content tops and insets, how
 * it is clamped, and which stop (peek, default or full) a drag, fling or handle tap settles on.
 * All inputs are plain numbers, so each assertion is a worked example of one static function.
 */
package app.lorridor.app;

import static app.lorridor.app.NativePublicationBrowserLayout.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativePublicationBrowserLayoutTest {
    private static final double PEEK = 0.14;
    private static final double DEFAULT = 0.22;
    private static final double FULL = 1.0;

    @Test
    public void heightsAndInsetsFollowTheClampedRatio() {
        // At ratio 0.22 the browser gets 2000 × 0.78 = 1560; a ratio of 0 is first raised to 0.05,
        // giving 1900.
        assertEquals(1560, browserHeight(2000, DEFAULT));
        assertEquals(1900, browserHeight(2000, 0.0));
        // The detached cap of 80 comes off the 1560, leaving 1480; at full ratio nothing is left.
        assertEquals(1480, browserHeightWithDetachedCap(2000, DEFAULT, 80));
        assertEquals(0, browserHeightWithDetachedCap(2000, FULL, 80));
        assertEquals(1560, sourceContentTop(1480, 2000, 80));
        assertEquals(0, sourceContentTop(0, 2000, 80));
        // Inverting: 1 − (1480 + 80) / 2000 = 0.22, and a zero parent height yields 1.0.
        assertEquals(DEFAULT, sourceRatioForBrowserHeight(2000, 1480, 80), 1e-9);
        assertEquals(1.0, sourceRatioForBrowserHeight(0, 1480, 80), 0);
        assertEquals(100, browserContentTopInset(100, 150));
        assertEquals(1420, browserContentHeight(1480, 60));
        assertEquals(0, remainingTopInset(80, 120));
        // The footer's share of the browser height, 120 / 1560, becomes the peek ratio; a footer
        // as tall as the browser stays below full at 0.99, and no footer keeps the plain peek
        // stop.
        assertEquals(120.0 / 1560, peekSourceRatioForFooter(1560, 120, PEEK, FULL), 1e-9);
        assertEquals(0.99, peekSourceRatioForFooter(1000, 1000, PEEK, FULL), 1e-9);
        assertEquals(PEEK, peekSourceRatioForFooter(1560, 0, PEEK, FULL), 0);
        assertEquals(0.05, clampSourceRatio(-1), 0);
        assertEquals(1.0, clampSourceRatio(3), 0);
    }

    @Test
    public void releasesSnapToTheNextStopByFlingOrTheNearestOtherwise() {
        // A fling of 800 or more moves one stop in its direction; 799 counts as no fling, so the
        // nearest stop wins.
        assertEquals(DEFAULT, snapSourceRatio(PEEK, -800f, PEEK, DEFAULT, FULL), 0);
        assertEquals(FULL, snapSourceRatio(0.5, -1200f, PEEK, DEFAULT, FULL), 0);
        assertEquals(PEEK, snapSourceRatio(DEFAULT, 800f, PEEK, DEFAULT, FULL), 0);
        assertEquals(PEEK, snapSourceRatio(0.1, 900f, PEEK, DEFAULT, FULL), 0);
        assertEquals(DEFAULT, snapSourceRatio(0.5, 799f, PEEK, DEFAULT, FULL), 0);
        assertEquals(FULL, snapSourceRatio(0.7, 0f, PEEK, DEFAULT, FULL), 0);
        assertEquals(PEEK, snapSourceRatio(0.18, 0f, PEEK, DEFAULT, FULL), 0);
        // While still dragging, a strong upward fling jumps to full, while a weak one leaves the
        // ratio of 0.15 at its nearest stop, peek.
        assertEquals(FULL, snapSourceRatioDuringDrag(DEFAULT, 0.15, -800f, PEEK, DEFAULT, FULL), 0);
        assertEquals(PEEK, snapSourceRatioDuringDrag(DEFAULT, 0.15, -100f, PEEK, DEFAULT, FULL), 0);
        // A tap on the handle at the browser's own height goes to full; no height, or an
        // out-of-range full ratio of 4.0, falls back to the default stop.
        assertEquals(FULL, sourceRatioForHandleTap(1480, 1480, DEFAULT, FULL), 0);
        assertEquals(DEFAULT, sourceRatioForHandleTap(null, 1480, DEFAULT, FULL), 0);
        assertEquals(DEFAULT, sourceRatioForHandleTap(600, 1480, DEFAULT, 4.0), 0);
    }
}
