/*
 * Stores values to refill widgets in "RepopulateWidgetValueTable", keyed by app, form and
 * identifier, and moves them in and out as GridCell objects. The row, column, label and hint
 * fields of GridCell carry the app id, form id, identifier and value, and saving and reading use
 * the same mapping. open() must be called first, and close() does nothing.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.model.GridCell;
import app.util.AppUtils;

public class RepopulateWidgetValueHandler {

	// Database fields

	private SQLiteDatabase database;
	private DataStore.DatabaseHelper openHelper;
	private final Context context;

	public RepopulateWidgetValueHandler(Context context,DataStore.DatabaseHelper openHelper) {
		this.context = context;
		this.openHelper = openHelper;
	}

	public RepopulateWidgetValueHandler open() {
		database = openHelper.getWritableDatabase();
		return this;
	}

	public void close() {
	}

	public void deleteRepopulateRecords(int appId) {
		// Removes every stored value for the app across all of its forms.
		this.database.delete("RepopulateWidgetValueTable", "APP_ID= '" + appId + "'", null);
		AppUtils.logMessage("Repopulate records deleted from local db : "+appId);
	}

	/**
	 * Returns an empty list when the form has no stored values. Each cell uses the same field
	 * mapping as saveRepopulateValue(), so a saved cell reads back with equal fields.
	 */
	public ArrayList<GridCell> getRepopulateValues(int formId) {

		String[] query={"APP_ID","FORM_ID","IDENTIFIER","VALUE"};
		Cursor c =
				database.query("RepopulateWidgetValueTable",query,"FORM_ID = ?",	 new String[]{String.valueOf(formId)},	null, null,	null);


		int iRow_appId = c.getColumnIndex("APP_ID");
		int iRow_formId = c.getColumnIndex("FORM_ID");
		int iRow_identifier = c.getColumnIndex("IDENTIFIER");
		int iRow_value = c.getColumnIndex("VALUE");

		ArrayList<GridCell> gridCellList =new ArrayList<GridCell>();
		GridCell gridCell;
		for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
			gridCell = new GridCell();
			gridCell.setRow(c.getInt(iRow_appId));
			gridCell.setColumn(c.getInt(iRow_formId));
			gridCell.setLabel(c.getString(iRow_identifier));
			gridCell.setHint(c.getString(iRow_value));
			gridCellList.add(gridCell);
		}
		c.close();
		return gridCellList;
	}

	public void saveRepopulateValue(GridCell gridCell) {

		ContentValues cv = new ContentValues();

		cv.put("APP_ID", gridCell.getRow());
		cv.put("IDENTIFIER", gridCell.getLabel());
		cv.put("VALUE", gridCell.getHint());
		cv.put("FORM_ID", gridCell.getColumn());

		// replace() inserts the row. When the new row collides with an existing row on a unique or
		// primary key that the table declares, the old row is dropped first, so saving the same
		// key again keeps only the latest value.
		this.database.replace("RepopulateWidgetValueTable", null, cv);
	}

}
