/*
 * Offers two executors: one that posts tasks to the main thread's message queue, and a serial
 * executor that wraps the executor passed to the constructor.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements TaskExecutor {

    /**
     * Bound to the main looper, so posted tasks run on the main thread whichever thread builds
     * this object.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Runs every submitted task on the main thread
    public final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    public final SerialExecutor serialExecutor;

    public MainThreadExecutor(Executor executor) {
        serialExecutor = new SerialExecutor(executor);
    }
}
