/*
 * Handles the broadcast the package installer sends for a direct APK install session. Only the
 * pending-user-action status is acted on: if this app's process is in the foreground, the
 * installer's confirmation intent is launched; otherwise the session is abandoned by its ID.
 */
package app.lorridor.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class DirectApkInstallResultReceiver extends BroadcastReceiver {
    static final String ACTION_INSTALL_STATUS = "app.lorridor.app.DIRECT_APK_INSTALL_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to failure, which is not pending-user-action and so is
        // ignored.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );

        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            return;
        }

        // getMyMemoryState fills in this process's own importance; only IMPORTANCE_FOREGROUND
        // counts as visible.
        ActivityManager.RunningAppProcessInfo processInfo =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        boolean appIsVisible =
                processInfo.importance
                        == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

        // Only a visible app shows the installer prompt; otherwise the pending session is dropped.
        if (appIsVisible) {
            Intent confirmation = getConfirmationIntent(intent);
            if (confirmation != null) {
                // The receiver's context is not an activity, so the confirmation must start in a
                // new task.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirmation);
            }
            return;
        }

        // -1 marks a missing session ID, leaving nothing to abandon.
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (sessionId < 0) {
            return;
        }

        try {
            context.getPackageManager()
                    .getPackageInstaller()
                    .abandonSession(sessionId);
        } catch (Exception ignored) {
            // A stale or already completed session cannot be abandoned.
        }
    }

    @SuppressWarnings("deprecation")
    private static Intent getConfirmationIntent(Intent intent) {
        // Android 13 and later use the typed getParcelableExtra; older releases only have the
        // deprecated untyped form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }

        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
