/*
 * Static holder of three timeout values, each 10000 by default, and a counter starting at zero.
 */
package app.download;

public final class GlobalSettings {
    public static final GlobalSettings INSTANCE = new GlobalSettings();

    public static long defaultTimeout = 10000;
    public static long minTimeout = 10000;
    public static long maxTimeout = 10000;
    public static long counter = 0L;

    private GlobalSettings() {
    }
}
