/*
 * Holds a notification row's id, title and description as LoadNotificationsTask reads them.
 */
package app.downloads;

public class Notification2 {
    public Notification2(long id, String title, String description, long time) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public long id;
    public String title;
    public String description;
}
