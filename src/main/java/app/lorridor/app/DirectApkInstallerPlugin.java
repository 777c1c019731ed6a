/*
 * Downloads an APK over HTTPS straight into a PackageInstaller session and commits it, reporting
 * progress to the JavaScript side. install validates the request, claims a process-wide
 * single-install flag and, if the app may not yet request package installs, opens the
 * unknown-sources settings and resumes in handleInstallPermissionResult. downloadAndInstall
 * streams the body into the session while hashing it, checks size and SHA-256 through
 * ApkDownloadVerifier, then commits with a broadcast to DirectApkInstallResultReceiver. Once the
 * flag is claimed, every exit path clears it, and sessions that fail are abandoned.
 */
package app.lorridor.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

@CapacitorPlugin(name = "DirectApkInstaller")
public class DirectApkInstallerPlugin extends Plugin {
    private static final String TAG = "DirectApkInstaller";
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Static, so it spans every plugin instance; cleared only on rejection in the permission
     * callback or in the finally block of downloadAndInstall.
     */
    private static final AtomicBoolean INSTALL_IN_PROGRESS = new AtomicBoolean(false);

    @PluginMethod
    public void install(PluginCall call) {
        JSObject data = call.getData();
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        // fileSize is read from the raw call data through ApkReleaseMetadata; a null result fails
        // validation.
        Long fileSize = ApkReleaseMetadata.readPositiveLong(data.opt("fileSize"));

        if (!isValidRequest(url, sha256, fileSize)) {
            call.reject("Invalid direct APK release metadata.", "INVALID_RELEASE");
            return;
        }

        // Only one call wins compareAndSet; a second call while the first is downloading or
        // waiting on settings is rejected without touching the flag.
        if (!INSTALL_IN_PROGRESS.compareAndSet(false, true)) {
            call.reject("An APK installation is already in progress.", "INSTALL_IN_PROGRESS");
            return;
        }

        if (!getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            // The flag stays set while the settings screen is open; the callback either clears it
            // or goes on to the download.
            startActivityForResult(call, settings, "handleInstallPermissionResult");
            return;
        }

        downloadAndInstall(call);
    }

    @ActivityCallback
    private void handleInstallPermissionResult(PluginCall call, ActivityResult result) {
        // The activity result is not used; the permission is rechecked because the user may return
        // without enabling it.
        if (!getContext().getPackageManager().canRequestPackageInstalls()) {
            INSTALL_IN_PROGRESS.set(false);
            call.reject(
                    "Permission to install direct updates was not granted.",
                    "INSTALL_PERMISSION_DENIED"
            );
            return;
        }

        // The download runs on the bridge's executor rather than inside the activity callback.
        getBridge().execute(() -> downloadAndInstall(call));
    }

    private void downloadAndInstall(PluginCall call) {
        // Re-reads the request so this works the same when entered from the permission callback;
        // the expected hash is lowercased for comparison.
        JSObject request = call.getData();
        String urlValue = call.getString("url", "");
        String expectedSha256 = call.getString("sha256", "").toLowerCase(Locale.ROOT);
        Long expectedBytesValue = ApkReleaseMetadata.readPositiveLong(request.opt("fileSize"));

        if (expectedBytesValue == null) {
            INSTALL_IN_PROGRESS.set(false);
            call.reject("Invalid direct APK release metadata.", "INVALID_RELEASE");
            return;
        }

        long expectedBytes = expectedBytesValue;
        PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
        // -1 means no session exists yet; abandon skips negative IDs.
        int sessionId = -1;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlValue);
            connection = (HttpURLConnection) url.openConnection();

            // Checks the opened connection's type, so only an HTTPS connection goes on to
            // download.
            if (!(connection instanceof HttpsURLConnection)) {
                throw new InstallException(
                        "Only HTTPS direct APK URLs are allowed.",
                        "INVALID_RELEASE"
                );
            }

            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(60_000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            connection.setRequestProperty("User-Agent", "LorriDor-Android-Updater");

            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                throw new InstallException(
                        "The APK download failed with HTTP " + statusCode + ".",
                        "DOWNLOAD_FAILED"
                );
            }

            // Content length is -1 when the server omits it, so this only fails on a known,
            // different size.
            long advertisedBytes = connection.getContentLengthLong();
            if (advertisedBytes >= 0 && advertisedBytes != expectedBytes) {
                throw new InstallException(
                        "The APK size does not match the release manifest.",
                        "SIZE_MISMATCH"
                );
            }

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
            params.setAppPackageName(getContext().getPackageName());
            // The expected total given here matches the length passed to openWrite below.
            params.setSize(expectedBytes);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later the session is marked as requiring user action, so the
                // user must confirm the install.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            }

