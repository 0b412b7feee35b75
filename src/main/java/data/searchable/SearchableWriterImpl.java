/*
 * Upserts one field value into the per-asset searchable table. write first queries for a row with
 * the object uid, then either updates that column on the row or inserts a new row holding the uid
 * and the value. The writable database is taken once, in the constructor, from the DataStore
 * helper and reused by the lazily created singleton.
 */
package data.searchable;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db2.DataStore;

public class SearchableWriterImpl implements SearchableWriter {

    private static SearchableWriterImpl instance;
    private SQLiteDatabase database;

    public static SearchableWriterImpl getInstance(){
        if(instance == null)
            instance = new SearchableWriterImpl();
        return instance;
    }

    public SearchableWriterImpl(){
        database = DataStore.DatabaseHelper.getInstance().getWritableDatabase();
    }

    public void write(long assetId, String objectUid, String guid, String value){
        String table = SearchableTables.getTableName(assetId);
        ContentValues values = new ContentValues();
        // The guid becomes the column name, so the table needs a column named after each guid
        // written.
        values.put(guid, value);
        //If Object exists update.
        Cursor cursor = null;
        boolean objectExists = false;

        String selectQuery =  "Select ASSET_FORM_OBJECT_UID from " + table + " where ASSET_FORM_OBJECT_UID = ?";
        try{
            cursor = database.rawQuery(selectQuery, new String[]{objectUid});
            if(cursor.moveToFirst())
                objectExists = true;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();
        }

        // The update changes only the guid column and leaves other columns of the row as they
        // were.
        if(objectExists)
            database.update(table, values, "ASSET_FORM_OBJECT_UID = ?",
                new String[]{objectUid});
        else{
            values.put("ASSET_FORM_OBJECT_UID", objectUid);
            // CONFLICT_REPLACE makes SQLite replace a row that clashes on a unique key rather than
            // fail.
            database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

    }


}
