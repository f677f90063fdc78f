/*
 * Downloads a cache-entry file over HTTP, reads its 25-byte header, skips to the payload and
 * decodes exactly dataLength payload bytes into a Bitmap. The outcome goes to the shared
 * ImageLoader, which caches a successful bitmap and hands the fetcher to the main thread.
 * Instances are reused: url is set before run, and the running flag stops two threads from
 * fetching with the same instance at once.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapFetcher implements Runnable {
    public Bitmap bitmap;
    public URL url;
    /**
     * Read when this class is initialized, so every fetcher shares the single loader instance.
     */
    public static ImageLoader loader = ImageLoader.instance;
    public boolean running;

    public BitmapFetcher() {
        url = null;
        bitmap = null;
        running = false;
    }

    @Override
    public void run() {
        if (null == url)
            return;

        // The check and the set happen under one lock, so a second concurrent run returns without
        // posting any result.
        synchronized (this) {
            if (running)
                return;
            running = true;
        }

        boolean failed = false;
        bitmap = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Identity encoding keeps the body uncompressed, so offsets taken from the header
            // match positions in the stream.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.connect();
            inputStream = connection.getInputStream();
            byte[] header = new byte[25];
            // A single read that returns fewer than 25 bytes counts as failure; it is not retried.
            if (header.length == inputStream.read(header)) {
                CacheEntryHeader cache = CacheEntryHeader.parse(header, 0);
                if (cache.header.isValid() && cache.dataLength > 0 && (cache.totalLength - cache.dataOffset) > 0) {
                    // dataOffset counts from the start of the file and 25 bytes are already
                    // consumed; e.g. dataOffset 64 leaves 39 bytes to skip.
                    long skip = cache.dataOffset - 25;
                    while (skip > 0) {
                        long skipped = inputStream.skip(skip);
                        // skip may return 0 before the end of the stream, so one byte is read to
                        // tell a stall from a real end of file.
                        if (skipped <= 0) {
                            if (inputStream.read() < 0) {
                                throw new EOFException();
                            }
                            skipped = 1;
                        }
                        skip -= skipped;
                    }
                    int length = cache.dataLength;
                    byte[] chunk = new byte[8192];
                    // The initial capacity is capped at 8192 so a large header value does not
                    // preallocate a large array.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
                    int off = 0;
                    while (off < length) {
                        // Each read is bounded so the loop never consumes past the payload; e.g.
                        // length 20000 reads at most 8192, 8192, then 3616 bytes.
                        int n = inputStream.read(chunk, 0, Math.min(chunk.length, length - off));
                        if (n < 0) {
                            throw new EOFException();
                        }
                        out.write(chunk, 0, n);
                        off += n;
                    }
                    byte[] buffer = out.toByteArray();
                    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    if (null == bitmap) {
                        failed = true;
                    }
                } else {
                    failed = true;
                }
            } else {
                failed = true;
            }
        } catch (Throwable e) {
            failed = true;
            e.printStackTrace();
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
            if (null != connection) {
                connection.disconnect();
            }
        }
        if (!failed) {
            loader.postResult(ImageLoader.MSG_SUCCESS, this);
        } else {
            loader.postResult(ImageLoader.MSG_FAIL, this);
        }
        // Cleared only after the result is posted, so the instance can be run again later.
        running = false;
    }
}
