/*
 * Loads undismissed notifications from the last 14 days, newest first, into an array. The cursor's
 * count sets the array size, so an empty result gives a zero-length array.
 */
package app.downloads;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LoadNotificationsTask implements AsyncResult.Task<Notification2[]> {
    public final DownloadStore store;
    public LoadNotificationsTask(DownloadStore store) {
        this.store = store;
    }

    @Override
    public Notification2[] call() {
        SQLiteDatabase db = store.helper.getWritableDatabase();

        // Cutoff in seconds: 86400 × 14 = 1,209,600 seconds, so at now = 1,300,000 the cutoff is
        // 90,400.
        long cutoffDate = (System.currentTimeMillis()/1000) - (86400 * 14);

        Cursor notificationCursor = db.query("notifications",
                new String[]{"_id", "title", "description", "time"},
                "time>? AND displayed=?", new String[]{Long.toString(cutoffDate), "0"},
                null, null,
                "time DESC"
        );

        int i = 0;
        // getCount matches the number of moveToNext steps, so i fills every slot exactly once.
        Notification2[] notifications = new Notification2[notificationCursor.getCount()];
        while(notificationCursor.moveToNext()) {
            notifications[i++] = new Notification2(
                    notificationCursor.getLong(notificationCursor.getColumnIndex("_id")),
                    notificationCursor.getString(notificationCursor.getColumnIndex("title")),
                    notificationCursor.getString(notificationCursor.getColumnIndex("description")),
                    notificationCursor.getLong(notificationCursor.getColumnIndex("time"))
            );
        }

        notificationCursor.close();

        return notifications;
    }
}
