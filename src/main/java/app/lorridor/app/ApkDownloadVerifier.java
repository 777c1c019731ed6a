/*
 * Decides whether a downloaded APK matches its release record: byte counts must be equal and both
 * SHA-256 hex strings present, then the lowercased strings are compared byte for byte.
 */
package app.lorridor.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class ApkDownloadVerifier {
    private ApkDownloadVerifier() {}

    static boolean matches(
            long actualBytes,
            long expectedBytes,
            String actualSha256,
            String expectedSha256
    ) {
        if (actualBytes != expectedBytes || actualSha256 == null || expectedSha256 == null) {
            return false;
        }

        byte[] actual = actualSha256.toLowerCase().getBytes(StandardCharsets.US_ASCII);
        byte[] expected = expectedSha256.toLowerCase().getBytes(StandardCharsets.US_ASCII);

        return MessageDigest.isEqual(actual, expected);
    }
}
