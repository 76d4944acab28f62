package dispatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs posted work later on the main thread.
 */
public final class TaskDispatcher {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private TaskDispatcher() {
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
