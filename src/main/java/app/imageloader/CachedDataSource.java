package app.imageloader;

import android.net.Uri;

import d.c.a.b.g1.f;
import d.c.a.b.g1.g;
import d.c.a.b.g1.i;
import d.c.a.b.g1.p;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CachedDataSource implements g {
    private static final int EVENT_OPEN_CALLED = 1;
    private static final int EVENT_TRANSFER_INITIALIZING = 2;
    private static final int EVENT_BYTES_TRANSFERRED = 3;
    private static final int EVENT_TRANSFER_ENDED = 4;

    public XorDecoder decoder;
    public List<p> listeners;
    public i dataSpec;
    public CacheEntryHeader header;
    public boolean opened;
    public BufferedInputStream stream;
    public long decodePosition;
    public long bytesRemaining;

    @Override
    public long a(i argument) throws IOException {
        dataSpec = argument;
        notifyListeners(EVENT_OPEN_CALLED, -1);

        if (null == header) {
            BufferedInputStream bis = openFile();
            if (null != bis) {
                try {
                    byte[] buffer = new byte[25];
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
        long skip = header.totalLength + dataSpec.d_4;
        try {
            stream = openFile();
            if (stream.skip(skip) < skip)
                throw new EOFException();

            decodePosition = dataSpec.d_4;
            long length = dataSpec.e;
            if (length != -1L) {
                bytesRemaining = length;
            } else {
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

        return bytesRemaining;
    }

    public CachedDataSource(XorDecoder decoder) {
        this.decoder = decoder;
        listeners = new ArrayList<>();
    }

    @Override
    public void b(p listener) {
        listeners.add(listener);
    }

    @Override
    public Uri c() {
        return dataSpec.a_4;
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
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).a(this, dataSpec, false);
        }
    }

    @Override
    public Map d() {
        return f.a(this);
    }

    @Override
    public int e(byte[] bytes, int off, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }

        int read = 0;
        try {
            int readLen = bytesRemaining == -1? length: (int) Math.min(bytesRemaining, length);
            read = stream.read(bytes, off, readLen);
        } catch (IOException ex) {
            throw new IOException(ex);
        }

        decoder.decode(bytes, off, read, decodePosition);
        long bytesRemaining = this.bytesRemaining;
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
            listeners.get(i).d(this, dataSpec, false, read);
        }
        decodePosition += read;
        return read;
    }

    public final BufferedInputStream openFile() {
        try {
            File file = new File(dataSpec.a_4.getPath());
            return new BufferedInputStream(new FileInputStream(file));
        } catch (Exception ex) {
        }
        return null;
    }

    public final void notifyListeners(int event, int arg1) {
        for (int i = 0; i < listeners.size(); ++i) {
            p item = listeners.get(i);
            switch (event) {
                case EVENT_BYTES_TRANSFERRED:
                    item.d(this, dataSpec, false, arg1);
                    break;
                case EVENT_OPEN_CALLED:
                    item.g(this, dataSpec, false);
                    break;
                case EVENT_TRANSFER_INITIALIZING:
                    item.e(this, dataSpec, false);
                    break;
                case EVENT_TRANSFER_ENDED:
                    item.a(this, dataSpec, false);
                    break;
                default:
                    break;
            }
        }
    }
}
