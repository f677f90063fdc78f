package app.downloads;

public class FileItem {
    public FileItem(String name, String url, String path, long time, long size) {
        this.name = name;
        this.url = url;
        this.path = path;
    }
    public String path;
    public String name;
    public String url;
}
