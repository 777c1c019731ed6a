/*
 * Checks a configured release manifest, downloads and validates a direct APK, and installs it
 * through a PackageInstaller session, keeping all progress in one private SharedPreferences file.
 * configure stores the endpoint and schedule enqueues a periodic UpdateWorker, which calls check
 * and then tryAutomaticInstall. check either records a store-distributed release, marks the app up
 * to date, or downloads the archive and stores the raw release text and file path. installPrepared
 * re-parses that stored release, checks it again and writes a session, whose outcome arrives
 * through UpdateInstallReceiver in receiveInstallResult. The keys "status", "release", "apk",
 * "session", "manual", "safe" and "confirmation-version" are the state shared by these paths.
 */
package app.lorridor.updates;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class BackgroundUpdates {
    /**
     * Static, so every instance in the process shares it; the worker and the receiver each build
     * their own BackgroundUpdates.
     */
    private static final Object INSTALL_LOCK = new Object();
    private final Context context;
    /**
     * Every write below uses commit(), so a value is on disk before the next step reads it back.
     */
    private final SharedPreferences preferences;

    public BackgroundUpdates(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("background-app-update", Context.MODE_PRIVATE);
    }

    /**
     * Outside debug loopback, the pattern accepts exactly four URLs: the api or api.demo host,
     * each with one of two app paths. A malformed string fails earlier, in the URI constructor.
     */
    public void configure(String endpoint) throws Exception {
        if (!debugLoopback(new java.net.URI(endpoint))
                && !endpoint.matches("https://api(?:\\.demo)?\\.releases-host\\.example/mobile/releases/(?:lorridor|lorridor-boxes)")) {
            throw new IllegalArgumentException("Unsupported release endpoint");
        }
        // Read back by checkRelease and by every re-parse of the stored release.
        preferences.edit().putString("manifest", endpoint).commit();
    }

    // Plain-HTTP loopback endpoints are accepted only in debuggable builds.
    private boolean debugLoopback(java.net.URI uri) {
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && "http".equals(uri.getScheme()) && uri.getUserInfo() == null
                && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost())
                || "10.0.2.2".equals(uri.getHost()));
    }

    /**
     * A unique name with KEEP means repeated calls leave an existing schedule and its period
     * untouched.
     */
    public void schedule() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();
        // Runs about every 6 hours while the constraints hold; a retried run backs off
        // exponentially from 30 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateWorker.class,
                6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "lorridor-background-update", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Any failure leaves status "error" and still propagates, so UpdateWorker can decide whether
     * to retry.
     */
    public String check() throws Exception {
        try { return checkRelease(); } catch (Exception error) {
            preferences.edit().putString("status", "error").commit();
            throw error;
        }
    }

    private String checkRelease() throws Exception {
        String manifestUrl = preferences.getString("manifest", "");
        // The same debug-loopback test used by configure is passed to ApkPreparation here and
        // again for parse and download.
        HttpURLConnection connection = ApkPreparation.connect(new java.net.URL(manifestUrl),
                debugLoopback(new java.net.URI(manifestUrl)));
        String manifest;
        try {
            // Only a 200 response is read; any other code fails the check.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Release check failed");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write. Example: after sixteen full 4096-byte reads the
                    // buffer holds 65536 bytes, so one more byte makes 65537 and the check throws.
                    if (output.size() + read > 65536) {
                        throw new IOException("Release manifest too large");
                    }
                    output.write(buffer, 0, read);
                }
                byte[] bytes = output.toByteArray();
                if (bytes.length > 65536) throw new IOException("Release manifest too large");
                manifest = new String(bytes, StandardCharsets.UTF_8);
            }
        } finally {
            // Runs even when the status check above throws.
            connection.disconnect();
        }
        // Package "app.lorridor.app" expects app "lorridor"; any other package expects
        // "lorridor-boxes". cancelPending writes "ready" and cleanup writes "up-to-date", so
        // "play-update" must be written last to win.
        JSONObject play = new JSONObject(manifest);
        if ("GOOGLE_PLAY".equals(play.optString("distribution"))
                && context.getPackageName().equals(play.optString("packageId"))
                && (context.getPackageName().equals("app.lorridor.app") ? "lorridor" : "lorridor-boxes")
                .equals(play.optString("app"))) {
            cancelPending();
            cleanup();
            preferences.edit().putString("status", "play-update").commit();
            return status();
        }
        // Throws for anything that is not a valid direct APK release for this package; check then
        // records "error".
        ReleaseMetadata metadata = ReleaseMetadata.parse(manifest, context.getPackageName(),
                debugLoopback(new java.net.URI(manifestUrl)));
        // Equal or lower versions count as current. Removing "release" makes tryAutomaticInstall
        // and installPrepared return early.
        if (!metadata.isNewerThan(installedVersion())) {
            File[] old = new File(context.getFilesDir(), "app-updates").listFiles();
            if (old != null) {
                for (File file : old) file.delete();
            }
            preferences.edit().putString("status", "up-to-date").remove("release").commit();
            return status();
        }
        // Written before the download so observers see progress; a download failure is then
        // overwritten with "error".
        preferences.edit().putString("status", "downloading").commit();
        File directory = new File(context.getFilesDir(), "app-updates");
        File archive = ApkPreparation.download(new java.net.URL(metadata.url), metadata,
                directory, debugLoopback(new java.net.URI(manifestUrl)));
        // A rejected archive is deleted so no later install can pick it up.
        try {
            validateArchive(archive, metadata);
        } catch (Exception error) {
            archive.delete();
            throw error;
        }
        // The raw manifest text is stored, not parsed fields; each install path re-parses and
        // re-validates it.
        preferences.edit().putString("status", "ready").putString("release", manifest)
                .putString("apk", archive.getAbsolutePath()).commit();
        return status();
    }

    /**
     * Passes the stored release's own version and hash, so installPrepared's match check fails
     * only if the stored release changes in between.
     */
    public void tryAutomaticInstall() throws Exception {
        String manifest = preferences.getString("release", null);
        if (manifest == null) return;
        ReleaseMetadata metadata = ReleaseMetadata.parse(manifest, context.getPackageName(),
                debugLoopback(new java.net.URI(preferences.getString("manifest", ""))));
        installPrepared(metadata.versionCode, metadata.sha256, false);
    }

    public String status() {
        return preferences.getString("status", "idle");
    }

    /**
     * Uses the long version code on Android 9 and later, otherwise the int field.
     */
    long installedVersion() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Compares the archive with the installed app. The package must match, its version must equal
     * the manifest's, and that version must still be newer than the installed one.
     */
    void validateArchive(File archive, ReleaseMetadata metadata) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        int signingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(archive.getAbsolutePath(),
                signingFlags);
        PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(),
                signingFlags);
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode) != metadata.versionCode
                || !metadata.isNewerThan(installedVersion())) {
            throw new SecurityException("APK package/version mismatch");
        }
        // For an update with a single signer the whole certificate history is used. Example:
        // installed signed by A, update signed by B with history [A, B]; A is found, so the update
        // is accepted.
        android.content.pm.Signature[] installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installedInfo.signingInfo != null
                ? installedInfo.signingInfo.getApkContentsSigners() : installedInfo.signatures;
        android.content.pm.Signature[] updated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && archiveInfo.signingInfo != null
                ? (archiveInfo.signingInfo.hasMultipleSigners()
                ? archiveInfo.signingInfo.getApkContentsSigners()
                : archiveInfo.signingInfo.getSigningCertificateHistory())
                : archiveInfo.signatures;
        if (installed == null || updated == null || installed.length == 0 || updated.length == 0) {
            throw new SecurityException("Missing APK signatures");
        }
        // Every signer of the installed app must also sign (or be in the history of) the update.
        if (installed.length > 1 && installed.length != updated.length) {
            throw new SecurityException("APK signer mismatch");
        }
        for (android.content.pm.Signature signature : installed) {
            if (!java.util.Arrays.asList(updated).contains(signature)) {
                throw new SecurityException("APK signer mismatch");
            }
        }
    }

    /**
     * Defaults to false, so automatic installs stay off until enabled.
     */
    public boolean isInstallAllowed() {
        return preferences.getBoolean("safe", false);
    }

    public void setInstallAllowed(boolean allowed) {
        preferences.edit().putBoolean("safe", allowed).commit();
        // A user-started session ("manual") is kept when automatic installs are turned off.
        if (!allowed && !preferences.getBoolean("manual", false)) cancelPending();
    }

    /**
     * -1 means no session is stored. The id is cleared even if abandoning fails, and status
     * returns to "ready" because the downloaded archive is kept.
     */
    private void cancelPending() {
        int old = preferences.getInt("session", -1);
        if (old >= 0) {
            preferences.edit().remove("session").putString("status", "ready").commit();
            try {
                context.getPackageManager().getPackageInstaller().abandonSession(old);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns true only after a session is committed or handed to the constraint-based commit. The
     * gates run in order: stored release, caller's version and hash, automatic-install rules,
     * install permission, installer of record, and archive checks.
     */
    public boolean installPrepared(long version, String sha, boolean userInitiated) throws Exception {
        synchronized (INSTALL_LOCK) {
            String manifest = preferences.getString("release", null);
            if (manifest == null) return false;
            ReleaseMetadata metadata = ReleaseMetadata.parse(manifest, context.getPackageName(),
                debugLoopback(new java.net.URI(preferences.getString("manifest", ""))));
        // The hash is compared without regard to case.
        if (metadata.versionCode != version || !metadata.sha256.equalsIgnoreCase(sha)) return false;
        // Automatic installs need the "safe" flag, Android 14 or later, and a version not already
        // marked as needing confirmation. Example: with confirmation-version 42 stored, an
        // automatic try for 42 returns false, while 43 goes on.
        if (!userInitiated && !(isInstallAllowed()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && preferences.getLong("confirmation-version", -1) != metadata.versionCode)) {
            return false;
        }
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            preferences.edit().putString("status", "permission-required").commit();
            return false;
        }
        // Automatic installs also need this app to be its own installer of record; otherwise the
        // user is asked to confirm.
        if (!userInitiated && !context.getPackageName().equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()))) {
            preferences.edit().putString("status", "confirmation-required").commit();
            return false;
        }
        File archive = new File(preferences.getString("apk", ""));
        // The archive is checked again just before installing, against the exact file about to be
        // written.
        if (!ApkPreparation.verified(archive, metadata)) return false;
        validateArchive(archive, metadata);
        // Abandons any earlier session so only one id is ever stored.
        cancelPending();

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(metadata.fileSize);
        // On Android 12 and later, automatic sessions ask to skip user action and user-started
        // ones require it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(userInitiated
                    ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        // Stored before writing, so setInstallAllowed and receiveInstallResult can match and
        // cancel this session.
        preferences.edit().putInt("session", sessionId).putBoolean("manual", userInitiated).commit();
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new java.io.FileInputStream(archive);
                 OutputStream output = session.openWrite("base.apk", 0, metadata.fileSize)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                session.fsync(output);
            }
            // setInstallAllowed can clear the stored session without holding the lock, so an
            // automatic install stops if installs were disabled or the session changed while
            // writing.
            if (!userInitiated && (!isInstallAllowed()
                    || preferences.getInt("session", -1) != sessionId)) {
                cancelPending();
                return false;
            }
            // The session-specific data URI and the request code keep each PendingIntent distinct,
            // so FLAG_UPDATE_CURRENT never reuses another session's.
            Intent result = new Intent(context, UpdateInstallReceiver.class)
                    .setData(Uri.parse("lorridor-update://session/" + sessionId))
                    .putExtra("update-session", sessionId);
            // Mutable on Android 12 and later so the installer can add its status extras to the
            // broadcast.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result, flags);
            preferences.edit().putString("status", userInitiated
                    ? "installer-opened" : "waiting-for-idle").commit();
            // User-started sessions commit now; automatic ones wait until the app is in the
            // background and idle, the device is idle and no call is active, for up to 15 minutes
            // (15 * 60 * 1000 ms).
            if (userInitiated) {
                session.commit(pending.getIntentSender());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                installer.commitSessionAfterInstallConstraintsAreMet(sessionId,
                        pending.getIntentSender(), new PackageInstaller.InstallConstraints.Builder()
                                .setAppNotForegroundRequired()
                                .setAppNotInteractingRequired()
                                .setDeviceIdleRequired()
                                .setNotInCallRequired()
                                .build(), 15 * 60 * 1000);
            }
            return true;
        } catch (Exception error) {
            // Any failure while writing, committing or closing abandons the session.
            cancelPending();
            throw error;
        }
        }
    }

    /**
     * Results for a session other than the stored one are ignored, so stale or abandoned sessions
     * change nothing.
     */
    void receiveInstallResult(Intent result) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(result.getAction())) {
            cleanup();
            return;
        }
        int sessionId = result.getIntExtra("update-session", -1);
        if (sessionId < 0 || sessionId != preferences.getInt("session", -1)) return;
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            cleanup();
            return;
        }
        // Only a user-started session shows the installer prompt, and only while the app is in the
        // foreground; the session is then kept open.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && preferences.getBoolean("manual", false)) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        : result.getParcelableExtra(Intent.EXTRA_INTENT);
                if (prompt != null) {
                    // Needed because the prompt is started from a non-Activity context.
                    prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(prompt);
                    return;
                }
            }
        }
        // Every other outcome abandons the session.
        cancelPending();
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            try {
                // Recording the version stops automatic retries for it; a missing or unreadable
                // stored release is skipped.
                long code = new JSONObject(preferences.getString("release", "{}")).getLong("versionCode");
                preferences.edit().putLong("confirmation-version", code).commit();
            } catch (Exception ignored) {}
        }
        preferences.edit().putString("status", status == PackageInstaller.STATUS_PENDING_USER_ACTION
                ? "confirmation-required" : "ready").commit();
    }

    /**
     * Deletes downloaded files and clears the stored session, release and path without abandoning
     * any session.
     */
    private void cleanup() {
        File[] files = new File(context.getFilesDir(), "app-updates").listFiles();
        if (files != null) {
            for (File file : files) file.delete();
        }
        preferences.edit().remove("session").remove("release").remove("apk")
                .putString("status", "up-to-date").commit();
    }
}
