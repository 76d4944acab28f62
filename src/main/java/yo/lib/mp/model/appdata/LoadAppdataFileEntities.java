/*
 * Task, run in the platform task scope, that reads every row of the appdata files table from the
 * options database into a list. Read getEntities after the run; each further run appends the rows
 * again.
 */
package yo.lib.mp.model.appdata;

import java.util.ArrayList;
import java.util.List;

import core.Platform;

import rs.lib.mp.task.ScopedTask;

import yo.lib.mp.model.database.MpOptionsDatabaseAccess;

import app.storage.AppdataFile;

public final class LoadAppdataFileEntities extends ScopedTask {
    private final List<AppdataFile> entities = new ArrayList();

    public LoadAppdataFileEntities() {
        super(Platform.getTaskScope());
    }

    @Override
    public void doRun() {
        // Each row is mapped through the AppdataFile constructor before being copied into the
        // list.
        for (AppdataFile entity : (List<AppdataFile>) MpOptionsDatabaseAccess.INSTANCE.getDb().getAppdataFilesQueries().selectAllAppdataFiles(AppdataFile::new).executeAsList()) {
            this.entities.add(entity);
        }
    }

    public final List<AppdataFile> getEntities() {
        return this.entities;
    }
}
