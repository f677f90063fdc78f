/*
 * Keeps an in-memory list of download rows in step with the downloads table and with WorkManager
 * jobs tagged "jdq.download_tasks". The constructor observes those jobs and starts a first refresh
 * on the pool. refresh reads every row newest first, pairs each with its work UUID in the parallel
 * workIds list, sets status 3 on downloading rows whose job stopped, and publishes the list
 * through recordsResult and recordsData. startDownload inserts or reuses a row, enqueues a
 * DownloadWork request carrying the row id, and refreshes. records stays null until the first
 * refresh ends, and startDownload and the observer return early until then.
 */
package app.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.solnoro.jdqelms.back.DownloadWork;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class DownloadRepository {
    public Context ctx;
    public SQLiteDatabase db = null;
    public WorkManager workManager;

    /**
     * LiveData's postValue is protected; overriding it as public lets refresh post from any
     * thread.
     */
    public class RecordsLiveData extends LiveData<List<DownloadRecord>> {
        @Override
        public void postValue(List<DownloadRecord> list) {
            super.postValue(list);
        }
    }

    public LiveData<List<WorkInfo>> liveRecords;

    public DownloadRepository(Context ctx, LifecycleOwner lifecycleOwner) {
        this.ctx = ctx;
        this.db = null;
        this.workManager = WorkManager.getInstance(ctx);

        // Work infos of all download tasks, kept up to date from the work database
        liveRecords = workManager.getWorkInfosByTagLiveData("jdq.download_tasks");

        // Posting null gives recordsData observers an explicit empty state until the first refresh
        // publishes a list.
        records = null;
        workIds = null;
        recordsData = new RecordsLiveData();
        recordsData.postValue(records);

        // LiveData calls this on the main thread, so refresh then queries the database there;
        // updates are ignored until records and workIds are first filled.
        recordsObserver = new Observer<List<WorkInfo>>() {
            public void onChanged(List<WorkInfo> workInfos) {
                if(workInfos == null || records == null || workIds == null) return;
                Log.d("JDQELMSL", "Observer: Got update");
                refresh();
            }
        };

        // Tied to lifecycleOwner, so updates stop when that owner is destroyed.
        liveRecords.observe(lifecycleOwner, recordsObserver);

        // Each refresh dispatches its list here; since dispatch clears listeners, an observer gets
        // one list, at once if a list is already held.
        recordsResult = new AsyncResult<>();

        // The task returns null into an AsyncResult nobody observes; only refresh's side effects
        // matter.
        new AsyncResult<Boolean>().execute(new AsyncResult.Task<Boolean>() {
            public Boolean call() {
                refresh();
                return null;
            }
        });
    }

    public RecordsLiveData recordsData;

    public List<DownloadRecord> records;

    /**
     * workIds.get(i) is the work UUID of records.get(i), or null when that row's uuid column is
     * null.
     */
    public List<UUID> workIds;

    public AsyncResult<List<DownloadRecord>> recordsResult;

    /**
     * Returns false at once when records are not loaded; otherwise the task yields false only if
     * the storage directory cannot be made, and true even when nothing new is enqueued.
     */
    public AsyncResult<Boolean> startDownload(String url) {
        AsyncResult<Boolean> result = new AsyncResult<>();
        if (records == null) {
            // Called directly, so the false value is stored before return and a later observe sees
            // it immediately.
            result.dispatchResult(false);
            return result;
        }
        result.execute(new AsyncResult.Task<Boolean>() {
            public Boolean call() {
                SQLiteDatabase db = getDatabase();
                DownloadRecord rec = null;
                // Exact url match; records are newest first, so the newest row for that url wins.
                for (int a = 0; a < records.size(); a++) {
                    if (records.get(a).url.equals(url)) {
                        rec = records.get(a);
                        break;
                    }
                }
                // Only absent rows or rows in status 3 or 4 get a new request; any other status
                // leaves the row alone and still returns true.
                if(rec == null || rec.status == 3 || rec.status == 4) {
                    if(rec == null) {
                        long time = System.currentTimeMillis() / 1000;

                        String dir = new File(ctx.getFilesDir(), "Sunrise").getAbsolutePath();

                        File fileDir = new File(dir);
                        if(!fileDir.exists()) {
                            if(!fileDir.mkdirs()) fileDir = null;
                        }

                        // The file name is the text after the last '/', so "a/b/c.mp4" gives
                        // "c.mp4"; a url without '/' is used whole.
                        File file = fileDir == null ? null : new File(fileDir, url.substring(url.lastIndexOf('/') + 1));
                        if (file == null) return false;

                        ContentValues cv = new ContentValues();
                        cv.put("url", url);
                        cv.put("file", file.getAbsolutePath());
                        cv.put("size", 0);
                        cv.put("status", 0); //0 = Pending download, 1 = Downloading, 3 = Canceled
                        cv.put("time", time);
                        cv.putNull("uuid");
                        long id = db.insert("downloads", null, cv);
                        // The inserted row id, cast to int, becomes the id handed to the worker.
                        rec = new DownloadRecord(
                                (int) id,
                                url,
                                file.getAbsolutePath(),
                                time,
                                0,
                                0
                        );
                    }
                    // The worker's only input is the row id under the key "download_id".
                    HashMap<String, Object> d = new HashMap<>();
                    d.put("download_id", rec.id);
                    Data d2 = new Data.Builder().putAll(d).build();
                    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadWork.class);
                    builder.setInputData(d2);
                    // This tag is the one the constructor observes, so this job's state changes
                    // trigger refresh.
                    builder.addTag("jdq.download_tasks");
                    WorkRequest req = builder.build();
                    Log.d("JDQELMSL","New download request");
                    ContentValues cv = new ContentValues();
                    cv.put("status", 0);
                    // Status returns to 0 so a canceled row is retried, and the stored request
                    // UUID lets refresh and CancelDownloadTask find the job.
                    cv.put("uuid", req.getId().toString());

                    // The row holds the new UUID before the job is enqueued, so a refresh fired by
                    // the job's first state change can match it.
                    db.update("downloads", cv, "_id=?", new String[]{Integer.toString(rec.id)});

                    workManager.enqueue(req);
                    refresh();
                }
                return true;
            }
        });

        return result;
    }

    public void refresh() {
        List<DownloadRecord> dl = new ArrayList<>();
        List<UUID> uuids = new ArrayList<>();

        SQLiteDatabase db = getDatabase();
        // "_id DESC" puts newest rows first, and this order defines the indexes shared by records
        // and workIds.
        Cursor recCur = db.query("downloads", new String[]{"_id", "file", "url", "status", "size", "uuid", "time"}, null, null, null, null, "_id DESC");
        while(recCur.moveToNext()) {
            String uuidC = recCur.getString(recCur.getColumnIndex("uuid"));
            dl.add(new DownloadRecord(
                    recCur.getInt(recCur.getColumnIndex("_id")),
                    recCur.getString(recCur.getColumnIndex("url")),
                    recCur.getString(recCur.getColumnIndex("file")),
                    recCur.getLong(recCur.getColumnIndex("time")),
                    recCur.getLong(recCur.getColumnIndex("size")),
                    recCur.getInt(recCur.getColumnIndex("status"))
            ));
            // Added in the same pass as the record, keeping both lists index-aligned.
            uuids.add(uuidC == null ? null : UUID.fromString(uuidC));
        }
        recCur.close();



        // The latest job list LiveData holds; when none has arrived yet, statuses are not
        // reconciled.
        List<WorkInfo> workList = liveRecords.getValue();

        if(workList != null) {
            for (int a = 0; a < uuids.size(); a++) {
                UUID uuid = uuids.get(a);
                DownloadRecord rec = dl.get(a);
                if (uuid == null) continue;
                for (int b = 0; b < workList.size(); b++) {
                    WorkInfo worker = workList.get(b);
                    if (worker.getId().equals(uuid)) {
                        // Only a row with status 1 whose job is blocked, cancelled or failed
                        // changes, set to 3 in memory and in the table alike.
                        if (rec.status == 1 && (worker.getState() == WorkInfo.State.BLOCKED || worker.getState() == WorkInfo.State.CANCELLED || worker.getState() == WorkInfo.State.FAILED)) {
                            rec.status = 3;

                            ContentValues cv = new ContentValues();
                            cv.put("status", 3);
                            db.update("downloads", cv, "_id=?", new String[]{Integer.toString(rec.id)});
                        }
                        break;
                    }
                }
            }
        }


        // Both fields get fresh lists instead of being edited, so readers of the old lists never
        // see a half-built state.
        this.records = dl;
        this.workIds = uuids;
        recordsResult.dispatchResult(dl);
        // postValue delivers on the main thread and keeps only the latest value when posts arrive
        // faster than delivery.
        recordsData.postValue(records);
    }

    public final Observer<? super List<WorkInfo>> recordsObserver;

    /**
     * synchronized so pool threads share one lazily opened database; opening makes up to 20 tries,
     * each after a 100 ms sleep, so about 2 seconds at most, ignoring the errors.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if(db == null) {
            SQLiteOpenHelper sop = new DatabaseHelper(ctx);
            int i = 0;
            for(; i < 20; i++) {
                try {
                    Thread.sleep(100);
                    db = sop.getWritableDatabase();
                    break;
                } catch (Exception e) {
                }
            }
        }
        // Write-ahead logging lets reads run while another thread writes; it is applied on every
        // call.
        db.enableWriteAheadLogging();
        return db;
    }
}
