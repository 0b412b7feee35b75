package app.forms;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db2.DataStore;

/**
 * A KeyValueCache2 stores key-value pairs in a separate table.
 */
public class KeyValueCache2 {

  private static KeyValueCache2 instance;

  private SQLiteDatabase database;
  private String         tableName;

  private KeyValueCache2(String tableName) {
    String table = "AX_" + tableName;

    SQLiteDatabase db = DataStore.DatabaseHelper.getInstance().getWritableDatabase();

    db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (key TEXT PRIMARY KEY, value TEXT )",
      table));

    this.database = db;
    this.tableName = table;
  }

  public static KeyValueCache2 getInstance(String tableName) {
    if (KeyValueCache2.instance != null && !KeyValueCache2.instance.tableName.equals("AX_" + tableName)) {
      KeyValueCache2.instance = new KeyValueCache2(tableName);
    } else if (KeyValueCache2.instance == null) {
      KeyValueCache2.instance = new KeyValueCache2(tableName);
    }
    return KeyValueCache2.instance;
  }

  /**
   * Delete all entries from table
   */
  public void clear() {
    String whereClause = String.format("DELETE FROM %s", this.tableName);
    this.database.execSQL(whereClause);
  }

  /**
   * Get a value for a key
   *
   * @param key key
   */
  public String get(String key) {
    Cursor cursor = null;
    try {
      cursor = this.database.query(tableName, new String[] {
        "key", "value"
      }, "key=?", new String[] { key }, null, null, null, null);

      if (cursor.moveToFirst()) {
        int    index = cursor.getColumnIndex("value");
        return cursor.getString(index);
      }
    } catch (Exception e) {
      e.printStackTrace();

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return "";
  }

  /**
   * Upsert a key-value pair
   *
   * @param key   key
   * @param value value
   */
  public void put(String key, String value) {

    ContentValues contentValues = new ContentValues();
    contentValues.put("key", key);
    contentValues.put("value", value);
    this.database.insertWithOnConflict(
      this.tableName,
      null,
      contentValues,
      SQLiteDatabase.CONFLICT_REPLACE
    );
  }

  /**
   * Deletes the key itself and every key under it, that is every key starting with the key and
   * ':'. "a1" thus removes "a1" and "a1:value" but not "a10:value".
   */
  public void removeByKeyPattern(String keyPattern) {
    String prefix = keyPattern + ":";
    String whereClause = "key = ? OR substr(key, 1, ?) = ?";
    this.database.delete(this.tableName, whereClause,
      new String[] { keyPattern, String.valueOf(prefix.length()), prefix });
  }
}
