package androidx.work.impl.workers;

import androidx.work.ListenableWorker;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Runnable that, while holding the worker's lock, takes one of two paths depending on worker.mAreConstraintsUnmet.
 */
public class WorkCompletionRunnable implements Runnable {

    public final ConstraintTrackingWorker worker;
    public final ListenableFuture<ListenableWorker.Result> completer;

    public WorkCompletionRunnable(ConstraintTrackingWorker worker, ListenableFuture<ListenableWorker.Result> completer) {
        this.worker = worker;
        this.completer = completer;
    }

    @Override
    public void run() {
        // Reading mAreConstraintsUnmet and acting on it happen under worker.mLock, so other holders of that lock cannot
        // interleave.
        synchronized (worker.mLock) {
            if (worker.mAreConstraintsUnmet) {
                worker.setFutureRetry();
            } else {
                worker.mFuture.setFuture(completer);
            }
        }

    }
}
