/*
 * Parses a 25-byte little-endian record: a 5-byte file header holding two shorts and one ignored
 * byte, then three ints for payload offset, payload length and total length, and 8 discarded
 * bytes. Returns null when the file header fails validation.
 */
package app.imageloader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CacheEntryHeader {
    public FileHeader header;
    public int dataOffset;
    public int dataLength;
    public int totalLength;

    public static CacheEntryHeader parse(byte[] data, int off) {
        ByteBuffer bb = ByteBuffer.wrap(data, off, 5);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        FileHeader hdr = new FileHeader();
        hdr.magic = bb.getShort();
        hdr.version = bb.getShort();
        bb.get();
        if (!hdr.isValid())
            return null;

        // data must hold at least off + 25 bytes, or this wrap throws IndexOutOfBoundsException.
        bb = ByteBuffer.wrap(data, off + 5, 20);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        CacheEntryHeader head = new CacheEntryHeader();
        head.header = hdr;
        head.dataOffset = bb.getInt();
        head.dataLength = bb.getInt();
        head.totalLength = bb.getInt();
        bb.getLong();
        return head;
    }
}