            sessionId = installer.createSession(params);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloadedBytes = 0;
            int lastProgress = -1;

            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (
                        InputStream source = connection.getInputStream();
                        OutputStream destination = session.openWrite("lorridor-update.apk", 0, expectedBytes)
                ) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;

                    // Each chunk is written to the session and fed to the digest in the same pass,
                    // so the file is never read back for hashing.
                    while ((read = source.read(buffer)) != -1) {
                        destination.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        downloadedBytes += read;

                        // Progress is a whole percentage, e.g. 65,536 of 1,000,000 bytes gives
                        // 6553600 / 1000000 = 6; an event fires only when it changes, and Math.min
                        // caps it at 100 if more bytes arrive than expected.
                        int progress = (int) Math.min(100, downloadedBytes * 100 / expectedBytes);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            emitProgress(downloadedBytes, expectedBytes);
                        }
                    }

                    // Flushes the written bytes to storage before the stream closes and the
                    // session is verified and committed.
                    session.fsync(destination);
                }

                String actualSha256 = toHex(digest.digest());
                // Size is checked again against the bytes actually read, since the advertised
                // length may have been absent.
                if (!ApkDownloadVerifier.matches(
                        downloadedBytes,
                        expectedBytes,
                        actualSha256,
                        expectedSha256
                )) {
                    // Abandoned here and sessionId reset to -1 so the catch block does not abandon
                    // it a second time; equal sizes mean the hash differed, otherwise size is
                    // reported as the cause.
                    session.abandon();
                    sessionId = -1;
                    throw new InstallException(
                            "The downloaded APK failed integrity verification.",
                            downloadedBytes == expectedBytes ? "SHA256_MISMATCH" : "SIZE_MISMATCH"
                    );
                }

                // Android 12 and later need an explicit mutability flag; mutable lets the
                // installer add its status extras to the broadcast.
                int resultFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;

                // The session ID is the request code, so each session gets its own PendingIntent.
                PendingIntent result = PendingIntent.getBroadcast(
                        getContext(),
                        sessionId,
                        new Intent(getContext(), DirectApkInstallResultReceiver.class)
                                .setAction(DirectApkInstallResultReceiver.ACTION_INSTALL_STATUS),
                        resultFlags
                );

                session.commit(result.getIntentSender());
            }

            JSObject response = new JSObject();
            // Resolving means the session was handed to the installer; the install outcome arrives
            // later in the receiver.
            response.put("status", "installer-opened");
            call.resolve(response);
        } catch (InstallException error) {
            // sessionId is still -1 if failure came before createSession, so nothing is abandoned
            // then.
            abandon(installer, sessionId);
            Log.e(TAG, error.code + ": " + error.getMessage());
            call.reject(error.getMessage(), error.code);
        } catch (Exception error) {
            abandon(installer, sessionId);
            Log.e(TAG, "Unable to download and install the APK.", error);
            call.reject(
                    "Unable to download and install the APK.",
                    "INSTALLATION_FAILED",
                    error
            );
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // Cleared on every outcome so a later install can start.
            INSTALL_IN_PROGRESS.set(false);
        }
    }

    private void emitProgress(long downloadedBytes, long totalBytes) {
        JSObject progress = new JSObject();
        progress.put("downloadedBytes", downloadedBytes);
        progress.put("totalBytes", totalBytes);
        // The final true asks Capacitor to retain the event for listeners that register later.
        notifyListeners("downloadProgress", progress, true);
    }

    private static boolean isValidRequest(String url, String sha256, Long fileSize) {
        return url.startsWith("https://")
                && sha256.matches("(?i)[0-9a-f]{64}")
                && fileSize != null
                && fileSize > 0;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Each byte becomes two lowercase hex digits; a negative byte is formatted as
            // unsigned, so -1 gives ff.
            builder.append(String.format(Locale.ROOT, "%02x", value));
        }
        return builder.toString();
    }

    private static void abandon(PackageInstaller installer, int sessionId) {
        if (sessionId >= 0) {
            try {
                installer.abandonSession(sessionId);
            } catch (Exception ignored) {
                // A stale or already completed session cannot be abandoned.
            }
        }
    }

    /**
     * Carries a machine-readable code with the message; the catch block passes both to
     * call.reject.
     */
    private static final class InstallException extends Exception {
        private final String code;

        private InstallException(String message, String code) {
            super(message);
            this.code = code;
        }
    }
}
