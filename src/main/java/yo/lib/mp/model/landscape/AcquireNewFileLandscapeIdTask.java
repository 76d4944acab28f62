/*
 * Creates a fresh directory for an authored landscape under the storage path of type 6 and sets
 * its file URI as the id.
 */
package yo.lib.mp.model.landscape;

import core.Platform;

import rs.lib.mp.file.LocalFile;

import yo.lib.mp.model.Disk;

public final class AcquireNewFileLandscapeIdTask extends AcquireNewLandscapeIdTask {
    @Override
    public void doRun() {
        String path = Disk.getStorageDirPath(6);
        setLandscapeName("p" + Platform.createUniqueId());
        String landscapeId = path + "/" + getLandscapeName();
        String filePath = "file://" + landscapeId;
        boolean created = new LocalFile(landscapeId).mkdirs();
        setId(created ? filePath : null);
    }
}
