/*
 * Stores a history of links in one SQLite table and reads it back as history_been objects.
 * add_to_history inserts one row, get_history_list returns every row sorted by datetime string
 * descending, and delete_history empties the table. Each method opens the database through the
 * helper and closes it in a finally block, so no connection stays open between calls.
 */
package com.lorberia.setwat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Database extends SQLiteOpenHelper {

    /* Database Name */
    public static final String DATABASE_NAME = "History_DB";

    /*
     * Database Version (Increase one if want to also upgrade your database)
     */
    public static final int DATABASE_VERSION = 1;

    /* Table History */
    private static final String tbl_History = "tbl_History";

    /**
     * Column names. onCreate declares them in this order, which is the order SELECT * returns and
     * the order the cursor indices in get_history_list rely on.
     */
    private static final String id = "id";
    private static final String link = "link";
    private static final String link_id = "link_id";
    private static final String datetime = "datetime";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Declaring id as INTEGER PRIMARY KEY makes it the rowid, so inserts that leave it out get
        // an id assigned by SQLite.
        String CREATE_tbl_HISTORY_TABLE = "CREATE TABLE " + tbl_History + "(" + id
                + " INTEGER PRIMARY KEY," + link + " TEXT," + link_id + " TEXT,"
                + datetime + " TEXT" + ");";

        db.execSQL(CREATE_tbl_HISTORY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // add a link to the history

    public long add_to_history(history_been been) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Stays 0 if an exception is thrown before insert returns. Insert itself yields the new
        // row id, or -1 when the row is not written.
        long _success = 0;
        try {

            ContentValues cVal = new ContentValues();
            cVal.put(link, been.getLink());
            cVal.put(datetime, been.getDatetime());
            cVal.put(link_id, been.getLink_id());

            _success = db.insert(tbl_History, null, cVal);
            Log.d("add history msg", "" + _success);

        } catch (SQLiteException s) {

            Log.e("error in add task ", "error in add tast");
            s.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.close();// Closing database connection
        }

        return _success;
    }


    public List<history_been> get_history_list() {
        // The datetime column is TEXT, so DESC sorts by string comparison. Rows come newest first
        // only when the stored format sorts that way as text.
        String get_url = "SELECT * FROM " + tbl_History + " ORDER BY " + datetime + " DESC";

        Log.e("get history", "" + get_url);

        SQLiteDatabase db = this.getWritableDatabase();

        List<history_been> listHistory = new ArrayList<>();

        try {
            Cursor cursor = db.rawQuery(get_url, null);

            if (cursor.moveToFirst()) {
                do {
                    history_been been = new history_been();

                    // Indices 0 to 3 map to id, link, link_id and datetime as created in onCreate.
                    // Adding or reordering columns shifts them.
                    been.setId(cursor.getString(0));
                    been.setLink(cursor.getString(1));
                    been.setLink_id(cursor.getString(2));
                    been.setDatetime(cursor.getString(3));

                    listHistory.add(been);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException s) {

            Log.e("error in get note lst",
                    "error in get note lst");
            s.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        // After an exception, holds only the rows read before it, which may be none.
        return listHistory;
    }

    public int delete_history() {
        SQLiteDatabase db = this.getReadableDatabase(); /* Open database */
        try {
            // There is no WHERE clause, so every row is removed.
            String strQuery = "DELETE FROM " + tbl_History;
            Log.e("Delete Query", strQuery);
            db.execSQL(strQuery);
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
        return 0;
    }

}
