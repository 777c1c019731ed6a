/*
 * Computes how the screen height is split between a browser area on top and a source area below
 * it. The split is expressed as the source area's share of the height, clamped to 0.05–1.0, and is
 * snapped to peek, default and full stops after drags, flings and handle taps. All members are
 * static and stateless. sourceRatioForBrowserHeight turns heights into a ratio, and browserHeight
 * or browserHeightWithDetachedCap turn a ratio back into a height.
 */
package app.lorridor.app;

final class NativePublicationBrowserLayout {
    private static final double MAX_SOURCE_RATIO = 1.0;
    private static final double MIN_SOURCE_RATIO = 0.05;
    private static final float SNAP_VELOCITY_PX_PER_SECOND = 800.0f;

    private NativePublicationBrowserLayout() {}

    /**
     * Screen 2000 at ratio 0.22 gives round(2000 × 0.78) = 1560; a ratio of 0.01 is first raised
     * to 0.05, giving 1900.
     */
    static int browserHeight(int screenHeight, double sourceRatio) {
        return Math.max(0, (int) Math.round(screenHeight * (1.0 - clampSourceRatio(sourceRatio))));
    }

    static int browserContentTopInset(int browserHeight, int topInset) {
        return Math.min(Math.max(0, browserHeight), Math.max(0, topInset));
    }

    static int remainingTopInset(int topInset, int consumedInset) {
        return Math.max(0, topInset - Math.max(0, consumedInset));
    }

    /**
     * The ratio is footer height over browser height, not screen height, and is capped 0.01 below
     * the clamped maximum; footer 150 over browser 1500 gives 0.1. Non-positive heights fall back
     * to the clamped footerRatio.
     */
    static double peekSourceRatioForFooter(int browserHeight, int footerHeight, double footerRatio, double maxSourceRatio) {
        if (browserHeight <= 0 || footerHeight <= 0) {
            return clampSourceRatio(footerRatio);
        }
        return Math.min(clampSourceRatio(maxSourceRatio) - 0.01, clampSourceRatio((double) footerHeight / browserHeight));
    }

    static int browserContentHeight(int browserHeight, int topInset) {
        return Math.max(0, browserHeight - browserContentTopInset(browserHeight, topInset));
    }

    /**
     * Screen 2000, ratio 0.22 and inset 60 give 2000 − 440 − 60 = 1500; a ratio at or above 1.0
     * gives 0.
     */
    static int browserHeightWithDetachedCap(int screenHeight, double sourceRatio, int topInset) {
        double clamped = clampSourceRatio(sourceRatio);
        if (clamped >= 1.0d) {
            return 0;
        }
        return Math.max(0, screenHeight - ((int) Math.round(screenHeight * clamped)) - Math.max(0, topInset));
    }

    /**
     * A hidden browser (height 0) returns 0 and ignores the inset; otherwise browser 1500, screen
     * 2000 and inset 60 give 1560.
     */
    static int sourceContentTop(int browserHeight, int screenHeight, int browserTopInset) {
        int clampedBrowserHeight = Math.max(0, Math.min(screenHeight, browserHeight));
        if (clampedBrowserHeight == 0) {
            return 0;
        }
        return Math.min(screenHeight, clampedBrowserHeight + Math.min(Math.max(0, browserTopInset), clampedBrowserHeight));
    }

    /**
     * Top 1560 on screen 2000 gives 440 / 2000 = 0.22; a non-positive screen height yields 1.0.
     */
    static double sourceRatioForBrowserHeight(int screenHeight, int browserHeight, int browserTopInset) {
        if (screenHeight <= 0) {
            return 1.0d;
        }
        return clampSourceRatio((double) (screenHeight - sourceContentTop(browserHeight, screenHeight, browserTopInset)) / screenHeight);
    }

    static double snapSourceRatio(double sourceRatio, float velocity, double peekSourceRatio, double defaultSourceRatio, double fullSourceRatio) {
        double clampedPeek = clampSourceRatio(peekSourceRatio);
        double clampedDefault = clampSourceRatio(defaultSourceRatio);
        double clampedFull = clampSourceRatio(fullSourceRatio);
        double[] stops = {clampedPeek, clampedDefault, clampedFull};
        double epsilon = 0.001d;
        // At ±SNAP_VELOCITY_PX_PER_SECOND (800 px/s) or beyond, the next stop in the fling
        // direction is chosen. Negative velocity raises the ratio and positive lowers
        // it, and stops within 0.001 are skipped.
        if (velocity <= -SNAP_VELOCITY_PX_PER_SECOND) {
            // Stops are scanned in list order, so this is the next higher stop only when peek ≤
            // default ≤ full; ratio 0.22 with stops 0.14, 0.22, 1.0 gives 1.0.
            for (double stop : stops) {
                if (stop > sourceRatio + epsilon) {
                    return stop;
                }
            }
            return clampedFull;
        } else if (velocity >= SNAP_VELOCITY_PX_PER_SECOND) {
            for (int i = stops.length - 1; i >= 0; i--) {
                double stop = stops[i];
                if (stop < sourceRatio - epsilon) {
                    return stop;
                }
            }
            return clampedPeek;
        } else {
            // Below fling speed the nearest stop wins, and a tie keeps the earlier stop because
            // the comparison is strict; ratio 0.3 with stops 0.14, 0.22, 1.0 gives 0.22.
            double nearest = stops[0];
            double distance = Math.abs(sourceRatio - nearest);
            for (double stop : stops) {
                double stopDistance = Math.abs(sourceRatio - stop);
                if (stopDistance < distance) {
                    distance = stopDistance;
                    nearest = stop;
                }
            }
            return nearest;
        }
    }

    /**
     * A fling snaps onward from the current ratio, while a slow drag snaps to the stop nearest the
     * projected one; current 0.22, projected 0.6 and velocity 100 give 0.22.
     */
    static double snapSourceRatioDuringDrag(double currentSourceRatio, double projectedSourceRatio, float velocity, double peekSourceRatio, double defaultSourceRatio, double fullSourceRatio) {
        return snapSourceRatio(Math.abs(velocity) >= SNAP_VELOCITY_PX_PER_SECOND ? currentSourceRatio : projectedSourceRatio, velocity, peekSourceRatio, defaultSourceRatio, fullSourceRatio);
    }

    /**
     * Gives the target only when currentStop is non-null and equals targetStop.
     */
    static double sourceRatioForHandleTap(Integer currentStop, int targetStop, double fallbackSourceRatio, double targetSourceRatio) {
        double clampedFallback = clampSourceRatio(fallbackSourceRatio);
        double clampedTarget = clampSourceRatio(targetSourceRatio);
        if (currentStop != null && currentStop.intValue() == targetStop) {
            return clampedTarget;
        }
        return clampedFallback;
    }

    static double clampSourceRatio(double sourceRatio) {
        return Math.max(MIN_SOURCE_RATIO, Math.min(MAX_SOURCE_RATIO, sourceRatio));
    }
}
