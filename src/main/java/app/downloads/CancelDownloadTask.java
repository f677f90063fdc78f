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
        for(int a = 0; a < repository.records.size(); a++) {
            if (repository.records.get(a).id == downloadId) {
                index = a;
                break;
            }
        }
        if(index == -1) return false;

        DownloadRecord dl = repository.records.get(index);
        SQLiteDatabase db = repository.getDatabase();

        /* Cancel download task */
        c.y.v.l workManagerImpl = (c.y.v.l) repository.workManager;
        Runnable r = new c.y.v.t.a(workManagerImpl, repository.workIds.get(index));
        c.y.v.t.s.b_2 executor = (c.y.v.t.s.b_2) workManagerImpl.d_4;
        executor.a.execute(r);

        ContentValues cv = new ContentValues();
        cv.put("status", 3);
        db.update("downloads", cv, "_id=?", new String[]{Integer.toString(dl.id)});
        repository.refresh();

        return true;
    }
}
