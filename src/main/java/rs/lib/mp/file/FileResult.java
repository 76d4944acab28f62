/*
 * Holds text content and an RsError in final fields fixed at construction; the constructor checks
 * neither, so either may be null.
 */
package rs.lib.mp.file;

import rs.lib.mp.RsError;

public final class FileResult {
    private final String content;
    private final RsError error;

    public FileResult(String content, RsError error) {
        this.content = content;
        this.error = error;
    }

    public final RsError getError() {
        return this.error;
    }

    public final String getContent() {
        return this.content;
    }
}
