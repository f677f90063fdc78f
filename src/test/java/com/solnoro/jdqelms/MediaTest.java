package com.solnoro.jdqelms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import app.imageloader.BitmapFetcher;
import app.imageloader.CachedDataSource;
import app.imageloader.ImageLoader;
import app.imageloader.XorDecoder;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MediaTest extends AppHost {
    /** The 25-byte header, then the payload. */
    static byte[] entry(short magic, byte[] payload) {
        // Little-endian fields: the given short, a short 1, a zero byte, the ints 25, payload
        // length and their sum, and a zero long; 2+2+1+4+4+4+8 adds up to 25 bytes.
        return ByteBuffer.allocate(25 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putShort(magic).putShort((short) 1)
                .put((byte) 0).putInt(25).putInt(payload.length).putInt(25 + payload.length).putLong(0).put(payload).array();
    }

    @Test
    public void cachedDataSourceHandsTheDecodedPayloadFromThePosition() throws Exception {
        byte[] text = "The market opens at nine.".getBytes();
        byte[] key = {7, 42, 99};
        byte[] encoded = new byte[text.length];
        // Each byte i of the text is XORed with key[i % 3], the same repeating key the decoder is
        // given below.
        for (int i = 0; i < text.length; i++) encoded[i] = (byte) (text[i] ^ key[i % key.length]);
        File file = File.createTempFile("lesson", ".enc");
        Files.write(file.toPath(), entry((short) 9272, encoded));
        XorDecoder decoder = new XorDecoder(key.length);
        decoder.key = key;

        // Opening at 0 and at 4 must report the bytes left from that position, 25 and 25 - 4 = 21,
        // and one read must return exactly that many.
        for (int position : new int[]{0, 4}) {
            StringBuilder events = new StringBuilder();
            CachedDataSource source = new CachedDataSource(decoder);
            source.addTransferListener(new TransferListener() {
                public void onTransferInitializing(DataSource s, DataSpec spec, boolean network) { events.append("init "); }
                public void onTransferStart(DataSource s, DataSpec spec, boolean network) { events.append("start "); }
                public void onBytesTransferred(DataSource s, DataSpec spec, boolean network, int bytes) { events.append(bytes).append(' '); }
                public void onTransferEnd(DataSource s, DataSpec spec, boolean network) { events.append("end"); }
            });
            assertEquals(text.length - position, source.open(new DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position).build()));
            byte[] read = new byte[text.length - position];
            assertEquals(read.length, source.read(read, 0, read.length));
            assertEquals(new String(text).substring(position), new String(read));
            // Once the payload is used up, a read returns -1.
            assertEquals(-1, source.read(new byte[1], 0, 1));
            source.close();
            // Listeners see init and start on open, one byte count for the single read, and end on
            // close; the -1 read reports nothing.
            assertEquals("init start " + read.length + " end", events.toString());
        }

        // The same payload behind a different leading value must be rejected with this message.
        Files.write(file.toPath(), entry((short) 1234, encoded));
        try {
            new CachedDataSource(decoder).open(new DataSpec.Builder().setUri(Uri.fromFile(file)).build());
            fail("opened a file of another format");
        } catch (IOException expected) {
            assertEquals("Incompatible file.", expected.getMessage());
        }

        // Once the file is deleted, opening it fails with an IOException whose cause is a
        // FileNotFoundException.
        file.delete();
        try {
            new CachedDataSource(decoder).open(new DataSpec.Builder().setUri(Uri.fromFile(file)).build());
            fail("opened a missing file");
        } catch (IOException expected) {
            assertTrue(expected.getCause() instanceof java.io.FileNotFoundException);
        }
    }

    static List<Bitmap> fetch(String name, byte[] body) throws Exception {
        Files.write(lms().data.resolve("files/" + name), body);
        URL url = new URL("http://lms.sunrise.example/files/" + name);
        List<Bitmap> loaded = new ArrayList<>();
        ImageLoader.instance.callbacks.put(url, Collections.singletonList(new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                loaded.add(bitmap);
            }
        }));
        BitmapFetcher fetcher = new BitmapFetcher();
        fetcher.url = url;
        fetcher.run();
        // run does the work on this thread but posts the delivery, so nothing arrives before the
        // looper is idled.
        assertEquals(0, loaded.size());
        shadowOf(Looper.getMainLooper()).idle();
        // The memory cache holds the delivered bitmap, or nothing when no bitmap was delivered.
        assertEquals(loaded.isEmpty() ? null : loaded.get(0), ImageLoader.instance.memoryCache.get(url));
        // Afterwards the fetcher has cleared its URL and is back in the free pool for reuse.
        assertTrue(fetcher.url == null && ImageLoader.instance.freeTasks.contains(fetcher));
        return loaded;
    }

    @Test
    public void fetchedImageIsCachedAndHandedToItsCallbacksOnTheMainThread() throws Exception {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/logo.png").toPath());
        // The app logo behind the accepted header decodes to a bitmap 48 pixels wide; behind
        // another leading value, no callback fires.
        assertEquals(48, fetch("cover.img", entry((short) 9272, png)).get(0).getWidth());
        assertEquals(0, fetch("bad-header.img", entry((short) 1234, png)).size());
    }
}
