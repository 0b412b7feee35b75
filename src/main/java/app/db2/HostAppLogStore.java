/*
 * Writes AppRecord objects into HostAppLogsTable as log rows and reads them back, either by form
 * id or by sync state. It also builds task log entries by joining the task, form, app,
 * workflow-instance and asset-form-object tables. open must run before any other method, because
 * every query uses the db field that open sets. close does nothing, so one opened instance can be
 * reused. Each AppRecord property goes to a fixed column, such as appName into LOG_ID and state
 * into SYNCED, and every reader relies on that same pairing. findUnsynced and markSynced together
 * move rows from SYNCED 0 to SYNCED 1.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.dorsatia.DorsaTiaBase;
import app.dorsatia.TaskLogEntry;
import app.model.AppRecord;

public class HostAppLogStore {
	
	/**
	 * Helper supplied by the caller; this class only asks it for a writable database.
	 */
	private DataStore.DatabaseHelper dbHelper;
 	private final Context context;
 	/**
 	 * Null until open runs; every query and update below goes through it.
 	 */
 	private SQLiteDatabase db;
 	
 	/** Keeps the context and the database helper. */
 	public HostAppLogStore(Context context, DataStore.DatabaseHelper helper) 
 	{
 		this.context = context; 
 		dbHelper = helper;
 	}
 	
	/**
	 * Returns this so construction and opening can be chained; getWritableDatabase may create or
	 * upgrade the database on first use.
	 */
	public  HostAppLogStore open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/** Does nothing; the connection stays open. */
    public void close() 
    {	
    }
    
	/**
	 * Stores one record using the property-to-column pairing that findByFormId and findUnsynced
	 * read back, for example getState into SYNCED and getVersion into FORM_ID. Returns the new row
	 * id, or -1 if the insert fails.
	 */
	public long insert(AppRecord appRecord){
		ContentValues values = new ContentValues();
		
		values.put("LOG_ID", appRecord.getAppName()) ;
		values.put("SYNCED", appRecord.getState());
		values.put("TITLE", appRecord.getOwner());
		values.put("SUB_TITLE", appRecord.getCategory());
		values.put("LOG_TYPE", appRecord.getCreatedBy());
		values.put("DESCRIPTION", appRecord.getCreatedAt());
		values.put("CREATED_DATE", appRecord.getTimestamp());
		values.put("FORM_ID", appRecord.getVersion());
		values.put("FORM_NAME", appRecord.getVersionName());
		values.put("RELATED_ENTITY", appRecord.getIcon());
		values.put("RELATED_ENTITY_TYPE", appRecord.getIconUrl());
		values.put("APP_ID", appRecord.getFormCount());
		values.put("APP_VERSION", appRecord.getLastSync());
		values.put("SUB_TYPE", appRecord.getShareUrl());
		values.put("ACCOUNT_ID", appRecord.getRank());
		values.put("APP_VERSION_STATUS", appRecord.getDescription());
		values.put("USER", appRecord.getContactEmail());
		
		// The null column hack is not needed here, because the values always hold all seventeen
		// columns.
		return db.insert("HostAppLogsTable", null, values);	
	}
	
	/**
	 * Returns the log rows whose FORM_ID equals formId, which insert fills from getVersion. Only
	 * six columns are read into each AppRecord, and the other properties are not set.
	 */
	public ArrayList<AppRecord> findByFormId(int formId){
		
		String columns[] = new String[]{"LOG_ID","TITLE","LOG_TYPE","SUB_TITLE","CREATED_DATE", "APP_VERSION_STATUS"};
		 String where = "FORM_ID = ?";
		 // The int is bound as a string argument, so 42 becomes "42" in the WHERE clause.
		 String whereArgs[] = new String[]{formId+""};
		 
		 Cursor c = db.query("HostAppLogsTable", columns, where, whereArgs, null, null, null);
		 
		 int appNameIndex = c.getColumnIndex("LOG_ID");
		 int ownerIndex = c.getColumnIndex("TITLE");
		 int createdByIndex = c.getColumnIndex("LOG_TYPE");
		 int categoryIndex = c.getColumnIndex("SUB_TITLE");
		 int createdDateIndex = c.getColumnIndex("CREATED_DATE");
		 int statusIndex = c.getColumnIndex("APP_VERSION_STATUS");
		 
		 ArrayList<AppRecord> appRecords = new ArrayList<AppRecord>();
		 
		 // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
		 // skipped and an empty list is returned.
		 c.moveToFirst();
		 
		 while(!c.isAfterLast()){
			 AppRecord appLogItem = new AppRecord();
			 appLogItem.setAppName( c.getString(appNameIndex));
			 appLogItem.setOwner(c.getString(ownerIndex));
			 appLogItem.setCreatedBy(c.getString(createdByIndex));
			 appLogItem.setCategory(c.getString(categoryIndex));
			 appLogItem.setTimestamp(c.getLong(createdDateIndex));
			 appLogItem.setDescription(c.getString(statusIndex));
			 
			 appRecords.add(appLogItem);
			 
			 c.moveToNext();
		 }
		 c.close();
		 
		return appRecords;
	}
	
	/**
	 * Builds one TaskLogEntry per task whose guid is in taskIds. Because all four joins are inner
	 * joins, a task without a matching form, app, workflow instance and asset form object is left
	 * out.
	 */
	public Collection<? extends DorsaTiaBase> findTasksByGuids(String taskIds) {
		
		List<DorsaTiaBase> logs = new ArrayList<DorsaTiaBase>(); 
		
		String query = "SELECT " +
						"taskTable.KEY_STATUS as is_rejected, " +
						" taskTable.TRACKING_ACTION_VERB as action_name, " +
						" formsTable.TRACK_ASSET_ID as form_id, " +
						" formsTable.FORM_NAME as form_name, " +
						" appTable.KEY_ID as app_id, " +
						" appTable.APP_VERSION as app_version, " +
						" appTable.appVersionStatus as app_version_status, " +
						" appTable.account_id as account_id, " +
						" afoTableForm.ASSET_FORM_OBJECT_TITLE as asset_name " +
						"FROM TaskTable as taskTable " +
						"JOIN formsTable as formsTable ON formsTable.FORM_ID = taskTable.FORM_ID " +
						"JOIN appsTable as appTable ON appTable.KEY_ID = formsTable.APP_ID " +
						"JOIN WorkFlowInstanceTable as wfiTable ON wfiTable.WORKFLOW_INSTANCE_ID = taskTable.WORKFLOW_INSTANCE " +
						"JOIN AssetFormObjectsTable as afoTableForm ON afoTableForm.ASSET_FORM_OBJECT_UID = wfiTable.ASSET_FORM_OBJECT_ID " +
						"where taskTable.guid in ("+ taskIds +")";
		
		Cursor cursor = db.rawQuery(query, null); 
		
		int form_id = cursor.getColumnIndex("form_id") ;
		int form_name = cursor.getColumnIndex("form_name") ;
		int app_id = cursor.getColumnIndex("app_id") ;
		int app_version = cursor.getColumnIndex("app_version") ;
		int app_version_status = cursor.getColumnIndex("app_version_status") ;
		int account_id = cursor.getColumnIndex("account_id") ;
		int asset_name = cursor.getColumnIndex("asset_name") ;
		int action_name = cursor.getColumnIndex("action_name") ;
		int is_rejected = cursor.getColumnIndex("is_rejected") ;
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			// DorsaTiaBase keeps the form id in accountId, the form name in appId, the app id in
			// appVersionId, the account id in versionStatus and the app version status in
			// accountName (see DorsaTiaFactory).
			TaskLogEntry log = new TaskLogEntry();
			log.setAccountId(cursor.getInt(form_id));
			log.setAppId(cursor.getString(form_name));
			
			log.setAppVersionId(cursor.getInt(app_id));
			log.setAppVersion(cursor.getString(app_version));
			
			log.setVersionStatus(cursor.getInt(account_id));
			
			log.setAccountName(cursor.getString(app_version_status));
			log.setSubjectName(cursor.getString(asset_name));
			log.setTaskName(cursor.getString(action_name));
			// KEY_STATUS is read as a string, whatever its stored type.
			log.setStatus(cursor.getString(is_rejected));
			
			logs.add(log);
			cursor.moveToNext();
		}
		cursor.close();
		
		return logs;
	}

	/**
	 * Returns every row with SYNCED 0, all seventeen columns mapped back into AppRecord. When
	 * sendIfSmall is false, a batch of fewer than two rows is held back.
	 */
	public ArrayList<AppRecord> findUnsynced(boolean sendIfSmall) {
		 		 
		String columns[] = new String[]{"LOG_ID","TITLE","SUB_TITLE","LOG_TYPE","DESCRIPTION","CREATED_DATE",
						"FORM_ID","FORM_NAME","RELATED_ENTITY","RELATED_ENTITY_TYPE","APP_ID","APP_VERSION",
						"SUB_TYPE","ACCOUNT_ID", "SYNCED", "APP_VERSION_STATUS", "USER"};
		 
		String where = "SYNCED = ?";
		// SYNCED is compared against the bound string "0".
		String whereArgs[] = new String[]{0+""};
		 
		Cursor c = db.query("HostAppLogsTable", columns, where, whereArgs, null, null, null, null);
		 
		int appNameIndex = c.getColumnIndex("LOG_ID");
		int ownerIndex = c.getColumnIndex("TITLE");
		int categoryIndex = c.getColumnIndex("SUB_TITLE");
		int createdByIndex = c.getColumnIndex("LOG_TYPE");
		int descriptionIndex = c.getColumnIndex("DESCRIPTION");
		int createdDateIndex = c.getColumnIndex("CREATED_DATE");
		int versionIndex = c.getColumnIndex("FORM_ID");
		int versionNameIndex = c.getColumnIndex("FORM_NAME");
		int iconIndex = c.getColumnIndex("RELATED_ENTITY");
		int iconUrlIndex = c.getColumnIndex("RELATED_ENTITY_TYPE");
		int formCountIndex = c.getColumnIndex("APP_ID");
		int lastSyncIndex = c.getColumnIndex("APP_VERSION");
		int shareUrlIndex = c.getColumnIndex("SUB_TYPE");
		int rankIndex = c.getColumnIndex("ACCOUNT_ID");
		int stateIndex = c.getColumnIndex("SYNCED") ;
		int statusIndex = c.getColumnIndex("APP_VERSION_STATUS");
		int contactEmailIndex = c.getColumnIndex("USER");
		 
		ArrayList<AppRecord> appRecords = new ArrayList<AppRecord>();
		
		// Fewer than two unsynced entries are only returned when sendIfSmall is set
		if (!sendIfSmall && c.getCount() < 2){
			// Example: with one unsynced row and sendIfSmall false, the cursor is closed here and
			// an empty list returned; with sendIfSmall true, that one record comes back.
			c.close();
			return appRecords;
		}
		
		c.moveToFirst();
		 
		while(!c.isAfterLast()){
			AppRecord appLogItem = new AppRecord();
			appLogItem.setAppName( c.getString(appNameIndex));
			appLogItem.setOwner(c.getString(ownerIndex));
			appLogItem.setCategory(c.getString(categoryIndex));
			appLogItem.setCreatedBy(c.getString(createdByIndex));
			appLogItem.setCreatedAt(c.getString(descriptionIndex));
			appLogItem.setTimestamp(c.getLong(createdDateIndex));
			appLogItem.setVersion(c.getInt(versionIndex));
			appLogItem.setVersionName(c.getString(versionNameIndex));
			appLogItem.setIcon(c.getString(iconIndex));
			appLogItem.setIconUrl(c.getString(iconUrlIndex));
			appLogItem.setFormCount(c.getInt(formCountIndex));
			appLogItem.setLastSync(c.getString(lastSyncIndex));
			appLogItem.setShareUrl(c.getString(shareUrlIndex));
			appLogItem.setRank(c.getInt(rankIndex));
			// The stored SYNCED value is copied into state, so records returned here have state 0.
			appLogItem.setState(c.getInt(stateIndex));
			appLogItem.setDescription(c.getString(statusIndex));
			appLogItem.setContactEmail(c.getString(contactEmailIndex));
			 
			appRecords.add(appLogItem);
			 
			c.moveToNext();
		}
		c.close();
		 
		return appRecords;
	}

	/**
	 * Sets SYNCED to 1 on every row whose LOG_ID is in ids. ids is spliced verbatim into IN (...)
	 * and must already be a comma-separated list of SQL literals. Rows not listed keep SYNCED 0
	 * and are returned by findUnsynced again.
	 */
	public void markSynced(String ids) {
		ContentValues values = new ContentValues();
		
		values.put("SYNCED", 1);
		
		db.update("HostAppLogsTable",values, "LOG_ID IN (" + ids + ")" , null);
	}
	

}
