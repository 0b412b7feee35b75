/*
 * Adds the text column organization_name to appsTable with no default, so every row existing at
 * migration time holds NULL there.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddOrganizationNameColumn implements Migration{
    private void addOrganizationName(SQLiteDatabase database){
        database.execSQL("ALTER TABLE appsTable ADD organization_name TEXT");
    }
    @Override
    public void migrate(SQLiteDatabase database) {
        addOrganizationName(database);
    }
}
