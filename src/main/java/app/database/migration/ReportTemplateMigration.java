/*
 * Adds two report template text columns and a GENERATE_REPORT_ON_SUBMIT integer flag to
 * formsTable; existing forms read empty strings for the text columns and 0 for the flag.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class ReportTemplateMigration implements Migration{

    @Override
    public void migrate(SQLiteDatabase db) {
        addReportTemplateColumns(db);
    }


    private void addReportTemplateColumns(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+ "REPORT_TEMPLATE"+" TEXT DEFAULT ''");
        db.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+ "REPORT_TEMPLATE_RESOURCES"+" TEXT DEFAULT '' ");
        db.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+ "GENERATE_REPORT_ON_SUBMIT"+" INTEGER DEFAULT 0");

    }
}
