/*
 * Process-wide loader that runs BitmapFetcher tasks on a thread pool and keeps a byte-sized LRU
 * cache of decoded bitmaps. A fetcher calls postResult from its worker thread; success stores the
 * bitmap by URL, then a message goes to a main-looper Handler. The handler runs the callbacks
 * registered for that URL and always returns the fetcher to freeTasks for reuse.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    /**
     * Core and maximum sizes are equal, so the pool holds one thread per processor and extra tasks
     * wait in the unbounded queue.
     */
    public static final int maxPoolSize = Runtime.getRuntime().availableProcessors();
    public static final int corePoolSize = maxPoolSize;
    public static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Created at class initialization; BitmapFetcher reads this field during its own static
     * initialization.
     */
    public static ImageLoader instance = new ImageLoader();

    public static final int MSG_SUCCESS = 0;
    public static final int MSG_FAIL = -1;

    public final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    public final Queue<BitmapFetcher> freeTasks = new LinkedBlockingQueue<BitmapFetcher>();
    /**
     * The 2-second keep-alive only affects threads above the core count, and there are none here.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 2, keepAliveUnit, this.taskQueue);
    public final HashMap<URL, List<BitmapCallback>> callbacks = new HashMap<URL, List<BitmapCallback>>();
    /**
     * Sizes are bitmap byte counts against a limit of 4,194,304; e.g. a 512x512 ARGB_8888 bitmap
     * uses 1,048,576 bytes, so four fill the cache.
     */
    public final LruCache<URL, Bitmap> memoryCache = new LruCache<URL, Bitmap>(1024 * 1024 * 4) {
        @Override
        public int sizeOf(URL key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static abstract class BitmapCallback {
        public abstract void onBitmapLoaded(Bitmap bitmap);
    }

    public void postResult(int what, BitmapFetcher fetcher) {
        if (MSG_SUCCESS == what) {
            // Runs on the fetcher's worker thread; android.util.LruCache synchronizes its own
            // methods.
            memoryCache.put(fetcher.url, fetcher.bitmap);
        }
        handler.obtainMessage(what, fetcher).sendToTarget();
    }

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BitmapFetcher fetcher = (BitmapFetcher) msg.obj;
            // The lookup uses the fetcher's url, which is still set here because recycling clears
            // it only afterwards.
            List<BitmapCallback> callbacks = ImageLoader.this.callbacks.get(fetcher.url);
            if ((null != callbacks) && (callbacks.size() > 0)) {
                switch (msg.what) {
                    case MSG_SUCCESS:
                        for (BitmapCallback callback : callbacks) {
                            callback.onBitmapLoaded(fetcher.bitmap);
                        }
                        break;
                    case MSG_FAIL:
                        for (BitmapCallback callback : callbacks) {
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }

            // Recycled after every message, whatever the outcome or whether any callback was
            // registered.
            ImageLoader.this.recycleFetcher(fetcher);
        }
    };

    public void recycleFetcher(BitmapFetcher fetcher) {
        fetcher.bitmap = null;
        fetcher.url = null;
        freeTasks.offer(fetcher);
    }
}
