/*
 * Callbacks for start, finish and progress, where progress reports the amount read against a
 * total.
 */
package app.download;

public interface ProgressListener {
    void onStart();

    void onFinish();

    void onProgress(long read, long total);
}
