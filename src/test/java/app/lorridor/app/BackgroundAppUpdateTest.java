/*
 * Drives background app updates end to end under Robolectric. A loopback http host serves a
 * release manifest and a random APK, and a shadowed package manager reports the staged APK as this
 * package at version 2 with the installed signer. WorkManager runs UpdateWorker for each check.
 * Every test starts from a fresh WorkManager and start-up initializer, and the two shadows record
 * the status senders of committed sessions so a test can answer as the installer would.
 * BackgroundUpdates is reached both through the web bridge and directly, and its status string is
 * read after each step.
 */
package app.lorridor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobScheduler;

import app.lorridor.updates.BackgroundUpdates;
import app.lorridor.updates.UpdateInstallReceiver;
import app.lorridor.updates.UpdateWorker;

import com.getcapacitor.Bridge;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundAppUpdateTest.Installer.class, BackgroundAppUpdateTest.InstallerSession.class})
public class BackgroundAppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Body of the served APK, filled from a fixed seed in setup so its hash is stable within and
    // across runs.
    private final byte[] apk = new byte[4096];
    private LoopbackHost host;
    private String manifestUrl;
    private String apkUrl;
    private String sha256;
    // Where the tests expect the prepared APK to be staged; setup registers archive package info
    // for exactly this path.
    private File staged;

    @Before
    public void startReleaseHostAndWorkManager() throws Exception {
        // Marks the app debuggable; the first test shows that configure refuses the loopback http
        // manifest once this flag is cleared.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A new application for each test: WorkManager and start-up forget the last one's.
        for (Field field : new Field[]{WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            // These are private statics, so reflection clears them; the next getInstance then
            // builds state for this test's application instead of keeping the previous test's.
            field.setAccessible(true);
            field.set(null, null);
        }
        // Runs the start-up initializers declared under this app's authority again, so
        // WorkManager.getInstance finds an instance after the reset above.
        Robolectric.setupContentProvider(InitializationProvider.class, "app.lorridor.app.androidx-startup");
        // Static captures outlive a test, so they are cleared here; a null later means nothing was
        // committed during this test.
        Installer.afterConstraints = null;
        InstallerSession.committed = null;

        // Seed 3 yields the same 4096 bytes every run.
        new Random(3).nextBytes(apk);
        sha256 = LoopbackHost.sha256(apk);
        host = LoopbackHost.http();
        apkUrl = host.serve("/lorridor-2.apk", apk);
        manifestUrl = host.serve("/mobile/releases/lorridor", release("DIRECT_APK", 2, sha256));
        // The name is version, dash, hash: app-updates/2-<sha256>.apk under the files directory.
        staged = new File(app.getFilesDir(), "app-updates/2-" + sha256 + ".apk");

        // The device's package manager: this app's signer, and what it reads from the staged APK.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature("0a1b2c3d")});
        // The installed package and the archive share one SigningInfo, so the staged APK is
        // reported as signed by the same signer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(2);
        archive.signingInfo = signing;
        // Keyed by the staged file's absolute path, so this version-2 archive is reported only for
        // an APK at that path.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(staged.getAbsolutePath(), archive);
        // Every test starts with the app able to request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stopReleaseHost() {
        host.close();
    }

    @Test
    public void webLayerConfiguresSchedulesAndInstallsThePreparedRelease() throws Exception {
        ActivityController<MainActivity> controller = WebLayer.launch();
        Bridge bridge = controller.get().getBridge();
        BackgroundUpdates updates = new BackgroundUpdates(app);

        // A loopback http manifest is accepted while the app is debuggable.
        assertTrue(WebLayer.call(bridge, "BackgroundAppUpdate", "configure", new JSONObject().put("manifestUrl", manifestUrl)).getBoolean("success"));
        // Configuring enqueues unique periodic work named lorridor-background-update, which must
        // require unmetered network, battery not low and storage not low.
        WorkInfo periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("lorridor-background-update").get().get(0);
        assertEquals(NetworkType.UNMETERED, periodic.getConstraints().getRequiredNetworkType());
        assertTrue(periodic.getConstraints().requiresBatteryNotLow() && periodic.getConstraints().requiresStorageNotLow());
        // A device runs the check only through a declared job service that the system alone may bind.
        Field namespaced = SystemJobScheduler.class.getDeclaredField("mJobScheduler");
        namespaced.setAccessible(true);
        Object system = WorkManagerImpl.getInstance(app).getSchedulers().stream().filter(SystemJobScheduler.class::isInstance).findFirst().get();
        JobInfo job = ((JobScheduler) namespaced.get(system)).getAllPendingJobs().get(0);
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
        // A manifest URL on another host is refused.
        assertFalse(WebLayer.call(bridge, "BackgroundAppUpdate", "configure", new JSONObject().put("manifestUrl", "https://releases.example/mobile/releases/lorridor")).getBoolean("success"));
        // With the debuggable flag cleared even the loopback manifest is refused; the flag is set
        // back before the remaining steps.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(WebLayer.call(bridge, "BackgroundAppUpdate", "configure", new JSONObject().put("manifestUrl", manifestUrl)).getBoolean("success"));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        WebLayer.call(bridge, "BackgroundAppUpdate", "setInstallAllowed", new JSONObject().put("allowed", true));
        assertTrue(updates.isInstallAllowed());
        // Pausing and resuming the activity must withdraw the install permission granted through
        // the bridge just before.
        controller.pause().resume();
        assertFalse(updates.isInstallAllowed());

        // The worker downloads and stages version 2, so status reads ready.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        assertEquals("ready", WebLayer.call(bridge, "BackgroundAppUpdate", "status", new JSONObject()).getJSONObject("data").getString("status"));
        // Version 3 does not match the prepared version 2, so it is reported unavailable; the
        // matching request commits a session and opens the installer.
        assertFalse(installReady(bridge, 3, sha256));
        assertTrue(installReady(bridge, 2, sha256));
        assertNotNull(InstallerSession.committed);
        assertEquals("installer-opened", updates.status());
    }

    @Test
    public void workerPreparesNewerReleasesAndReportsEveryOtherOutcome() throws Exception {
        BackgroundUpdates updates = new BackgroundUpdates(app);
        updates.configure(manifestUrl);
        // Without install permission the worker stops at ready: the APK is staged and no
        // constrained commit is made.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().getState());
        assertEquals("ready", updates.status());
        assertTrue(staged.isFile());
        assertNull(Installer.afterConstraints);

        // Republishing the manifest at version 1 replaces its body; the worker then reports
        // up-to-date and deletes the staged APK.
        host.serve("/mobile/releases/lorridor", release("DIRECT_APK", 1, sha256));
        runWorker();
        assertEquals("up-to-date", updates.status());
        assertFalse(staged.exists());

        // A release distributed through Google Play is reported as play-update.
        host.serve("/mobile/releases/lorridor", release("GOOGLE_PLAY", 2, sha256));
        runWorker();
        assertEquals("play-update", updates.status());

        // A hash that does not match the APK makes the worker ask for a retry: the work is
        // ENQUEUED again after one attempt and status reads error.
        host.serve("/mobile/releases/lorridor", release("DIRECT_APK", 2, LoopbackHost.otherSha256(sha256)));
        WorkInfo retried = runWorker();
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());
        assertEquals("error", updates.status());

        host.serve("/mobile/releases/lorridor", release("DIRECT_APK", 2, sha256));
        updates.setInstallAllowed(true);
        // The app is recorded as its own installer; with install permission also given, the worker
        // is expected to hand the session to the constrained commit and report waiting-for-idle.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), app.getPackageName());
        runWorker();
        assertEquals("waiting-for-idle", updates.status());
        assertNotNull(Installer.afterConstraints);
    }

    @Test
    public void installResultsFollowOnlyTheStoredSession() throws Exception {
        BackgroundUpdates updates = new BackgroundUpdates(app);
        // The receiver's stored confirmation-version is read from these preferences below.
        SharedPreferences stored = app.getSharedPreferences("background-app-update", 0);
        updates.configure(manifestUrl);
        runWorker();
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");

        // installPrepared accepts the staged version and hash and commits a session, whose status
        // sender the shadow captures.
        assertTrue(updates.installPrepared(2, sha256, true));
        // A result naming session 999 is not the stored session, so it is ignored and status stays
        // installer-opened.
        deliver(new Intent(app, UpdateInstallReceiver.class).putExtra("update-session", 999).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("installer-opened", updates.status());
        // In the foreground, a pending-user-action result starts the installer's prompt activity
        // at once.
        WebLayer.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        assertEquals(prompt.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        // Once the process is cached, the same result only records confirmation-required and
        // stores version 2.
        WebLayer.setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        assertEquals("confirmation-required", updates.status());
        assertEquals(2, stored.getLong("confirmation-version", -1));

        // A failed install returns status to ready, and the staged APK can be committed again
        // right after.
        assertTrue(updates.installPrepared(2, sha256, true));
        installerAnswers(PackageInstaller.STATUS_FAILURE, null);
        assertEquals("ready", updates.status());

        // Success ends at up-to-date and deletes the staged APK.
        assertTrue(updates.installPrepared(2, sha256, true));
        installerAnswers(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals("up-to-date", updates.status());
        assertFalse(staged.exists());

        // The worker may stage version 2 again; a package-replaced broadcast must still leave
        // up-to-date and no staged APK.
        runWorker();
        deliver(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, UpdateInstallReceiver.class));
        assertEquals("up-to-date", updates.status());
        assertFalse(staged.exists());
    }

    // Builds the manifest JSON the worker reads; fileSize and updateUrl always describe the served
    // APK, so only distribution, version and hash vary.
    private byte[] release(String distribution, long versionCode, String sha) throws Exception {
        return new JSONObject().put("app", "lorridor").put("packageId", "app.lorridor.app").put("distribution", distribution)
                .put("versionCode", versionCode).put("fileSize", apk.length).put("updateUrl", apkUrl).put("sha256", sha).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    // Asks the bridge whether the prepared release for this version and hash can be installed,
    // reading data.available.
    private static boolean installReady(Bridge bridge, int versionCode, String sha) throws Exception {
        return WebLayer.call(bridge, "BackgroundAppUpdate", "installReady", new JSONObject().put("versionCode", versionCode).put("sha256", sha))
                .getJSONObject("data").getBoolean("available");
    }

    /** Runs UpdateWorker through WorkManager until it ends or asks for a retry. */
    private WorkInfo runWorker() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(UpdateWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // Polls at most 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round
        // so work posted there runs; ENQUEUED with at least one attempt means the worker asked for
        // a retry.
        for (int round = 0; round < 1000; round++) {
            ShadowLooper.idleMainLooper();
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            if (info.getState().isFinished() || (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0)) {
                return info;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("UpdateWorker did not run");
    }

    /** The installer sends the committed session's status through the PendingIntent it was given. */
    private void installerAnswers(int status, Intent prompt) throws Exception {
        // Fires the captured sender with only the status and an optional prompt intent added as
        // extras, then idles the looper so the receiver runs.
        InstallerSession.committed.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, prompt), null, null);
        ShadowLooper.idleMainLooper();
    }

    private void deliver(Intent broadcast) {
        // Idling after the broadcast lets the receiver run before the next assertion.
        app.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
    }

    /** The installer keeps a committed session's status receiver until it has an outcome. */
    @Implements(PackageInstaller.Session.class)
    public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Holds the last committed session's status sender; commit only records it and installs
         * nothing.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /** The installer takes a session to commit once its install constraints are met. */
    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {
        static IntentSender afterConstraints;

        @Implementation(minSdk = 34)
        protected void commitSessionAfterInstallConstraintsAreMet(int sessionId, IntentSender statusReceiver,
                PackageInstaller.InstallConstraints constraints, long timeoutMillis) {
            // Records the sender instead of committing, so a test can see that a constrained
            // commit was requested; this override applies from API 34.
            afterConstraints = statusReceiver;
        }
    }
}
