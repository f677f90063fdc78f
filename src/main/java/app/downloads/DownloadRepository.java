package app.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.lifecycle.LiveData;

import c.n.o;
import c.y.m;
import c.y.q;
import c.y.r;
import c.y.v.s.p;
import c.y.v.s.s;

import com.solnoro.jdqelms.back.DownloadWork;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DownloadRepository {
    public Context ctx;
    public SQLiteDatabase db = null;
    public r workManager;

    public class RecordsLiveData extends LiveData<List<DownloadRecord>> {
        @Override
        public void j(List<DownloadRecord> list) {
            super.j(list);
        }
    }

    public LiveData<List<q>> liveRecords;

    public DownloadRepository(Context ctx, c.n.g lifecycleOwner) {
        this.ctx = ctx;
        this.db = null;
        c.y.v.l workManagerImpl = c.y.v.l.b(ctx);
        this.workManager = workManagerImpl;

        // Work infos of all download tasks, kept up to date from the work database
        s workSpecDao = (s) workManagerImpl.c_4.q();
        c.r.i query = c.r.i.m("SELECT id, state, output, run_attempt_count FROM workspec WHERE id IN (SELECT work_spec_id FROM worktag WHERE tag=?)",
                1);
        query.p(1, "jdq.download_tasks");
        c.r.f invalidationTracker = workSpecDao.a.e;
        String[] tables = new String[4];
        tables[0] = "WorkTag";
        tables[1] = "WorkProgress";
        tables[2] = "workspec";
        tables[3] = "worktag";
        c.y.v.s.r computeFunction = new c.y.v.s.r(workSpecDao, query);
        c.r.e_2 liveDataContainer = invalidationTracker.i;
        String[] resolvedTables = invalidationTracker.d(tables);
        for (String table : resolvedTables) {
            if (!invalidationTracker.a_4.containsKey(table.toLowerCase(Locale.US))) {
                throw new IllegalArgumentException("There is no table with name " + table);
            }
        }
        c.r.j trackingLiveData = new c.r.j<>(liveDataContainer.b, liveDataContainer, true, computeFunction, resolvedTables);
        c.c.a.c.a<List<p.c_2>, List<q>> workInfoMapper = p.r;
        c.y.v.t.s.a taskExecutor = workManagerImpl.d_4;
        Object lock = new Object();
        c.n.l mediator = new c.n.l<>();
        c.y.v.t.f mappingObserver = new c.y.v.t.f(taskExecutor, lock, workInfoMapper, mediator);
        c.n.l.a source = new c.n.l.a<>(trackingLiveData, mappingObserver);
        c.n.l.a existing = (c.n.l.a) mediator.k.i(trackingLiveData, source);
        if (existing != null && existing.b != mappingObserver) {
            throw new IllegalArgumentException("This source was already added with the different observer");
        }
        if (existing == null && mediator.d()) {
            source.b();
        }
        liveRecords = mediator;

        records = null;
        workIds = null;
        recordsData = new RecordsLiveData();
        recordsData.h(records);

        recordsObserver = new o<List<q>>() {
            public void a(List<q> workInfos) {
                if(workInfos == null || records == null || workIds == null) return;
                Log.d("JDQELMSL", "Observer: Got update");
                refresh();
            }
        };

        liveRecords.e(lifecycleOwner, recordsObserver);

        recordsResult = new AsyncResult<>();

        new AsyncResult<Boolean>().execute(new AsyncResult.Task<Boolean>() {
            public Boolean call() {
                refresh();
                return null;
            }
        });
    }

    public RecordsLiveData recordsData;

    public List<DownloadRecord> records;

    public List<UUID> workIds;

    public AsyncResult<List<DownloadRecord>> recordsResult;

    public AsyncResult<Boolean> startDownload(String url) {
        AsyncResult<Boolean> result = new AsyncResult<>();
        if (records == null) {
            result.dispatchResult(false);
            return result;
        }
        result.execute(new AsyncResult.Task<Boolean>() {
            public Boolean call() {
                SQLiteDatabase db = getDatabase();
                DownloadRecord rec = null;
                for (int a = 0; a < records.size(); a++) {
                    if (records.get(a).url.equals(url)) {
                        rec = records.get(a);
                        break;
                    }
                }
                if(rec == null || rec.status == 3 || rec.status == 4) {
                    if(rec == null) {
                        long time = System.currentTimeMillis() / 1000;

                        String dir = "";
                        if(dir == "") dir = new File(ctx.getFilesDir(), "Sunrise").getAbsolutePath();

                        File fileDir = new File(dir);
                        if(!fileDir.exists()) {
                            if(!fileDir.mkdirs()) fileDir = null;
                        }

                        File file = fileDir == null ? null : new File(fileDir, url.substring(url.lastIndexOf('/') + 1));

                        ContentValues cv = new ContentValues();
                        cv.put("url", url);
                        cv.put("file", file.getAbsolutePath());
                        cv.put("size", 0);
                        cv.put("status", 0); //0 = Pending download, 1 = Downloading, 3 = Canceled
                        cv.put("time", time);
                        cv.putNull("uuid");
                        long id = db.insert("downloads", null, cv);
                        rec = new DownloadRecord(
                                (int) id,
                                url,
                                file.getAbsolutePath(),
                                time,
                                0,
                                0
                        );
                    }
                    HashMap<String, Object> d = new HashMap<>();
                    d.put("download_id", rec.id);
                    c.y.e_2 d2 = new c.y.e_2(d);
                    c.y.e_2.b(d2);
                    m.a builder = new m.a(DownloadWork.class);
                    builder.b.e = d2;
                    builder.c.add("jdq.download_tasks");
                    c.y.s req = builder.a();
                    Log.d("JDQELMSL","New download request");
                    ContentValues cv = new ContentValues();
                    cv.put("status", 0);
                    cv.put("uuid", req.a.toString());

                    db.update("downloads", cv, "_id=?", new String[]{Integer.toString(rec.id)});

                    workManager.a(req);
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
            uuids.add(UUID.fromString(uuidC));
        }
        recCur.close();



        Object current = liveRecords.d_4;
        List<q> workList = (List<q>) (current == LiveData.j ? null : current);

        if(workList != null) {
            db = getDatabase();
            for (int a = 0; a < uuids.size(); a++) {
                UUID uuid = uuids.get(a);
                DownloadRecord rec = dl.get(a);
                if (uuid == null) continue;
                for (int b = 0; b < workList.size(); b++) {
                    q worker = workList.get(b);
                    if (worker.a_4.equals(uuid)) {
                        float prog = rec.progress;

                        if (rec.status == 1 && (worker.b == q.a.BLOCKED || worker.b == q.a.CANCELLED || worker.b == q.a.FAILED)) {
                            rec.progress = prog;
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


        this.records = dl;
        this.workIds = uuids;
        recordsResult.dispatchResult(dl);
        recordsData.h(records);
    }

    public final o<? super List<q>> recordsObserver;

    public SQLiteDatabase getDatabase() {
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
        db.enableWriteAheadLogging();
        return db;
    }
}
