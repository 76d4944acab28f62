/*
 * Periodic job that refreshes the landscape showcase from the server and, on success, may queue
 * CheckNewLandscapesWorker. startWork hands a completer through Host.shared.loadModel to
 * checkForUpdates, which asks the showcase repository to load and then waits for
 * onShowcaseLoadFinished. onCheckFinished turns the task outcome into a retry on error, or into a
 * success after scheduleNewLandscapesCheck. enqueueDelayed offers a one-off run that replaces
 * pending work under the same unique name.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.host3.Host;

import build.BuildFlags;

import time.TimeUtils;

import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Constraints;
import androidx.work.WorkManager;

import app.log.Logger;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.task.Task2;
import rs.lib.mp.event.ObjectEventListener;

import core.DebugFlags;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.options.GeneralOptions;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckShowcaseVersionWorker extends ListenableWorker {

    public CheckShowcaseVersionWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer completer) {
        Logger.log("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        final LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        // A load already in progress counts as success, so this run neither starts a second load
        // nor waits for the running one.
        if (showcaseRepo.isShowcaseLoading()) {
            Logger.log("CheckShowcaseVersionWorker", "Task is already running");
            completer.set(ListenableWorker.Result.success());
            return;
        }

        showcaseRepo.requestLoadShowcaseTask(true);
        // A one-element array lets the lambda refer to itself and remove itself from
        // onShowcaseLoadFinished after the first event.
        final ObjectEventListener<Task2>[] listener = new ObjectEventListener[1];
        listener[0] = (ObjectEventListener<Task2>) e -> {
            showcaseRepo.onShowcaseLoadFinished.remove(listener[0]);
            onCheckFinished(completer, (Task2) e);
        };
        showcaseRepo.onShowcaseLoadFinished.add(listener[0]);
    }

    public static void enqueue(Context context) {
        Logger.log("CheckShowcaseVersionWorker", "enqueue");

        // Runs every 25 hours, or every 60 minutes when DebugFlags.debug is set, and only while
        // the network is connected.
        long interval = DebugFlags.debug ? 60 : 25;
        TimeUnit timeUnit = DebugFlags.debug ? TimeUnit.MINUTES : TimeUnit.HOURS;

        Constraints constraints =
                new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, interval, timeUnit)
                        .addTag("showcase")
                        .setConstraints(constraints)
                        .build();

        WorkManager workManager = WorkManager.getInstance(context);

        if (BuildFlags.workEnabled) {
            // KEEP leaves an existing periodic "showcase" job and its schedule untouched, so
            // calling enqueue on each start does not reset the timer.
            workManager.enqueueUniquePeriodicWork(
                    "showcase",
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
            );
        }
    }

    public static void enqueueDelayed(long delayMs, Context context) {
        WorkManager workManager = WorkManager.getInstance(context);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .build();

        if(BuildFlags.workEnabled) {
            // REPLACE cancels pending work under "showcase" and queues this request to run after
            // delayMs milliseconds.
            workManager.beginUniqueWork(
                    "showcase",
                    ExistingWorkPolicy.REPLACE,
                    workRequest
            ).enqueue();
        }
    }

    private void onCheckFinished(CallbackToFutureAdapter.Completer completer, Task2 task) {
        if (task.isCancelled()) {
            // a cancelled task leaves the completer unset
            return;
        }

        Logger.log("CheckShowcaseVersionWorker", "doCheckForUpdates: finished task.getError()...\n" + task.getError());
        // Any error asks WorkManager to retry later rather than report failure; the new-landscapes
        // check then waits for a later good load.
        if (task.getError() != null) {
            completer.set(ListenableWorker.Result.retry());
            return;
        }

        scheduleNewLandscapesCheck();
        completer.set(ListenableWorker.Result.success());
    }

    private void runCheck(CallbackToFutureAdapter.Completer completer) {
        checkForUpdates(completer);
    }

    @NonNull
    private Object startOnMainThread(CallbackToFutureAdapter.Completer completer) {
        Host.shared.loadModel(() -> runCheck(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Logger.log("CheckShowcaseVersionWorker", "onWorkerCancel");
    }

    private void scheduleNewLandscapesCheck() {
        // When the pending-notification flag is already set, the check is skipped entirely.
        if(GeneralSettings.isNewLandscapesNotificationPending()) return;
        long t = TimeUtils.getCurrentGmt();
        long checkGmt = GeneralSettings.getNewLandscapesCheckGmt();
        // A stored time of zero means no check was ever scheduled, so the first run only stores
        // now plus the interval. Example: with t = 1,000 and an interval of 500, checkGmt becomes
        // 1,500, t >= checkGmt is false, and nothing is queued unless the override below applies.
        if (checkGmt == 0) {
            checkGmt = t + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS;
            GeneralSettings.setNewLandscapesCheckGmt(checkGmt);
        }
        // Debug builds, and installs whose version code is below 644, make the check due
        // immediately.
        if (DebugFlags.debug || GeneralOptions.INSTANCE.getInstallVersionCode() < 644) {
            checkGmt = t;
        }

        if(t >= checkGmt) {
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }

    @NonNull
    @Override
    public ListenableFuture startWork() {
        Logger.log("CheckShowcaseVersionWorker", "startWork");
        final ListenableFuture future = CallbackToFutureAdapter.getFuture(this::startOnMainThread);
        future.addListener(() -> onFutureDone(future), WorkerDispatchers.getExecutor());
        return future;
    }
}
