/*
 * Turns a number sent by the web layer into a positive whole Long, or null for anything else.
 */
package app.lorridor.app;

/**
 * Reads the numbers of a direct APK release as the web layer sends them.
 */
final class ApkReleaseMetadata {
    private ApkReleaseMetadata() {}

    /**
     * Returns the value as a Long only when it is a whole number above zero. Absent values, text,
     * fractions such as 12.5, zero and negatives give null.
     */
    static Long readPositiveLong(Object value) {
        if (!(value instanceof Number number)) {
            return null;
        }
        long whole = number.longValue();
        // For 12.5, longValue gives 12 but doubleValue stays 12.5, so the equality fails and null
        // comes back.
        return whole > 0 && number.doubleValue() == whole ? whole : null;
    }
}
