/*
 * Creates and upgrades the app's SQLite schema at version 2. A fresh install gets both tables in
 * onCreate: downloads, indexed on uuid and on url, and notifications, indexed on (time,
 * displayed). onUpgrade handles only a move from version 1 and creates only the downloads table
 * and its indexes, so notifications is expected to exist already.
 */
package app.downloads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context ctx){
        // Version 2 here is what makes SQLiteOpenHelper call onUpgrade with oldVersion 1 for older
        // databases.
        super(ctx, "JDQGeneral.db", null, 2);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, file TEXT NOT NULL,url TEXT NOT NULL,status INTEGER NOT NULL,size INTEGER NOT NULL,uuid TEXT DEFAULT NULL,time INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX uuid ON downloads(uuid);");
        db.execSQL("CREATE INDEX url ON downloads(url);");
        db.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY, title TEXT NOT NULL,description TEXT NOT NULL,displayed INTEGER NOT NULL,time INTEGER NOT NULL)");
        // The composite index matches LoadNotificationsTask's filter on time and displayed.
        db.execSQL("CREATE INDEX displayed ON notifications(time,displayed)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 1 && newVersion >= 2) {
            /* Upgrade to version 2: downloads table added */
            db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY, file TEXT NOT NULL,url TEXT NOT NULL,status INTEGER NOT NULL,size INTEGER NOT NULL,uuid TEXT DEFAULT NULL,time INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX uuid ON downloads(uuid);");
            db.execSQL("CREATE INDEX url ON downloads(url);");
        }
    }
}
