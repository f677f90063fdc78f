/*
 * Bundles a Context with a DatabaseHelper for the notification tasks.
 */
package app.downloads;

import android.content.Context;

public class DownloadStore {
    public DatabaseHelper helper;
    public Context context;

    public DownloadStore(Context context) {
        this.context = context;
        helper = new DatabaseHelper(context);
    }
}
