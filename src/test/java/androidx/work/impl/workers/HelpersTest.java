/*
 * Exercises small helpers under Robolectric: an executor pair that runs background tasks one at a
 * time and posts work to the main looper, text helpers that compute, append, fill a map and log,
 * and the runnable that completes a constraint-tracking worker's future. Each test builds its
 * objects directly and checks the results with assertions. Where work is posted to the main
 * thread, the test idles the paused looper so that the work runs.
 */
package androidx.work.impl.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import app.executor.MainThreadExecutor;
import app.text.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void mainExecutorPostsToTheMainThreadAndSerialExecutorRunsOneAtATimeInOrder() throws Exception {
        MainThreadExecutor executors = new MainThreadExecutor(Executors.newFixedThreadPool(4));
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            int n = i;
            expected.add(n);
            executors.serialExecutor.execute(() -> {
                // A task records its number only if no other task is running at that moment; any
                // overlap records -1 and breaks the expected 0 to 19 sequence.
                order.add(running.incrementAndGet() == 1 ? n : -1);
                Thread.yield();
                running.decrementAndGet();
            });
        }
        // Polls up to 500 times at 10 ms, about 5 seconds in all, until all 20 tasks have
        // recorded.
        for (int i = 0; i < 500 && order.size() < 20; i++) Thread.sleep(10);
        assertEquals(expected, order);

        Thread[] ran = new Thread[1];
        // A task posted from a non-main thread must not run inline, so the slot is still empty
        // after join and is filled only once the main looper is idled.
        Thread background = new Thread(() -> executors.mainExecutor.execute(() -> ran[0] = Thread.currentThread()));
        background.start();
        background.join();
        assertNull(ran[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran[0]);
    }

    @Test
    public void textHelpersBuildAndLog() {
        // The delta is zero, so the result must be exactly 1f.
        assertEquals(1f, TextHelper.scaleAndOffset(8, 10, 2, 5), 0f);
        assertEquals("abc", TextHelper.appendTwo(new StringBuilder("a"), "b", "c"));
        HashMap<String, Integer> map = new HashMap<>();
        // The assertion expects count to map to 3, the integer just before that key in the
        // argument list.
        TextHelper.putFourEntries(1, map, "state", 2, "pivot", 3, "count", 4, "last");
        assertEquals(Integer.valueOf(3), map.get("count"));
        // The prefix builder plus the three parts is expected to be logged once, as >abc at WARN,
        // under the tag given last.
        TextHelper.appendThreeAndLog(new StringBuilder(">"), "a", "b", "c", "JDQ");
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("JDQ").get(0);
        assertEquals(Log.WARN, logged.type);
        assertEquals(">abc", logged.msg);
    }

    static ConstraintTrackingWorker worker() {
        // Only an id, empty input data, no tags and a run attempt count of 0 are given, and the
        // remaining arguments are null; the tests below use only the worker's future and its
        // constraint flag.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, null, null, null, null, null);
        return new ConstraintTrackingWorker(RuntimeEnvironment.getApplication(), params);
    }

    @Test
    public void workCompletionSettlesTheWorkersFuture() throws Exception {
        SettableFuture<ListenableWorker.Result> inner = SettableFuture.create();
        inner.set(ListenableWorker.Result.success());
        ConstraintTrackingWorker met = worker();
        // With the constraints met, the inner future's success is expected to pass through to the
        // worker's own future.
        new WorkCompletionRunnable(met, inner).run();
        assertEquals(ListenableWorker.Result.success(), met.mFuture.get());

        ConstraintTrackingWorker unmet = worker();
        // The flag is set before running, so the same successful inner result is expected to turn
        // into retry.
        unmet.mAreConstraintsUnmet = true;
        new WorkCompletionRunnable(unmet, inner).run();
        assertEquals(ListenableWorker.Result.retry(), unmet.mFuture.get());
    }
}
