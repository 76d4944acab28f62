/*
 * Background job that decides whether showcase landscapes or groups are waiting for a "new"
 * notification. startWork wraps the run in a future. After Host loads the model, the completer is
 * stored and a read of the showcase database starts; when that read signals completion, the
 * listener detaches itself and finishWork scans the groups. A positive scan marks a notification
 * pending in GeneralSettings, and every scan logs an analytics event and moves the next check time
 * forward. The completer field is shared between the start and finish paths, so it must be set
 * before loadShowcase runs.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.host3.Host;

import app.services.AnalyticsFacade;

import startup.AppInit;

import build.BuildFlags;

import time.TimeUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import app.log.Logger;

import core.Platform;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.task.Task2;
import rs.lib.mp.event.ObjectEventListener;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.showcase.GroupModel;
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository;
import yo.lib.mp.model.landscape.showcase.LocalGroupModel;
import yo.lib.mp.model.landscape.showcase.ShowcaseModel;
import yo.lib.mp.model.options.GeneralSettings;

public class CheckNewLandscapesWorker extends ListenableWorker {
    /**
     * Set in setCompleter and resolved by finishWork with either failure or success.
     */
    private CallbackToFutureAdapter.Completer completer;
    /**
     * Kept as a field so onShowcaseRead can remove this same instance from onReadShowcaseFinished.
     */
    private final ObjectEventListener<Task2> showcaseReadListener = e -> onShowcaseRead((Task2) e);

    public CheckNewLandscapesWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams
    ) {
        super(context, workerParams);
    }

    /**
     * Runs once the showcase database has been read; if the showcase model is still not loaded,
     * the work completes with a failure result.
     */
    private void finishWork() {
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        if (!showcaseRepo.getShowcaseModel().isLoaded()) {
            this.completer.set(ListenableWorker.Result.failure());
            return;
        }
        checkForNewLandscapes();
        // Success is reported only after the check has written its settings and sent its
        // analytics.
        this.completer.set(ListenableWorker.Result.success());
        Logger.log("CheckNewLandscapesWorker", "finished");
    }

    public static void enqueue(Context context) {
        Logger.log("CheckNewLandscapesWorker", "enqueue");
        WorkManager workManager = WorkManager.getInstance(context);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // The request is built in every case but queued only when workEnabled is set; KEEP leaves
        // an already queued or running "show_whats_new" job in place and drops this one.
        if (BuildFlags.workEnabled) {
            workManager.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, workRequest).enqueue();
        }
    }

    private void onShowcaseRead(Task2 task) {
        YoModel.INSTANCE.getShowcaseRepo().onReadShowcaseFinished.remove(showcaseReadListener);
        finishWork();
    }

    private void setCompleter(CallbackToFutureAdapter.Completer completer) {
        this.completer = completer;
        loadShowcase();
    }

    @NonNull
    private Object startOnMainThread(CallbackToFutureAdapter.Completer completer) {
        // loadModel holds everything back until the model is ready; the returned worker serves
        // only as the future's debug tag.
        Host.shared.loadModel(() -> setCompleter(completer));
        return this;
    }

    private void onFutureDone(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel(future);
        }
    }

    private void onWorkerCancel(ListenableFuture future) {
        Logger.log("CheckNewLandscapesWorker", "onWorkerCancel");
    }

    private void checkForNewLandscapes() {
        Platform.getInstance().checkThread();
        long t = System.currentTimeMillis();
        boolean hasNew = false;
        ShowcaseModel showcaseModel = YoModel.INSTANCE.getShowcaseRepo().getShowcaseModel();
        // The scan stops at the first hit. A group flagged new but not yet notified ends it at
        // once; otherwise each of the group's server landscapes is looked up.
        for (int i = 0; i < showcaseModel.getGroups().size(); i++) {
            GroupModel groupModel = showcaseModel.getGroups().get(i);
            LocalGroupModel localGroupModel = groupModel.getLocalModel();
            if (localGroupModel.isNew) {
                if (!localGroupModel.isNotified) {
                    hasNew = true;
                    break;
                }
            }
            // Group 13 is still counted through its own new flag above; only its landscape list is
            // bypassed.
            if ("13".equals("" + groupModel.getGroupId())) {
                // landscapes of group 13 are not checked
                continue;
            }
            for (int j = 0; j < groupModel.serverModel.landscapes.size(); j++) {
                // Server ids are turned into local landscape ids, and ids that are absent from
                // LandscapeInfoCollection, not new, or already notified are skipped.
                String landscapeId = LandscapeServer.resolvePhotoLandscapeId(Integer.toString(groupModel.serverModel.landscapes.get(j).id));
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId);
                if (landscapeInfo == null) continue;
                if (!landscapeInfo.isNew()) continue;
                if (landscapeInfo.isNotified()) continue;
                hasNew = true;
                break;
            }
            if (hasNew) break;
        }
        Logger.logFormat("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - t);
        Map<String, String> map = new HashMap<>();
        map.put("have_new", Boolean.toString(hasNew));
        AnalyticsFacade.logEvent("new_landscapes_check", map);
        if (hasNew) {
            GeneralSettings.setNewLandscapesNotificationPending(true);
            AnalyticsFacade.logEvent("new_landscapes_notif_pending", null);
        }
        // This runs whether or not anything was found, so the next check falls due one
        // NEW_LANDSCAPES_CHECK_INTERVAL_MS from now.
        GeneralSettings.setNewLandscapesCheckGmt(TimeUtils.getCurrentGmt() + GeneralSettings.NEW_LANDSCAPES_CHECK_INTERVAL_MS);
    }

    public void loadShowcase() {
        AppInit.ensureInitialized();
        LandscapeShowcaseRepository showcaseRepo = YoModel.INSTANCE.getShowcaseRepo();
        showcaseRepo.readShowcaseDatabase();
        // Completion of the read arrives through onReadShowcaseFinished, which leads to
        // onShowcaseRead and then finishWork.
        showcaseRepo.onReadShowcaseFinished.add(showcaseReadListener);
    }

    @Override
    public ListenableFuture startWork() {
        Logger.log("CheckNewLandscapesWorker", "startWork");
        final ListenableFuture future = CallbackToFutureAdapter.getFuture(this::startOnMainThread);
        // A cancelled future only logs through onWorkerCancel.
        future.addListener(() -> onFutureDone(future), WorkerDispatchers.getExecutor());
        return future;
    }
}
