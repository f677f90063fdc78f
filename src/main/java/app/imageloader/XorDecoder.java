/*
 * XORs a byte range in place with a repeating key phased by payload offset; without a key, returns
 * false and leaves bytes untouched.
 */
package app.imageloader;

public class XorDecoder {
    public byte[] key;

    public XorDecoder(int len) {
    }

    public boolean decode(byte[] bytes, int i, int length, long offset) {
        if (null == key) {
            return false;
        }
        for (int n = i; n < (i + length); ++n) {
            bytes[n] = (byte) (bytes[n] ^ key[(int) ((n + offset - i) % key.length)]);
        }
        return true;
    }
}
