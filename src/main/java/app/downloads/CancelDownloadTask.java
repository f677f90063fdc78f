/*
 * Cancels one download by row id and reports whether the id was found. It finds the record's
 * position in the repository's cached records, cancels the WorkManager request whose UUID sits at
 * the same position in workIds, sets the row's status to 3 (canceled) and reloads the repository.
 */
package app.downloads;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class CancelDownloadTask implements AsyncResult.Task<Boolean> {
    public final int downloadId;
    public final DownloadRepository repository;
    public CancelDownloadTask(DownloadRepository repository, int downloadId){
        this.repository = repository;
        this.downloadId = downloadId;
    }

    @Override
    public Boolean call() {
        int index = -1;
        // refresh builds records and workIds in the same order, so index a in one names the same
        // row in the other.
        for(int a = 0; a < repository.records.size(); a++) {
            if (repository.records.get(a).id == downloadId) {
                index = a;
                break;
            }
        }
        // An id missing from the cached list returns false without touching the database or
        // WorkManager.
        if(index == -1) return false;

        DownloadRecord dl = repository.records.get(index);
        SQLiteDatabase db = repository.getDatabase();

        /* Cancel download task */
        repository.workManager.cancelWorkById(repository.workIds.get(index));

        ContentValues cv = new ContentValues();
        cv.put("status", 3);
        db.update("downloads", cv, "_id=?", new String[]{Integer.toString(dl.id)});
        repository.refresh();

        return true;
    }
}
