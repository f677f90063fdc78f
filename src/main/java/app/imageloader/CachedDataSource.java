/*
 * Serves an ExoPlayer DataSource from a local cache-entry file and XOR-decodes the payload as it
 * is read. The first open reads and keeps the 25-byte header. Each open then reopens the file,
 * skips to dataOffset plus the requested position and sets how many bytes may be read. Each read
 * decodes its bytes with the decoder at their payload position, updates the counters and notifies
 * listeners. close releases the stream and signals the end of the transfer, and open must run
 * before read or getUri.
 */
package app.imageloader;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CachedDataSource implements DataSource {
    private static final int EVENT_OPEN_CALLED = 1;
    private static final int EVENT_TRANSFER_INITIALIZING = 2;
    private static final int EVENT_BYTES_TRANSFERRED = 3;
    private static final int EVENT_TRANSFER_ENDED = 4;

    public XorDecoder decoder;
    public List<TransferListener> listeners;
    public DataSpec dataSpec;
    /**
     * Kept across open calls, so only the first open reads and parses the file's header.
     */
    public CacheEntryHeader header;
    public boolean opened;
    public BufferedInputStream stream;
    /**
     * Payload-relative offset of the next byte to be read, which keeps the XOR key aligned across
     * reads and reopens.
     */
    public long decodePosition;
    /**
     * A value of -1 means the length is unknown and reads stop only at the end of the file.
     */
    public long bytesRemaining;

    @Override
    public long open(DataSpec argument) throws IOException {
        dataSpec = argument;
        // Listeners see the initializing event before any file access.
        notifyListeners(EVENT_OPEN_CALLED, -1);

        if (null == header) {
            BufferedInputStream bis = openFile();
            if (null != bis) {
                try {
                    byte[] buffer = new byte[25];
                    // Only a full 25-byte read is parsed; a null parse result, meaning magic or
                    // version did not match, is reported as an incompatible file.
                    if (buffer.length == bis.read(buffer)) {
                        header = CacheEntryHeader.parse(buffer, 0);
                        if (null == header) {
                            throw new IOException("Incompatible file.");
                        }
                    }
                } finally {
                    bis.close();
                }
            }
        }

        if (!header.header.isValid()) {
            throw new IOException("Incompatible file.");
        }

        // skip the file header to reach the payload at the requested position
        long skip = header.dataOffset + dataSpec.position;
        try {
            stream = openFile();
            // Any shortfall in skipping is treated as end of file; e.g. dataOffset 64 and position
            // 1000 must skip 1064 bytes.
            if (stream.skip(skip) < skip)
                throw new EOFException();

            decodePosition = dataSpec.position;
            long length = dataSpec.length;
            if (length != -1L) {
                bytesRemaining = length;
            } else {
                // available() on a BufferedInputStream is capped at Integer.MAX_VALUE, so that
                // value is taken as unknown and mapped to -1.
                bytesRemaining = stream.available();
                if (bytesRemaining == Integer.MAX_VALUE) {
                    bytesRemaining = -1;
                }
            }
        } catch (IOException ex) {
            throw new IOException(ex);
        }

        opened = true;
        notifyListeners(EVENT_TRANSFER_INITIALIZING, -1);

        // Returns the resolvable length, with -1 for unknown.
        return bytesRemaining;
    }

    public CachedDataSource(XorDecoder decoder) {
        this.decoder = decoder;
        listeners = new ArrayList<>();
    }

    @Override
    public void addTransferListener(TransferListener listener) {
        listeners.add(listener);
    }

    @Override
    public Uri getUri() {
        return dataSpec.uri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (null != stream) {
                stream.close();
            }
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            stream = null;
            if (opened) {
                opened = false;
            }
        }
        // Listeners get onTransferEnd on every close, whether or not open had succeeded.
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onTransferEnd(this, dataSpec, false);
        }
    }

    @Override
    public Map getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }

    @Override
    public int read(byte[] bytes, int off, int length) throws IOException {
        // A zero-length request returns 0 without touching the stream.
        if (length == 0) {
            return 0;
        }
        // A known length that has been fully consumed reports end of input as -1.
        if (bytesRemaining == 0) {
            return -1;
        }

        int read = 0;
        try {
            // The cast cannot overflow because the minimum is at most length; e.g. 100 remaining
            // with length 4096 asks for 100 bytes.
            int readLen = bytesRemaining == -1? length: (int) Math.min(bytesRemaining, length);
            read = stream.read(bytes, off, readLen);
        } catch (IOException ex) {
            throw new IOException(ex);
        }

        // decodePosition supplies the key phase; e.g. after 100 bytes the next read starts at key
        // index 100 modulo the key length.
        decoder.decode(bytes, off, read, decodePosition);
        long bytesRemaining = this.bytesRemaining;
        // Hitting end of file while a known length still has bytes left means the file is shorter
        // than requested, so it is reported as an error.
        if (read == -1) {
            if (bytesRemaining != -1) {
                throw new IOException(new EOFException());
            }
            return -1;
        }
        if (bytesRemaining != -1) {
            this.bytesRemaining = bytesRemaining - read;
        }
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onBytesTransferred(this, dataSpec, false, read);
        }
        decodePosition += read;
        return read;
    }

    public final BufferedInputStream openFile() throws IOException {
        try {
            // Only the URI's path is used as a local file path; the scheme is not consulted.
            File file = new File(dataSpec.uri.getPath());
            return new BufferedInputStream(new FileInputStream(file));
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Maps private event codes to listener calls: open maps to onTransferInitializing and
     * transfer-initializing maps to onTransferStart. arg1 is used only as the byte count.
     */
    public final void notifyListeners(int event, int arg1) {
        for (int i = 0; i < listeners.size(); ++i) {
            TransferListener item = listeners.get(i);
            switch (event) {
                case EVENT_BYTES_TRANSFERRED:
                    item.onBytesTransferred(this, dataSpec, false, arg1);
                    break;
                case EVENT_OPEN_CALLED:
                    item.onTransferInitializing(this, dataSpec, false);
                    break;
                case EVENT_TRANSFER_INITIALIZING:
                    item.onTransferStart(this, dataSpec, false);
                    break;
                case EVENT_TRANSFER_ENDED:
                    item.onTransferEnd(this, dataSpec, false);
                    break;
                default:
                    break;
            }
        }
    }
}
