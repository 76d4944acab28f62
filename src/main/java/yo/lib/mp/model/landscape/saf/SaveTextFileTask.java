/*
 * Scoped task bound to the platform task scope that defines nothing beyond its constructor.
 */
package yo.lib.mp.model.landscape.saf;

import core.Platform;

import rs.lib.mp.task.ScopedTask;

public final class SaveTextFileTask extends ScopedTask {
    public SaveTextFileTask() {
        super(Platform.getTaskScope());
    }
}
