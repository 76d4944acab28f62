/*
 * Base for file tasks that produce text, scoped to the Platform.i() object when built. The text is
 * null until setText is called. The noFileOk flag is false by default and is only stored here,
 * since nothing in this class acts on it.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.ScopedTask;
import core.Platform;

public abstract class TextFileTask extends ScopedTask {
    private String text;
    private boolean noFileOk;

    public TextFileTask() {
        super(Platform.i());
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isNoFileOk() {
        return this.noFileOk;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setNoFileOk(boolean noFileOk) {
        this.noFileOk = noFileOk;
    }
}
