package com.allafen.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. The table "documents" holds the local document store: one JSON
 * document per id (see Database.CouchDbController).
 */
public class AllafenDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE = "allafen.db";
    private static final int DB_VERSION = 1;

    public static final String TABLE_DOCUMENTS = "documents";

    public AllafenDBHelper(Context context) {
        super(context, DATABASE, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DOCUMENTS + " (id TEXT PRIMARY KEY, body TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCUMENTS);
        onCreate(db);
    }
}
