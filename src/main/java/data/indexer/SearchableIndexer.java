package data.indexer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.db2.DataStore;
import data.searchable.SearchableTables;
import data.searchable.SearchableWriter;
import data.searchable.SearchableWriterImpl;

/**
 * Keeps the per-asset searchable tables (tbl_searchable_<assetId>): one row per object uid and one
 * TEXT column per widget guid. index() creates the table and the guid column when they are missing,
 * then hands the value to the writer.
 */
public class SearchableIndexer {

    private static SearchableIndexer instance;

    /**
     * Columns known to exist, per table, so the schema is read once per table and process.
     */
    private final Map<String, Set<String>> knownColumns = new HashMap<>();

    private final SearchableWriter writer;

    private SearchableIndexer(SearchableWriter writer) {
        this.writer = writer;
    }

    public static synchronized SearchableIndexer getInstance() {
        if (instance == null) {
            instance = new SearchableIndexer(SearchableWriterImpl.getInstance());
        }
        return instance;
    }

    public synchronized void index(long assetId, String objectUid, String guid, String value) {
        String table = SearchableTables.getTableName(assetId);
        ensureColumn(DataStore.DatabaseHelper.getInstance().getWritableDatabase(), table, guid);
        writer.write(assetId, objectUid, guid, value);
    }

    private void ensureColumn(SQLiteDatabase db, String table, String column) {
        Set<String> columns = knownColumns.get(table);
        if (columns == null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
                    + "ASSET_FORM_OBJECT_UID TEXT PRIMARY KEY)");
            columns = readColumns(db, table);
            knownColumns.put(table, columns);
        }
        if (!columns.contains(column)) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column.replace("\"", "\"\"")
                    + "\" TEXT");
            columns.add(column);
        }
    }

    private Set<String> readColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
