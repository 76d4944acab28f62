/*
 * Obtains a new landscape id, preferring a folder in the storage-access-framework landscape
 * storage. doStart checks whether that storage is available. If it is not, doStart forgets the
 * stored folder, dispatches a major storage change and installs a file-based child task. doRun
 * then either delegates to that child and copies its name and id, or creates a directory named p
 * plus a unique id inside the MY storage folder. In that second case the directory's URI string
 * becomes the id.
 */
package yo.lib.mp.model.landscape.saf;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import core.Log;
import core.Platform;

import storage.ZipFileResolver;

import yo.lib.mp.model.YoStorageExtensionsKt;
import yo.lib.mp.model.landscape.AcquireNewFileLandscapeIdTask;
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask;
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier;
import yo.lib.mp.model.storage.YoStorage;

public final class AcquireNewSafLandscapeIdTask extends AcquireNewLandscapeIdTask {
    private AcquireNewFileLandscapeIdTask childTask;

    @Override
    public void doRun() {
        // Only doStart sets the child, so the fallback takes effect only when doStart runs first;
        // delegation calls the child's doRun directly rather than starting it.
        AcquireNewFileLandscapeIdTask fileTask = this.childTask;
        if (fileTask != null) {
            fileTask.doRun();
            setLandscapeName(fileTask.getLandscapeName());
            setId(fileTask.getId());
            return;
        }
        Log.infoWithTag("MelvaDex.LandscapeStorage", "acquiring landscape id ...");
        DocumentFile dir = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE).findOrCreateDir(LandscapeStorage.StorageDirType.MY);
        // Without a MY directory, the id stays unset and no name is generated.
        if (dir == null) {
            return;
        }
        setLandscapeName("p" + Platform.createUniqueId());
        ZipFileResolver instance = ZipFileResolver.INSTANCE;
        String landscapeName = getLandscapeName();
        if (landscapeName == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        DocumentFile file = instance.createDir(dir, landscapeName);
        Uri uri;
        String landscapeId;
        // A null anywhere along the created directory, its URI or the URI string leaves the id
        // null.
        if (file != null && (uri = file.getUri()) != null && (landscapeId = uri.toString()) != null) {
            Log.infoWithTag("MelvaDex.LandscapeStorage", "new landscape id " + landscapeId);
        } else {
            landscapeId = null;
        }
        setId(landscapeId);
    }

    @Override
    protected void doStart() {
        LandscapeStorage landscapeStorage = YoStorageExtensionsKt.getLandscapeStorage(YoStorage.INSTANCE);
        if (!landscapeStorage.isStorageDirAvailable()) {
            Log.infoWithTag("MelvaDex.LandscapeStorage", "SAF storage NOT available");
            landscapeStorage.forgetCurrentStorageFolder();
            LandscapeStorageNotifier.INSTANCE.dispatchMajorChange();
            this.childTask = new AcquireNewFileLandscapeIdTask();
        }
        super.doStart();
    }
}
