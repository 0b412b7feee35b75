/*
 * Keeps app notifications in NotificationTable: insert replaces rows that hit a uniqueness
 * constraint, finders and counters work per app or across all apps, and several delete paths
 * exist. Notification types are stored as integer codes through Notification.toCode and turned
 * back into types with Notification.fromCode. open must run first, since every method uses the db
 * field it sets, and close leaves the connection open. deleteForApp and deleteByIdentifier also
 * call deleteOrphans, which removes an app's notifications only once that app has no row in
 * appsTable.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.Notification;

public class NotificationStore {

	private DataStore.DatabaseHelper dbHelper;
 	private final Context context;
 	/**
 	 * Null until open runs.
 	 */
 	private SQLiteDatabase db;
 	
 	/** Keeps the context and the database helper. */
 	public NotificationStore(Context context, DataStore.DatabaseHelper helper) 
 	{
 		this.context = context; 
 		dbHelper = helper;
 	}
 	
	public  NotificationStore open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	/** Does nothing; the connection stays open. */
    public void close() 
    {	
    }
	
	
	/**
	 * Stores the type as its integer code. CONFLICT_REPLACE means a row that violates the table's
	 * uniqueness constraint deletes the existing row before inserting. Returns the new row id, or
	 * -1 on failure.
	 */
	public long insert(Notification notification){
		ContentValues values = new ContentValues() ;

		values.put("NOTIFICATION_TITLE", notification.getTitle()) ;
		values.put("NOTIFICATION_DESCRIPTION", notification.getDescription()) ;
		values.put("NOTIFICATION_TYPE", Notification.toCode(notification.getType())) ;
		values.put("NOTIFICATION_IDENTIFIER", notification.getIdentifier());
		values.put("NOTIFICATION_APP_ID", notification.getAppId()) ;
		values.put("NOTIFICATION_DATE", notification.getDate()) ;
		values.put("NOTIFICATION_STATUS", notification.getStatus()) ;

		Log.d("NotificationHandler", "Notification added:" + notification.getTitle());

		return db.insertWithOnConflict("NotificationTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Removes the notifications of appId only when appsTable has no row with KEY_ID equal to
	 * appId. Example: if app 5 still has a row, the subquery counts 1 and nothing is deleted.
	 */
	public void deleteOrphans(int appId) {

		String sql = "delete from " +
							" NotificationTable" +
				" where NOTIFICATION_APP_ID = ?" +
				" and (select count(KEY_ID) from appsTable where KEY_ID = "+appId+") == 0";
		
		// The delete statement runs when the cursor is moved
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(appId)});
		if (cursor != null) {
			// The log line appears only if moveToFirst reports a row.
			if (cursor.moveToFirst()) {
				Log.d("NotificationHandler", "Missing app Notifications deleted for app:" + appId);
			}
			cursor.close();
		}

	}

	/**
	 * Deletes every notification of appId, then runs the orphan check. The returned count covers
	 * only this first delete.
	 */
	public int deleteForApp(int appId) {

		int count = db.delete("NotificationTable",
							  "NOTIFICATION_APP_ID="+ appId,
							  null) ;

		Log.d("NotificationHandler", "Notification deleted :" + appId);

		deleteOrphans(appId);

		return count;
	}

	/**
	 * The double is written through its Java string form inside quotes, so 12 becomes '12.0'. A
	 * row matches only if its stored identifier compares equal to that literal under the column's
	 * affinity.
	 */
	public int deleteByIdentifier(int appId, double identifier) {

		int count = db.delete("NotificationTable",
				   			  "NOTIFICATION_APP_ID="+ appId+
				   			  " and NOTIFICATION_IDENTIFIER='"+ identifier+"'",
								null) ;

		Log.d("NotificationHandler", "Notification added:" + appId);
		
		deleteOrphans(appId);

		return count;
	}

	/**
	 * Removes one app's notifications of a single type, matched by the type's integer code. Unlike
	 * the other per-app deletes, it does not run the orphan check.
	 */
	public int deleteByTypeForApp(int appId, Notification.NotificationType type) {
		int count = db.delete("NotificationTable",
				   "NOTIFICATION_APP_ID="+appId +	" AND NOTIFICATION_TYPE = "+Notification.toCode(type),
				   null)	;

		Log.d("NotificationHandler", "Notifications deleted of app :" + appId);
		
		return count;
	}


	/**
	 * Reads one app's notifications. The identifier is read as a double and the type code goes
	 * back through Notification.fromCode. An app with no rows gives an empty list.
	 */
	public ArrayList<Notification> findForApp(int appId) {

		String[] column = new String[]{"NOTIFICATION_APP_ID",
										"NOTIFICATION_DATE",
										"NOTIFICATION_DESCRIPTION",
										"NOTIFICATION_IDENTIFIER",
										"NOTIFICATION_STATUS",
										"NOTIFICATION_TITLE",
										"NOTIFICATION_TYPE"};

		String where = "NOTIFICATION_APP_ID="+appId;

		
		Cursor cursor = db.query("NotificationTable", column, where, null, null, null, null, null);
		
		int appIdInd = cursor.getColumnIndex("NOTIFICATION_APP_ID");
		int titleInd = cursor.getColumnIndex("NOTIFICATION_TITLE");
		int desInd = cursor.getColumnIndex("NOTIFICATION_DESCRIPTION");
		int applicationIdInd = cursor.getColumnIndex("NOTIFICATION_IDENTIFIER");
		int statusInd = cursor.getColumnIndex("NOTIFICATION_STATUS");
		int typeInd = cursor.getColumnIndex("NOTIFICATION_TYPE");
		int dateInd = cursor.getColumnIndex("NOTIFICATION_DATE");
		
		 ArrayList<Notification> List = new ArrayList<Notification> ();
		
		 cursor.moveToFirst();
		 
		 while(!cursor.isAfterLast()) {
			 
			 Notification notification = new Notification();
			 notification.setAppId(cursor.getInt(appIdInd));
			 notification.setTitle(cursor.getString(titleInd));
			 notification.setDescription(cursor.getString(desInd));
			 notification.setIdentifier(cursor.getDouble(applicationIdInd));
			 notification.setStatus(cursor.getString(statusInd));
			 notification.setType(Notification.fromCode(cursor.getInt(typeInd)));
			 notification.setDate(cursor.getString(dateInd));
			 
			 List.add(notification);
			 
			 cursor.moveToNext();
		 }
		
		cursor.close();
		return List;
	}

	/**
	 * count(*) yields one row even when nothing matches, so the result is 0 for an app with no
	 * notifications.
	 */
	public int countForApp(int appId) {
		
		String query = "select count(*) as COUNT from NotificationTable where NOTIFICATION_APP_ID = " + appId;
		 
		Cursor cursor = db.rawQuery(query, null);
		 
		int col_columnCount = cursor.getColumnIndex("COUNT") ;
		 
		if(cursor.moveToFirst()) {
			int count = cursor.getInt(col_columnCount);
			cursor.close();
			return count;
		}	
		 
		cursor.close();
		return 0;
	}

	/**
	 * Same mapping as findForApp, but for every row in the table.
	 */
	public ArrayList<Notification> findAll() {

		String[] column = new String[]{"NOTIFICATION_APP_ID",
										"NOTIFICATION_DATE",
										"NOTIFICATION_DESCRIPTION",
										"NOTIFICATION_IDENTIFIER",
										"NOTIFICATION_STATUS",
										"NOTIFICATION_TITLE",
										"NOTIFICATION_TYPE"};


		Cursor cursor = db.query("NotificationTable", column, null, null, null, null, null, null);
		
		int appIdInd = cursor.getColumnIndex("NOTIFICATION_APP_ID");
		int titleInd = cursor.getColumnIndex("NOTIFICATION_TITLE");
		int desInd = cursor.getColumnIndex("NOTIFICATION_DESCRIPTION");
		int applicationIdInd = cursor.getColumnIndex("NOTIFICATION_IDENTIFIER");
		int statusInd = cursor.getColumnIndex("NOTIFICATION_STATUS");
		int typeInd = cursor.getColumnIndex("NOTIFICATION_TYPE");
		int dateInd = cursor.getColumnIndex("NOTIFICATION_DATE");
		
		 ArrayList<Notification> List = new ArrayList<Notification> ();
		
		 cursor.moveToFirst();
		 
		 while(!cursor.isAfterLast()) {
			 
			 Notification notification = new Notification();
			 notification.setAppId(cursor.getInt(appIdInd));
			 notification.setTitle(cursor.getString(titleInd));
			 notification.setDescription(cursor.getString(desInd));
			 notification.setIdentifier(cursor.getDouble(applicationIdInd));
			 notification.setStatus(cursor.getString(statusInd));
			 notification.setType(Notification.fromCode(cursor.getInt(typeInd)));
			 notification.setDate(cursor.getString(dateInd));
			 
			 List.add(notification);
			 
			 cursor.moveToNext();
		 }
		
		cursor.close();
		return List;
	}


	/**
	 * Counts every notification across all apps.
	 */
	public int countAll() {
		
		String query = "select count(*) as COUNT from NotificationTable";
 
		Cursor cursor = db.rawQuery(query, null);
		 
		int col_columnCount = cursor.getColumnIndex("COUNT") ;
		 
		if(cursor.moveToFirst() ) {
		 	int count = cursor.getInt(col_columnCount);
			cursor.close();
			return count;
		}
		 
		cursor.close();
		return 0;
	}

	/**
	 * Removes notifications of the given type for every app at once.
	 */
	public void deleteOfType(Notification.NotificationType type) {

		db.delete("NotificationTable",
								"NOTIFICATION_TYPE="+ Notification.toCode(type),
								null) ;
	
	}
}
