/*
 * Runs one background download for the row in the downloads table whose id arrives as download_id
 * in the input data. doWork reads that row's URL and file path, requests only the bytes not yet on
 * disk and writes them to the file. It records status and total size in the table and publishes
 * status and a progress fraction as work progress. A stop ends the loop early and onStopped writes
 * the paused status; an error records the failed status, and a full read records complete.
 */
package com.solnoro.jdqelms.back;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.downloads.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadWork extends Worker {
    @Override
    public void onStopped() {
        Data data = getInputData();

        // Opens its own handle and closes it after the single update.
        SQLiteDatabase database = new DatabaseHelper(getApplicationContext()).getWritableDatabase();

        // A missing or non-Integer download_id leaves -1, so the update touches only a row with
        // that id.
        int downloadId = -1;
        Object idObject = data.getKeyValueMap().get("download_id");//NON-NLS
        if (idObject instanceof Integer) {
            downloadId = (int) idObject;
        }

        String[] id_values = new String[]{Integer.toString(downloadId)};

        // Mark the download as paused
        ContentValues download = new ContentValues();
        download.put("status", 4);

        database.update("downloads", download, "_id=?", id_values);//NON-NLS
        database.close();
    }

    public DownloadWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("JDQELMSL", "Called");

        Data data = getInputData();
        SQLiteDatabase database = new DatabaseHelper(getApplicationContext()).getWritableDatabase();
        // Retries opening a writable database up to 20 times, 100 ms apart; the first success
        // replaces and closes the first handle. Failures are swallowed, so if all 20 fail the
        // first handle stays in use.
        SQLiteOpenHelper helper = new DatabaseHelper(getApplicationContext());
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(100);
                SQLiteDatabase opened = helper.getWritableDatabase();
                database.close();
                database = opened;
                break;
            } catch (Exception ignore) {
            }
        }
        // Write-ahead logging lets readers of the table proceed while this job writes status
        // updates.
        database.enableWriteAheadLogging();

        int downloadId = -1;
        Object idObject = data.getKeyValueMap().get("download_id");//NON-NLS
        if (idObject instanceof Integer) downloadId = (int) idObject;

        String[] projection = new String[]{"uuid", "url", "file"};//NON-NLS
        String[] id_values = new String[]{Integer.toString(downloadId)};

        Cursor cursor = database.query("downloads", projection, "_id=?", id_values, null, null, null);//NON-NLS
        // With no row for the id there is nothing to download, so the job ends as failed after
        // releasing the cursor and database.
        if (!cursor.moveToNext()) {
            cursor.close();
            database.close();
            return Result.failure();
        }

        String uuid = cursor.getString(cursor.getColumnIndex("uuid"));//NON-NLS
        final String stringUrl = cursor.getString(cursor.getColumnIndex("url"));//NON-NLS
        final String filePath = cursor.getString(cursor.getColumnIndex("file"));//NON-NLS
        cursor.close();

        File file = new File(filePath);

        Log.d("JDQELMSL", "Starting");

        try {
            URL url = new URL(stringUrl);
            URLConnection connection = url.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            // Asking for the identity encoding keeps the byte counts in Range and Content-Length
            // in step with the bytes written to the file.
            httpConnection.setRequestProperty("Accept-Encoding", "identity");

            long position = 0;
            // The current file length is the resume offset, so 300 bytes on disk gives Range
            // bytes=300-.
            if (file.exists()) position = file.length();

            // Resume from the bytes already on disk
            httpConnection.setRequestProperty("Range", "bytes=" + position + "-");

            Log.d("JDQELMSL", "Connected");

            connection.connect();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            // A server that ignores Range answers 200 with the whole file, which then replaces the
            // bytes on disk.
            if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) position = 0;
            // The file is appended to only when a partial response resumes from a nonzero offset;
            // otherwise it is truncated and rewritten from the start.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file, position > 0));

            int read;
            // Content length covers only the bytes still to come, so the total adds the offset:
            // 300 on disk plus 700 sent gives 1000.
            long length = connection.getContentLength() + position;

            Log.d("JDQELMSL", "Position: " + position + " Content length: " + connection.getContentLength());

            // Status 1: downloading
            ContentValues download = new ContentValues();
            download.put("status", 1);//NON-NLS
            download.put("size", length);//NON-NLS
            database.update("downloads", download, "_id=?", id_values);//NON-NLS

            // A stop before any read ends the work as failed; the paused status comes from
            // onStopped.
            if (isStopped()) {
                output.close();
                return Result.failure();
            }

            Map<String, Object> progressData = new HashMap<>();
            progressData.put("status", 1);//NON-NLS
            progressData.put("progress", 0f);//NON-NLS
            Data dataObject = new Data.Builder().putAll(progressData).build();
            setProgressAsync(dataObject);

            byte[] buffer = new byte[1024];

            long previousNotifyTime = System.currentTimeMillis();

            while (true) {
                if (isStopped()) {
                    output.close();
                    return Result.failure();
                }
                // Reads up to 1024 bytes per pass; -1 marks the end of the stream and leaves the
                // loop.
                if (-1 == (read = input.read(buffer))) break;

                position += read;
                output.write(buffer, 0, read);

                // Fraction of the total, so 500 of 1000 bytes gives 0.5.
                float position_percentage = (float) position / (float) length;

                // Report progress at most every 500 ms
                long notifyTime = System.currentTimeMillis();
                if (notifyTime - previousNotifyTime > 500) {
                    progressData = new HashMap<>();
                    progressData.put("status", 1);//NON-NLS
                    progressData.put("progress", position_percentage);//NON-NLS
                    dataObject = new Data.Builder().putAll(progressData).build();
                    setProgressAsync(dataObject);

                    // The timestamp is taken after publishing, so the next 500 ms window starts
                    // from this report.
                    previousNotifyTime = System.currentTimeMillis();
                }
            }

            output.close();
            input.close();
        } catch (Exception e) {
            Log.e("JDQELMSL", "Error", e);

            // Status 3: failed
            ContentValues downloadCV = new ContentValues();
            downloadCV.put("status", 3);//NON-NLS
            // The failed status is written and published, while the work itself returns success.
            database.update("downloads", downloadCV, "_id=?", id_values);//NON-NLS
            database.close();

            Map<String, Object> progressData = new HashMap<>();
            progressData.put("status", 3);//NON-NLS
            Data dataObject = new Data.Builder().putAll(progressData).build();
            setProgressAsync(dataObject);

            return Result.success();
        }

        Log.d("JDQELMSL", "Complete");

        // Status 2: complete
        ContentValues download = new ContentValues();
        download.put("status", 2);//NON-NLS
        database.update("downloads", download, "_id=?", id_values);//NON-NLS
        database.close();

        Map<String, Object> progressData = new HashMap<>();
        progressData.put("status", 2);//NON-NLS
        // Progress is set to 1 here because the throttled loop may not have reported the last
        // bytes.
        progressData.put("progress", 1f);//NON-NLS
        Data dataObject = new Data.Builder().putAll(progressData).build();
        setProgressAsync(dataObject);

        return Result.success();
    }
}
