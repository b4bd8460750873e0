/*
 * Stores image records in one SQLite table, PixelWalls, keyed by the image id, with name, hash,
 * width and height kept as text. saveImageData works as an upsert: it asks isImageDataExists
 * first, then inserts a new row or updates the existing one. getAllImageData reads every row back
 * into ImageData objects, and clearAll empties the table. Each public method opens the database
 * and closes it again before returning, so no connection is held between calls.
 */
package com.valratro.fivexdesigns.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.objects.ImageData;
import com.valratro.fivexdesigns.utils.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;

public class PixelWallDbHelper extends SQLiteOpenHelper {

    private String tag = this.getClass().getSimpleName();

    public PixelWallDbHelper(Context context) {
        // This is version 1 of the "PixelWallpaper" database. Raising this number triggers
        // onUpgrade, which discards all stored rows.
        super(context, "PixelWallpaper", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters here. getAllImageData reads columns by position 0 to 4, so any
        // added or reordered column must be mirrored there.
        String createTable = "CREATE TABLE PixelWalls(id INTEGER PRIMARY KEY,name TEXT,hash TEXT,width TEXT,height TEXT)";
        db.execSQL(createTable);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table and recreates it empty, so every saved record is lost on any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS PixelWalls");
        onCreate(db);
    }

    public boolean isImageDataExists(Context context, ImageData imageData) {
        boolean isExists = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "";
        try {
            // The query is built by hand rather than with bound arguments, so the id is quoted and
            // escaped as a SQL string literal before being concatenated.
            selectQuery = "SELECT id  FROM PixelWalls where id=" + DatabaseUtils.sqlEscapeString(imageData.id);
            Logger.log(tag, "isImageDataExists:" + selectQuery);
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null && cursor.getCount() > 0) {
                Logger.log(tag, "isImageDataExists Count:" + cursor.getCount());
                isExists = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // A failure is reported and the method falls back to false, which sends saveImageData
            // down the insert path.
            Logger.report(context, "isImageDataExists:" + selectQuery, e);
        }
        db.close();
        return isExists;
    }

    public void saveImageData(Context context, ImageData imageData) {

        Logger.log(tag, "saveImageData::" + new Gson().toJson(imageData, ImageData.class));

        // isImageDataExists closes the database it opened, so each branch below opens its own
        // handle again.
        if (!isImageDataExists(context, imageData)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", imageData.id);
            values.put("name", imageData.name);
            values.put("hash", imageData.hash);
            values.put("width", imageData.width);
            values.put("height", imageData.height);

            // insert returns the new row id, or -1 when SQLite rejects the row, for example on a
            // duplicate primary key.
            if (db.insert("PixelWalls", null, values) != -1) {
                Logger.log(tag, "saveImageData inserted");
            } else {
                Logger.log(tag, "saveImageData failed to insert");
            }
            db.close();
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", imageData.name);
            values.put("hash", imageData.hash);
            values.put("width", imageData.width);
            values.put("height", imageData.height);
            // update returns the number of rows changed; 0 means no row matched the id.
            if (db.update("PixelWalls", values, "id = ?", new String[]{String.valueOf(imageData.id)}) != 0) {
                Logger.log(tag, "saveImageData updated");
            } else {
                Logger.log(tag, "saveImageData failed to update");
            }
            db.close();
        }

    }

    public ArrayList<ImageData> getAllImageData() {
        ArrayList<ImageData> imageDataList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM PixelWalls";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // moveToFirst returns false for an empty table, so the list stays empty and no row is
        // read.
        if (cursor.moveToFirst()) {
            do {
                ImageData imageData = new ImageData();
                imageData.id = cursor.getString(0);
                imageData.name = cursor.getString(1);
                imageData.hash = cursor.getString(2);
                imageData.width = cursor.getString(3);
                imageData.height = cursor.getString(4);

                imageDataList.add(imageData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Logger.log(tag, "getAllContacts imageDataList:" + imageDataList.size());
        return imageDataList;
    }


    public void clearAll() {
        SQLiteDatabase database = this.getReadableDatabase();
        // A null where clause deletes every row but keeps the table itself.
        database.delete("PixelWalls", null, null);
        database.close();
    }
}
