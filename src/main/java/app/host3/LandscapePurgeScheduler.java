/*
 * Deletes cached server landscape directories that no known place still uses, at most once per
 * purge interval. onPurgeTime checks the stored next-purge time, moves it ahead and hands the
 * composite task from buildPurgeTask to FilePurgeManager. The composite may include app-data
 * purging and a task from createUnusedLandscapesTask. That method collects the landscape short ids
 * to keep, lists the cache subdirectories outside that set through isUnusedLandscapeDir, and
 * returns a task that deletes them recursively.
 */
package app.host3;

import app.services.CrashlyticsFacade;

import files.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.log.Logger;

import rs.lib.mp.file.FilePurgeManager;
import rs.lib.mp.task.Task3;
import rs.lib.mp.task.ScopedTask;
import rs.lib.mp.task.Task2;

import core.Platform;

import time.TimeUtils;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCache;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;

public class LandscapePurgeScheduler {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), added to the current time to set the next
     * allowed purge.
     */
    private static long purgeIntervalMs = 86400000;

    private Task2 buildPurgeTask() {
        Task3 compositeTask = new Task3();
        // App-data purging joins the composite only when the remote flag purge_appdata is true, so
        // the composite can end up with no tasks at all.
        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            compositeTask.add(new PurgeAppdataFilesTask());
        }
        // A null result means the cache directory is missing or its listing failed, and then only
        // the optional app-data task runs.
        Task2 createUnusedLandscapesTask = createUnusedLandscapesTask(LocationInfoCache.cloneCollectedIds());
        if (createUnusedLandscapesTask != null) {
            compositeTask.add(createUnusedLandscapesTask);
        }
        return compositeTask;
    }

    /**
     * Returns null when the landscape cache directory does not exist or cannot be listed.
     * Otherwise it returns a task whose list of targets is fixed now, when the task is built.
     */
    private Task2 createUnusedLandscapesTask(Set set) {
        File file = new File(LandscapeServer.getCachePath());
        if (!file.exists()) {
            return null;
        }
        HashSet hashSet = new HashSet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            LocationInfo locationInfo = LocationInfoCache.get(str);
            ServerLocationInfo serverInfo = locationInfo.getServerInfo();
            // A district whose parent city info is absent is reported as a non-fatal exception and
            // skipped. Its own landscape is then not put in the keep set, so its directory can be
            // purged.
            if (serverInfo.isDistrict()) {
                String normalizeId = LocationId.normalizeId(serverInfo.getCityId());
                if (LocationInfoCache.getOrNull(normalizeId) == null) {
                    CrashlyticsFacade.setString("locationId", str);
                    CrashlyticsFacade.setString("cityId", normalizeId);
                    CrashlyticsFacade.recordException(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String findLandscapeId = locationInfo.findLandscapeId();
            // Only remote ids are kept, in the short form from parseShortId, because
            // isUnusedLandscapeDir compares the set against cache directory names.
            if (findLandscapeId != null && LandscapeInfo.isRemote(findLandscapeId)) {
                hashSet.add(LandscapeServer.parseShortId(findLandscapeId));
            }
        }
        // Beyond the choices made per location, the default landscape, the geo location's
        // landscape and the random controller's current and next landscapes are also protected
        // from deletion.
        YoModel yoModel = YoModel.INSTANCE;
        String defaultLandscapeId = yoModel.getLandscapeManager().getDefaultLandscapeId();
        if (LandscapeInfo.isRemote(defaultLandscapeId)) {
            hashSet.add(LandscapeServer.parseShortId(defaultLandscapeId));
        }
        String landscapeId = Host.shared.getModel().getLocationManager().getGeoLocationInfo().getLandscapeId();
        if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
            hashSet.add(LandscapeServer.parseShortId(landscapeId));
        }
        RandomLandscapeController randomController = yoModel.getLandscapeManager().getRandomController();
        String currentId = randomController.getCurrentId();
        if (LandscapeInfo.isRemote(currentId)) {
            hashSet.add(LandscapeServer.parseShortId(currentId));
        }
        String nextId = randomController.getNextId();
        if (nextId != null && LandscapeInfo.isRemote(nextId)) {
            hashSet.add(LandscapeServer.parseShortId(nextId));
        }
        File[] listFiles = file.listFiles(new FilenameFilter() {
            public final boolean accept(File file, String str) {
                return LandscapePurgeScheduler.isUnusedLandscapeDir(hashSet, file, str);
            }
        });
        // File.listFiles returns null on an I/O error or when the path is not a directory; no task
        // is built in that case.
        if (listFiles == null) {
            return null;
        }
        if (listFiles.length > 0) {
            Logger.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + listFiles.length);
        }
        // The task deletes exactly the directories listed above, even if one comes back into use
        // between building and running.
        return new ScopedTask(Platform.scope()) {
            @Override
            public void doRun() {
                for (File file : listFiles) {
                    Logger.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + file.getAbsolutePath());
                    FileUtils.deleteRecursively(file);
                }
            }
        };
    }

    /**
     * Accepts only subdirectories whose names are absent from the keep set; plain files in the
     * cache directory are never selected.
     */
    private static boolean isUnusedLandscapeDir(Set set, File file, String str) {
        if (!new File(file, str).isDirectory()) {
            return false;
        }
        if (set.contains(str)) {
            return false;
        }
        LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(str));
        return true;
    }

    /**
     * Acts when the stored time is unset or already past. For example, a purge at now = 1,000 ms
     * stores 86,401,000, so calls up to that instant do nothing. The next time is stored before
     * the task is built, so even a failure while building waits a full interval.
     */
    public void onPurgeTime() {
        Logger.log("onPurgeTime()");
        long nextFilesPurgeGmt = GeneralSettings.getNextFilesPurgeGmt();
        long now = TimeUtils.now();
        if (TimeUtils.isUnset(nextFilesPurgeGmt) || now > nextFilesPurgeGmt) {
            GeneralSettings.setNextFilesPurgeGmt(now + purgeIntervalMs);
            Task2 buildPurgeTask = buildPurgeTask();
            FilePurgeManager.INSTANCE.schedulePurge(buildPurgeTask);
        }
    }
}
