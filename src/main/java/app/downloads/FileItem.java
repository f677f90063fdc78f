/*
 * Holds an item's name and its audio and video URLs, set by the constructor.
 */
package app.downloads;

public class FileItem {
    public FileItem(String name, String audioUrl, String videoUrl, long audioSize, long videoSize) {
        this.name = name;
        this.audioUrl = audioUrl;
        this.videoUrl = videoUrl;
    }
    public String videoUrl;
    public String name;
    public String audioUrl;
}
