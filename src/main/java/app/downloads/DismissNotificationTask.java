/*
 * Marks one notification row as displayed, which drops it from LoadNotificationsTask's displayed=0
 * query. It then cancels the system notification posted under the same id and returns null.
 */
package app.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationManagerCompat;

public class DismissNotificationTask implements AsyncResult.Task<Object> {
    public final DownloadStore store;
    public final long id;
    public DismissNotificationTask(DownloadStore store, long id) {
        this.store = store;
        this.id = id;
    }
    @Override
    public Object call() {
        SQLiteDatabase db = store.helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("displayed", 1);
        db.update("notifications", cv, "_id=?", new String[]{Long.toString(id)});

        Context ctx = store.context;
        // The long row id is narrowed to int, so the notification must have been posted with that
        // int id.
        NotificationManagerCompat.from(ctx).cancel((int) id);

        return null;
    }
}
