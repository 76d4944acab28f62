/*
 * Periodic job that purges the weather cache. startWork passes the completer through
 * Host.shared.loadModel to setCompleter, which stores it and starts a WeatherCachePurgeTask, and
 * the task's finish signal reports success. The purgeTask field is shared by the finish and cancel
 * paths: cancelling clears it, and the finish handler ignores the signal once it is null.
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

import androidx.work.PeriodicWorkRequest;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Constraints;
import androidx.work.WorkManager;

import app.log.Logger;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.event.ObjectEventListener;

import core.DebugFlags;

import weather.WeatherCachePurgeTask;

public class WeatherCachePurgeWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer completer;
    private WeatherCachePurgeTask purgeTask;

    public WeatherCachePurgeWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    public static void enqueue(Context context) {
        Logger.log("WeatherCachePurgeWorker", "enqueue");

        // Runs every 8 days, or every 45 minutes when DebugFlags.debug is set; the constraints
        // builder adds no requirement such as network or charging.
        long interval = DebugFlags.debug ? 45 : 8;
        TimeUnit timeUnit = DebugFlags.debug ? TimeUnit.MINUTES : TimeUnit.DAYS;

        Constraints constraints = new Constraints.Builder()
                .build();

        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, interval, timeUnit)
                        .addTag("weather_cache")
                        .setConstraints(constraints)
                        .build();

        WorkManager workManager = WorkManager.getInstance(context);

        if (BuildFlags.workEnabled) {
            // KEEP keeps an existing "weather_cache" schedule, so repeated enqueue calls do not
            // restart the period.
            workManager.enqueueUniquePeriodicWork(
                    "weather_cache",
                    ExistingPeriodicWorkPolicy.KEEP,
                    workRequest
            );
        }
    }

    private void onPurgeFinished(TaskEvent e) {
        Logger.log("WeatherCachePurgeWorker", "finished");
        // A null task means onWorkerCancel has already run, so the completer of the cancelled
        // future is not set again.
        if(purgeTask == null) {
            return;
        }
        purgeTask = null;
        completer.set(ListenableWorker.Result.success());
    }

    private void setCompleter(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        startPurge();
    }

    @NonNull
    private Object startOnMainThread(CallbackToFutureAdapter.Completer completer) {
        // loadModel delays the purge until the model is ready; the worker itself is returned only
        // as the future's debug tag.
        Host.shared.loadModel(() -> setCompleter(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    private void onWorkerCancel() {
        Logger.log("WeatherCachePurgeWorker", "onWorkerCancel");
        Task2 task = this.purgeTask;
        if (task == null) {
            return;
        }
        // Cancelling the task and dropping the reference turns its later finish signal into a
        // no-op in onPurgeFinished.
        task.cancel();
        this.purgeTask = null;
    }

    private void startPurge() {
        Logger.log("WeatherCachePurgeWorker", "startTask");
        purgeTask = new WeatherCachePurgeTask();
        // Listening before start means a finish signalled from within start is not missed.
        purgeTask.onFinishSignal.add((ObjectEventListener<TaskEvent>) e -> onPurgeFinished((TaskEvent) e));
        purgeTask.start();
    }

    @NonNull
    @Override
    public ListenableFuture startWork() {
        Logger.log("WeatherCachePurgeWorker", "startWork");
        final ListenableFuture future = CallbackToFutureAdapter.getFuture(this::startOnMainThread);
        future.addListener(() -> onFutureDone(future), WorkerDispatchers.getExecutor());
        return future;
    }
}
