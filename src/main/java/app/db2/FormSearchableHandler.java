/*
 * Looks up the comma-separated "identifiers" value stored for a form in the table named
 * "FormSearchableHandler" and splits it into an array. open() must be called before
 * getIdentifiers(), and close() does nothing.
 */
package app.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FormSearchableHandler {

    // Database fields

    private SQLiteDatabase database;
    private DataStore.DatabaseHelper openHelper;

    public FormSearchableHandler(DataStore.DatabaseHelper openHelper) {
        this.openHelper = openHelper;
    }

    public FormSearchableHandler open() {
        database = openHelper.getWritableDatabase();
        return this;
    }

    public void close() {
    }

    /**
     * Only the first matching row is used. A missing row, a NULL value or an empty value gives an
     * empty array. split drops trailing empties, so "a,b," yields ["a","b"].
     */
    public String[] getIdentifiers(long formId) {
        String[] searchables = {"identifiers"};
        String identifiers = null;

        Cursor cursor = database.query(
                "FormSearchableHandler", searchables,
                "form_id='" + formId + "'",
                null, null,
                null, null);
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("identifiers");
            identifiers = cursor.getString(index);
        }
        cursor.close();
        if (identifiers != null && !identifiers.isEmpty()) {
            return identifiers.split(",");
        }
        return new String[0];
    }
}
