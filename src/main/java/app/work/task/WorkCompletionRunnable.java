package app.work.task;

import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.future.WorkCompleter;

/**
 * Runnable that, while holding the worker's lock, takes one of two paths depending on worker.h.
 */
public class WorkCompletionRunnable implements Runnable {

    public final ConstraintTrackingWorker worker;
    public final WorkCompleter completer;

    public WorkCompletionRunnable(ConstraintTrackingWorker worker, WorkCompleter completer) {
        this.worker = worker;
        this.completer = completer;
    }

    @Override
    public void run() {
        // Reading h and acting on it happen under worker.g, so other holders of that lock cannot
        // interleave.
        synchronized (worker.g) {
            if (worker.h) {
                worker.i();
            } else {
                worker.i.l(completer);
            }
        }

    }
}
