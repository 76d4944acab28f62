/*
 * Base for file tasks whose result is a byte array, null until setBytes is called; each instance
 * is scoped to the Platform.i() object when built.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.ScopedTask;
import core.Platform;

public abstract class ByteFileTask extends ScopedTask {
    private byte[] bytes;

    public ByteFileTask() {
        super(Platform.i());
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
