/*
 * Holds one downloads row, converting the stored time and working out progress from the file on
 * disk.
 */
package app.downloads;

import java.io.File;
import java.util.Date;

public class DownloadRecord {
    public int id;
    public String url;
    public File file;
    public Date time;
    public long size;
    public float progress;
    public int status;
    public DownloadRecord(int id, String url, String file, long time, long size, int status) {
        this.id = id;
        this.url = url;
        this.file = new File(file);
        // The column holds seconds; Date wants milliseconds, so 1,000 seconds becomes 1,000,000
        // ms.
        this.time = new Date(time * 1000);
        this.size = size;
        // Float division: 512 bytes on disk with size 2048 gives 0.25; with size 0, which new rows
        // store, it gives NaN or Infinity instead of throwing.
        this.progress = ((float)(this.file.exists() ? this.file.length() : 0)) / size;
        this.status = status;

    }
}
