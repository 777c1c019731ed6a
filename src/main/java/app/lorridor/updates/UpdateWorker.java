/*
 * Runs one update pass for WorkManager, checking the manifest and then trying an automatic
 * install; any exception is retried until the attempt limit is reached.
 */
package app.lorridor.updates;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class UpdateWorker extends Worker {
    public UpdateWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            BackgroundUpdates updates = new BackgroundUpdates(getApplicationContext());
            updates.check();
            updates.tryAutomaticInstall();
            return Result.success();
        } catch (Exception ignored) {
            // The attempt count starts at 0, so runs 0, 1 and 2 retry and the fourth failed run
            // reports failure.
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }
}
