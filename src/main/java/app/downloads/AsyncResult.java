/*
 * Runs a Task on a shared fixed-size thread pool and hands its result to listeners on the main
 * thread. execute submits the task to the static executor, and the worker thread posts the
 * returned value as message 0 to a Handler on the main Looper, which calls dispatchResult.
 * dispatchResult stores the value, then under the lock calls each queued listener and clears the
 * queue. observe queues a listener while value is null and otherwise calls it at once, so a null
 * result leaves later observers waiting.
 */
package app.downloads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AsyncResult<T> {
    public static int cpuCount = Runtime.getRuntime().availableProcessors();
    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    public static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum sizes are both cpuCount and the queue is unbounded, so surplus tasks wait
     * in the queue rather than adding threads; the one-second keep-alive has no effect unless core
     * threads are allowed to time out.
     */
    public static ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount, cpuCount, 1, keepAliveUnit, workQueue);

    public LinkedList<ResultListener<T>> listeners = new LinkedList<>();
    public Handler handler;
    public T value = null;

    public AsyncResult() {
        lock = new ReentrantLock();
        handler = new Handler(Looper.getMainLooper()) {

            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                T value = (T) msg.obj;
                // Code 0 is the only message execute sends; it carries the task's result in obj.
                switch (msg.what) {
                    case 0:
                        dispatchResult(value);
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    public void dispatchResult(T value) {
        this.value = value;
        lock.lock();
        for(ResultListener<T> l : listeners) {
            try {
                // A listener that throws is logged and skipped so the remaining listeners still
                // run.
                l.onSuccess(this.value);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing after the loop means each queued listener is called at most once per dispatch.
        listeners.clear();
        lock.unlock();
    }

    public ReentrantLock lock;

    public interface Task<T> {
        public T call();
    }

    public interface ResultListener<T> {
        public void onSuccess(T value);
    }

    public AsyncResult<T> observe(ResultListener<T> observer) {
        lock.lock();
        // A null value is read as "no result yet", so the listener waits for the next
        // dispatchResult.
        if (value == null) {
            listeners.add(observer);
        } else {
            notifyListener(observer);
        }
        lock.unlock();
        return this;
    }

    public final void notifyListener(ResultListener<T> l) {
        try {
            l.onSuccess(value);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public AsyncResult<T> execute(final Task<T> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
            T value = task.call();
            // Posting through the main-Looper handler moves delivery from the pool thread to the
            // main thread.
            handler.obtainMessage(0, value).sendToTarget();
            }
        });
        return this;
    }
}
