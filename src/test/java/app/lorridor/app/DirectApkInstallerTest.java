/*
 * Exercises the DirectApkInstaller plugin through the web bridge against an HTTPS loopback host
 * that serves 300,000 random bytes with their SHA-256. The tests cover a full install, the
 * settings round trip for install permission, each rejection code and the release of the
 * one-install guard, and how the result receiver handles installer statuses by foreground state.
 * Each test launches MainActivity anew and closes the host afterwards.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.getcapacitor.Bridge;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DirectApkInstallerTest {
    private final byte[] apk = new byte[300_000];
    private LoopbackHost host;
    private MainActivity activity;
    private Bridge bridge;
    private PackageInstaller installer;
    private String url;
    private String sha256;

    @Before
    public void startHostAndApp() throws Exception {
        // Seed 7 gives the same bytes and hash every run.
        new Random(7).nextBytes(apk);
        // HTTPS is needed because an http URL is rejected as INVALID_RELEASE, as the failure test
        // shows.
        host = LoopbackHost.https();
        url = host.serve("/lorridor.apk", apk);
        sha256 = LoopbackHost.sha256(apk);
        activity = WebLayer.launch().get();
        bridge = activity.getBridge();
        installer = activity.getPackageManager().getPackageInstaller();
    }

    @After
    public void stopHost() {
        host.close();
    }

    @Test
    public void installDownloadsVerifiesAndCommitsTheSession() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Posting addListener returns a callback id whose progress events are collected and read
        // after the install.
        String listener = WebLayer.post(bridge, "DirectApkInstaller", "addListener", new JSONObject().put("eventName", "downloadProgress"));

        JSONObject answer = WebLayer.call(bridge, "DirectApkInstaller", "install", request(url, sha256, apk.length));

        assertEquals("installer-opened", answer.getJSONObject("data").getString("status"));
        List<JSONObject> progress = WebLayer.answersTo(listener);
        // The final progress event must report the whole file downloaded out of the full total.
        JSONObject last = progress.get(progress.size() - 1).getJSONObject("data");
        assertEquals(apk.length, last.getLong("downloadedBytes"));
        assertEquals(apk.length, last.getLong("totalBytes"));
        // The install created a session for this package.
        PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
        assertEquals("app.lorridor.app", session.getAppPackageName());
        // The committed session's status comes back as a broadcast with the install-status action,
        // addressed to DirectApkInstallResultReceiver.
        Intent status = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(DirectApkInstallResultReceiver.ACTION_INSTALL_STATUS, status.getAction());
        assertEquals(DirectApkInstallResultReceiver.class.getName(), status.getComponent().getClassName());
    }

    @Test
    public void permissionIsAskedThroughSettingsOneInstallAtATime() throws Exception {
        // Without install permission the call stays pending while the unknown-sources settings
        // screen for this package is opened for a result.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        String first = WebLayer.post(bridge, "DirectApkInstaller", "install", request(url, sha256, apk.length));
        // Lets the bridge process the posted call before the started activity is read.
        WebLayer.settle(bridge);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:app.lorridor.app", settings.getDataString());
        // A second install while the first waits is rejected at once with INSTALL_IN_PROGRESS.
        assertEquals("INSTALL_IN_PROGRESS", errorCode(WebLayer.call(bridge, "DirectApkInstaller", "install", request(url, sha256, apk.length))));

        // Cancelling the settings screen rejects the first call with INSTALL_PERMISSION_DENIED and
        // frees the guard for the next call.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("INSTALL_PERMISSION_DENIED", errorCode(WebLayer.await(bridge, first)));

        String second = WebLayer.post(bridge, "DirectApkInstaller", "install", request(url, sha256, apk.length));
        WebLayer.settle(bridge);
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Permission is granted before the result arrives, so the waiting call continues to the
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("installer-opened", WebLayer.await(bridge, second).getJSONObject("data").getString("status"));
    }

    @Test
    public void everyFailureIsRejectedWithItsCodeAndReleasesTheGuard() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Rejected before any download: an http URL, a three-character hash, a missing fileSize
        // and a fractional fileSize of 12.5.
        assertEquals("INVALID_RELEASE", install(request(url.replace("https:", "http:"), sha256, apk.length)));
        assertEquals("INVALID_RELEASE", install(request(url, "abc", apk.length)));
        assertEquals("INVALID_RELEASE", install(new JSONObject().put("url", url).put("sha256", sha256)));
        assertEquals("INVALID_RELEASE", install(new JSONObject().put("url", url).put("sha256", sha256).put("fileSize", 12.5)));
        // Rejected after contacting the host: a 404 path, a declared size one byte too large, and
        // a hash of different bytes.
        assertEquals("DOWNLOAD_FAILED", install(request(url.replace("lorridor.apk", "missing.apk"), sha256, apk.length)));
        assertEquals("SIZE_MISMATCH", install(request(url, sha256, apk.length + 1)));
        assertEquals("SHA256_MISMATCH", install(request(url, LoopbackHost.otherSha256(sha256), apk.length)));
        // None of the failures leaves a session behind.
        assertTrue(installer.getAllSessions().isEmpty());

        // A valid request still succeeds afterwards, so each failure released the one-install
        // guard.
        assertEquals("installer-opened", WebLayer.call(bridge, "DirectApkInstaller", "install", request(url, sha256, apk.length))
                .getJSONObject("data").getString("status"));
    }

    @Test
    public void pendingUserActionIsConfirmedInTheForegroundOnly() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A real session, so the status broadcasts below name an existing id.
        int session = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        // In the foreground, pending user action starts the confirmation intent with
        // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting from a non-activity
        // context.
        WebLayer.setImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliverStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, session, confirm);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        WebLayer.setImportance(activity, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Success leaves the session in place.
        deliverStatus(PackageInstaller.STATUS_SUCCESS, session, confirm);
        assertNotNull(installer.getSessionInfo(session));
        // Pending user action while cached removes the session instead of showing the prompt, so
        // no activity starts.
        deliverStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, session, confirm);
        assertNull(installer.getSessionInfo(session));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    private String install(JSONObject request) throws Exception {
        return errorCode(WebLayer.call(bridge, "DirectApkInstaller", "install", request));
    }

    /**
     * Reads error.code from a rejected call's answer.
     */
    private static String errorCode(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("code");
    }

    private static JSONObject request(String url, String sha256, long fileSize) throws Exception {
        return new JSONObject().put("url", url).put("sha256", sha256).put("fileSize", fileSize);
    }

    /** The installer's status broadcast, as the PendingIntent that the plugin commits names it. */
    private void deliverStatus(int status, int session, Intent confirm) {
        activity.sendBroadcast(new Intent(activity, DirectApkInstallResultReceiver.class)
                .setAction(DirectApkInstallResultReceiver.ACTION_INSTALL_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        ShadowLooper.idleMainLooper();
    }
}
