/*
 * Stores magic and version, accepting only one fixed pair.
 */
package app.imageloader;

public class FileHeader {
    public short magic;
    public short version;

    public boolean isValid() {
        // Either mismatch alone makes the header invalid.
        return (9272 == magic) && (1 == version);
    }
}
