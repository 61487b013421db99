/*
 * Stores torrent records as Account objects in one SQLite table, torr_record, inside the database
 * "productDatabase" at schema version 3, through a single process-wide helper. saveRecord inserts
 * or updates by sha: it looks the hash up with queryBySha, then inserts a new row or updates the
 * first match by its id. findBySha, getAllRecords and getAllFolders read rows back through
 * cursorToRecord or readBaseFolder. deleteRecord finds the record by sha and then deletes it by
 * id. Writes use the writable database opened in the constructor, while the bulk reads ask
 * getReadableDatabase for theirs.
 */
package com.galberia.torrentwiz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galberia.torrentwiz.models.Account;

import java.util.ArrayList;

/**
 * Singleton helper for the torr_record table. Account fields map to columns: hash→sha,
 * magnet→mag_link, savePath→sav_path, filePriorities→prio_string, name→base_folder,
 * state→is_paused, id→id.
 */
public class TorrentDbHelper extends SQLiteOpenHelper {
    private static TorrentDbHelper instance;
    SQLiteDatabase database;
    /**
     * The method is synchronized so that racing first calls build only one instance, and the
     * application context keeps the singleton from holding on to an Activity.
     */
    public static synchronized TorrentDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TorrentDbHelper(context.getApplicationContext());
        }
        return instance;
    }
    private TorrentDbHelper(Context context) {
        super(context, "productDatabase", null, 3);
        // Opening the database here runs onCreate or onUpgrade during the first getInstance call,
        // on whichever thread makes that call.
        database = getWritableDatabase();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade only re-runs onCreate, whose CREATE TABLE IF NOT EXISTS leaves an existing
        // torr_record table and its rows unchanged.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS torr_record (id INTEGER PRIMARY KEY," +
                "sha TEXT, mag_link TEXT, sav_path TEXT, prio_string TEXT, base_folder TEXT, is_paused INTEGER );");
    }
    public void saveRecord(Account record) {
        Cursor cursor = null;
        try{
            ContentValues row = new ContentValues();
            Log.i("add_name",record.getName()+":::");
            // The concatenation stores a null name as the text "null".
            row.put("base_folder", ""+record.getName());
            row.put("sha", record.getHash());
            row.put("is_paused", record.getState());
            row.put("sav_path", record.getSavePath());
            row.put("mag_link", record.getMagnet());
            row.put("prio_string", record.getFilePriorities());
            // If several rows share the sha, only the first one returned is updated. A null hash
            // is stored as SQL NULL while the lookup searches for the text "null", so each such
            // save inserts another row.
            cursor=queryBySha(record.getHash());
            if (!cursor.moveToFirst()) {

                //insert new row
               database.insert("torr_record", null, row);
            } else {

                //update existing row based on sha
               database.update("torr_record", row, "id = ?",
                        new String[]{ String.valueOf(cursor.getInt(
                                cursor.getColumnIndex("id")))});


            }
            // A failure is logged, and the cursor is closed either way.
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
    private Cursor queryBySha(String sha) {

        // An empty column array makes SQLite select every column, which cursorToRecord needs. The
        // "" + sha turns a null hash into the text "null".
        return database.query("torr_record", new String[]{}, "sha= ?", new String[]{"" + sha}, null, null, null);
    }
    public Account findBySha(String sha) {

        Account record = null;

        Cursor cursor = queryBySha(sha);

        // Returns null when no row matches. With duplicate hashes, the first row returned wins.
        if (cursor != null && cursor.moveToFirst()) {
            record = cursorToRecord(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }

        return record;

    }
    public ArrayList<Account> getAllRecords() {
        SQLiteDatabase db = this.getReadableDatabase();


        ArrayList<Account> records=new ArrayList<>();

        // With no ORDER BY, rows come back in whatever order SQLite scans them, and an empty table
        // gives an empty list.
        Cursor cursor = db.rawQuery("select * from torr_record", null);



        if (cursor.moveToFirst()) {
            do {
                records.add(cursorToRecord(cursor));
            } while (cursor.moveToNext());

        }
        cursor.close();
        return records;

    }
    private Account cursorToRecord(Cursor cursor) {

        Account record = new Account();

        // deleteRecord relies on the row id read here.
        record.setId(cursor.getInt(cursor
                .getColumnIndex("id")));
        record.setHash(cursor.getString(cursor
                .getColumnIndex("sha")));
        record.setName(cursor.getString(cursor
                .getColumnIndex("base_folder")));
        record.setSavePath(cursor.getString(cursor
                .getColumnIndex("sav_path")));
        record.setMagnet(cursor.getString(cursor
                .getColumnIndex("mag_link")));
        record.setFilePriorities(cursor.getString(cursor
                .getColumnIndex("prio_string")));

        // is_paused is copied into state exactly as stored, with no mapping between numbers and
        // states.
        int pause=cursor.getInt(cursor
                .getColumnIndex("is_paused"));
        record.setState(pause);
        Log.i("000000w",""+pause);


        Log.i("add__magn",""+record.getMagnet());

        return record;
    }
    private String readBaseFolder(Cursor cursor) {

        return cursor.getString(cursor.getColumnIndex("base_folder"));
    }
    public void deleteRecord(String sha){
        Log.i("delete_key",""+sha);
        // Does nothing when no row matches. With duplicate hashes, only the first match is
        // removed, because the delete goes by id.
        Account old_record=findBySha(sha);
        if(old_record!=null){
            Log.i("old_record",""+old_record.getId());
            String[] id={""+old_record.getId()};

             int result=database.delete("torr_record","id="+id[0],null);

            Log.i("deleted",""+result);}
    }
    /**
     * Returns one base_folder value per row, scanned the same way as getAllRecords, keeping
     * duplicates and any "null" text written by saveRecord.
     */
    public ArrayList<String> getAllFolders(){


        SQLiteDatabase db = this.getReadableDatabase();


        ArrayList<String> records=new ArrayList<>();

        Cursor cursor = db.rawQuery("select * from torr_record", null);



        if (cursor.moveToFirst()) {
            do {
                records.add(readBaseFolder(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return records;
    }
    public void release(){
    }
}
