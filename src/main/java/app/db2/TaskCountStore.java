/*
 * Keeps per-form open-task counts in GlobalTaskCountsTable, keyed by FORM_ID, ASSET_FORM_ID and
 * APP_ID, and sums them for badges or totals. findByFormId is the lookup used by exists,
 * subtractCount and addTaskCount. When several rows share a form id, it yields the last one the
 * cursor returns. insert fills in a missing asset form id from the form's target id, using a
 * separate DataStore. The totals join formsTable on ASSET_FORM_ID and count only forms of type 'A'
 * or 'SF'. open must run before any method that touches db.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.List;

import app.model.FormField;
import app.model.GlobalTaskCount;
import app.model.ReportData;

public class TaskCountStore {
 	private DataStore.DatabaseHelper dbHelper;
 	public final static String TAG = "j";
	
 	private final Context context;
 	/**
 	 * Null until open runs.
 	 */
 	private SQLiteDatabase db;
 	
 	/** Keeps the context and the database helper. */
 	public TaskCountStore(Context context, DataStore.DatabaseHelper helper) 
 	{
 		this.context = context; 		
 		this.dbHelper = helper;
 	}
 	
	public  TaskCountStore open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/** Does nothing; the connection stays open. */
    public void close() 
    {	
    }
	
	/**
	 * Walks every row and keeps only the last one, so it returns null for an empty cursor. It
	 * leaves the cursor open for the caller to close.
	 */
	private GlobalTaskCount fromCursor(Cursor cursor) {
		GlobalTaskCount obj = null;
		// Getting the column indices
		int appIdInd = cursor.getColumnIndex("APP_ID");
		int formIdInd = cursor.getColumnIndex("FORM_ID");
		int assetFormIdInd = cursor.getColumnIndex("ASSET_FORM_ID");
		int taskCountInd = cursor.getColumnIndex("TASK_COUNT");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			obj = new GlobalTaskCount();
			obj.setFormId(cursor.getInt(formIdInd));
			obj.setAssetFormId(cursor.getInt(assetFormIdInd));
			obj.setTaskCount(cursor.getInt(taskCountInd));
			obj.setAppId(cursor.getInt(appIdInd));

			cursor.moveToNext();
		}
		return obj;
	}
	
	/**
	 * Reads the column aliased "count" from the last row. SUM over no rows yields NULL, which
	 * getInt turns into 0, and an empty cursor also leaves count at 0.
	 */
	private int queryCount(String sql) {
		Cursor c = db.rawQuery(sql,null);;
		int count = 0;
		c.moveToFirst();
		while (!c.isAfterLast()) {
			count = c.getInt(c.getColumnIndex("count"));
			c.moveToNext();
		}
		c.close();
		return count;
	}

	/**
	 * CONFLICT_REPLACE replaces any row that conflicts with the table's uniqueness constraint.
	 * Returns the row id, or -1 on failure.
	 */
	public long insert(GlobalTaskCount taskCount) {

		ContentValues values = new ContentValues();
		values.put("APP_ID", taskCount.getAppId());
		values.put("FORM_ID", taskCount.getFormId());
		values.put("ASSET_FORM_ID", taskCount.getAssetFormId());
		values.put("TASK_COUNT", taskCount.getTaskCount());

		// A second DataStore is created for the form lookup and reset once it is done, before the
		// insert below.
		DataStore dataStore = new DataStore(Axonator.getContext());
		dataStore.useHelper();
		
		// Without an asset form id, the form's target id is used, or else the form id itself
		if(taskCount.getAssetFormId() == 0){
			FormField formField = dataStore.findTaskByValue(taskCount.getFormId());
			// Example: form 12 with target id 40 stores ASSET_FORM_ID 40; with target id 0 it
			// stores 12.
			if(formField.getTargetId() > 0){
				values.put("ASSET_FORM_ID", formField.getTargetId());
			}else{
				values.put("ASSET_FORM_ID", taskCount.getFormId());
			}
		}
		
		dataStore.reset();
		
		return db.insertWithOnConflict("GlobalTaskCountsTable", null,
				values, SQLiteDatabase.CONFLICT_REPLACE);

	}
	
	/**
	 * Subtracts count from the stored value only if that value is above zero. The result is not
	 * clamped, so 3 minus 5 stores -2. Returns true only when the update changes a row.
	 */
	public boolean subtractCount(int formId, int count){
		GlobalTaskCount counter = this.findByFormId(formId);
		
		if(counter != null){
			int old = counter.getTaskCount();
			
			if(old > 0){
				old = old - count;
				
				ContentValues values = new ContentValues();
				
				values.put("APP_ID", counter.getAppId());
				values.put("FORM_ID", formId);
				values.put("TASK_COUNT", old);
				values.put("ASSET_FORM_ID", counter.getAssetFormId());
				
				String where = "FORM_ID = ? AND ASSET_FORM_ID = ? AND APP_ID = ? ";
				String[] whereArgs={formId+"",counter.getAssetFormId()+"",counter.getAppId()+""};
				
				// The parameter count is reused here to hold the number of updated rows.
				count = db.update("GlobalTaskCountsTable", values, where, whereArgs);

				if(count > 0){
					return true;
				}
			}		
		}
		
		return false;
	}
	
	public int deleteAll(){
		
		int count = db.delete("GlobalTaskCountsTable", null, null);

		if (count > 0) {

			Log.d(TAG, "All Global Task counts has been deleted.");
		}
		
		return count;
	}
	
	public int deleteForApp(int appId){
		
		int count = db.delete("GlobalTaskCountsTable", "APP_ID="+ appId, null);

		if (count > 0) {

			Log.d(TAG, "Global Task count deleted for: "+appId);
		}
		
		return count;
	}
	
	public int countAllTasks(){
		
		String sql = "SELECT SUM(TASK_COUNT) as count from GlobalTaskCountsTable as g INNER JOIN formsTable as f on g.ASSET_FORM_ID = f.FORM_ID and (f.FORM_TYPE = 'A' OR f.FORM_TYPE = 'SF')";
		return queryCount(sql);
	}

	public int countForApp(long appId){
		
		String sql = "SELECT SUM(TASK_COUNT) as count from GlobalTaskCountsTable as g INNER JOIN formsTable as f on g.ASSET_FORM_ID = f.FORM_ID and (f.FORM_TYPE = 'A' OR f.FORM_TYPE = 'SF') and g.APP_ID = "+appId;
		return queryCount(sql);
	}
	
	public GlobalTaskCount findByFormId(int formId) {

		GlobalTaskCount obj = null;

		String[] cols = new String[0];

		String where = "FORM_ID=" + formId;

		Cursor c = db.query("GlobalTaskCountsTable", cols, where, null, null,
				null, null);
		obj = fromCursor(c);
		c.close();

		return obj;

	}
 
	/**
	 * Adds addCount to the row found by formId, for example 4 plus 3 gives 7. The assetFormId
	 * argument is written to APP_ID and matched against APP_ID. With no row, it inserts a new one
	 * whose asset form id is 0, so insert fills it in.
	 */
	public boolean addTaskCount(int formId, int assetFormId, int addCount){
		
		GlobalTaskCount obj =  this.findByFormId(formId);
		if(obj != null){
			
			int old = obj.getTaskCount();
			int newVal = old + addCount;
			
			ContentValues values = new ContentValues();
			
			values.put("APP_ID", assetFormId);
			values.put("FORM_ID", formId);
			values.put("TASK_COUNT", newVal);
			values.put("ASSET_FORM_ID", obj.getAssetFormId());
			
			String where = "FORM_ID = ? AND ASSET_FORM_ID = ? AND APP_ID = ?";
			String[] whereArgs={formId+"",obj.getAssetFormId()+"",assetFormId+""};
			
			int count = db.update("GlobalTaskCountsTable", values, where, whereArgs);
			
			if(count > 0 ){
				return true;
			}
			
		}else{
			obj = new GlobalTaskCount();
			obj.setAppId(assetFormId);
			obj.setFormId(formId);
			obj.setTaskCount(addCount);
			this.insert(obj);
			
			return true;
		}

		return false;
		
	}
	
	
	/**
	 * Updates when any row has this form id, matching on FORM_ID and ASSET_FORM_ID. Otherwise it
	 * inserts. Returns true when a row was updated or a positive row id was returned.
	 */
	public boolean saveTaskCount(GlobalTaskCount taskCount) {
		boolean result = false;
		boolean exists = this.exists(taskCount.getFormId());
		if (exists) {

			ContentValues values = new ContentValues();
			values.put("APP_ID", taskCount.getAppId());
			values.put("FORM_ID", taskCount.getFormId());
			values.put("TASK_COUNT", taskCount.getTaskCount());
			values.put("ASSET_FORM_ID", taskCount.getAssetFormId());

			int i = db.update("GlobalTaskCountsTable", values, "FORM_ID="
					+ taskCount.getFormId() + " AND ASSET_FORM_ID="
					+ taskCount.getAssetFormId(), null);
			if (i > 0) {
				result = true;
			} else {
				result = false;
			}
			System.out.println("#Update Task count -> Updated existing one: "
					+ result);
		} else {
			long l = this.insert(taskCount);
			if (l > 0) {
				result = true;
			} else {
				result = false;
			}
			System.out.println("#Update Task count -> Added new one: " + result);
		}

		return result;
	}
	
	/**
	 * True when findByFormId finds at least one row for formId.
	 */
	public boolean exists(int formId){
		GlobalTaskCount obj =  this.findByFormId(formId);
		if(obj != null){
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Copies each link's app id, form id, assigned id and open count into a new GlobalTaskCount
	 * and stores it through the model's own save. A null or empty list does nothing.
	 */
	public void importTaskCounts(List<ReportData.AppLink> links) {

		if (links != null && links.size() > 0) {

			for (int i = 0; i < links.size(); i++) {
				ReportData.AppLink link = links.get(i);
				GlobalTaskCount taskCount = new GlobalTaskCount();
				taskCount.setAppId(link.getAppId());
				taskCount.setFormId(link.getFormId());
				taskCount.setAssetFormId(link.getAssignedId());
				taskCount.setTaskCount(link.getOpenCount());
				taskCount.save();
			}
		}
	}

	/**
	 * Unlike countAllTasks, this sum has no form-type filter, so every row with this asset form id
	 * counts.
	 */
	public int countForAssetForm(int assetFormId) {
		String sql = "SELECT SUM(TASK_COUNT) as count from GlobalTaskCountsTable WHERE ASSET_FORM_ID = "+assetFormId;
		return queryCount(sql);
	}
}
