/*
 * Reads and writes app rows in "appsTable", converting between cursor rows and FormSummary
 * objects. open() must run first because every query goes through the database field it sets.
 * close() leaves the database open. readApps() and toContentValues() keep the column-to-field
 * mapping in both directions, and the insert and update paths share toContentValues(). Badge
 * counts are changed by reading the stored value and writing back the new one. Download status is
 * set either from a form-count comparison against "formsTable" or for an explicit set of ids.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FormSummary;
import app.util.AppUtils;

public class AppsHandler {

	// Database fields

	private SQLiteDatabase database;
	/**
	 * Supplies the writable database in open(). The context is only used for the toast in
	 * updateApp().
	 */
	private DataStore.DatabaseHelper openHelper;
	private final Context context;

	public AppsHandler(Context context,DataStore.DatabaseHelper openHelper) {
		this.context = context;
		this.openHelper = openHelper;
	}

	/**
	 * Until this runs, database is null and every other method throws a NullPointerException. It
	 * returns this so a call can be chained, e.g. new AppsHandler(ctx,
	 * helper).open().getAllApps().
	 */
	public AppsHandler open() {
		database = openHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Does nothing, so the database obtained in open() stays open and remains owned by the helper.
	 */
	public void close() {
	}


	/**
	 * Builds one FormSummary per row, starting from the first row whatever the cursor's current
	 * position. The caller owns the cursor and must close it. With no rows it returns the
	 * immutable Collections.emptyList(), so callers must not add to the result.
	 */
	private List<FormSummary> readApps(Cursor cursor) {
		int count = cursor.getCount();
		List<FormSummary> apps = new ArrayList<>(count);
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			return Collections.emptyList();
		}
		do {
			FormSummary app = new FormSummary();
			app.setId(cursor.getInt(cursor.getColumnIndex("KEY_ID")));
			app.setName(cursor.getString(cursor.getColumnIndex("APP_TITLE")));
			// The version is read as a double and then turned into text, so a stored value of 3
			// comes back as "3.0".
			app.setVersion(String.valueOf(cursor.getDouble(cursor.getColumnIndex("APP_VERSION"))));
			app.setLocalState(cursor.getInt(cursor.getColumnIndex("KEY_BADGE_COUNT")));
			app.setDescription(cursor.getString(cursor.getColumnIndex("KEY_DESCRIPTION")));
			app.setInfoText(cursor.getString(cursor.getColumnIndex("KEY_ICON")));
			app.setOwner(cursor.getString(cursor.getColumnIndex("KEY_OWNER")));
			app.setVersionUrl(cursor.getString(cursor.getColumnIndex("KEY_VIDEO_URL")));
			// Only the exact value 1 counts as active; 0, any other number or a NULL column (read
			// as 0) gives false.
			app.setActive(cursor.getInt(cursor.getColumnIndex("CREATE_RIGHT")) == 1);
			app.setAuthToken(cursor.getString(cursor.getColumnIndex("theme")));
			// The style is built from the value just stored as the auth token (the "theme"
			// column), so this line must stay after setAuthToken.
			app.setStyle(new FormSummary.BackgroundStyle(app.getAuthToken()));
			app.setAvatarStyle(cursor.getString(cursor.getColumnIndex("appVersionStatus")));
			app.setPageCount(cursor.getInt(cursor.getColumnIndex("publishedForTestCount")));
			app.setAccountId(cursor.getInt(cursor.getColumnIndex("account_id")));
			app.setMainView(cursor.getString(cursor.getColumnIndex("metadataValue")));
			app.setHam(cursor.getString(cursor.getColumnIndex("manifest")));
			app.setStatus(cursor.getString(cursor.getColumnIndex("app_download_status")));
			app.setTotalFormCount(cursor.getInt(cursor.getColumnIndex("total_form_count")));
			app.setAccountName(cursor.getString(cursor.getColumnIndex("organization_name")));
			apps.add(app);
		} while(cursor.moveToNext());
		return apps;
	}

	/**
	 * @return count of asset form objects
	 */
	public long countAssetFormObjects(long appId){
		// The inner query lists asset form objects that belong to forms of type 'A' in the given
		// app. The outer query below wraps it so that only the number of such rows comes back.
		String sql = "select afo.ASSET_FORM_OBJECT_ID,afo.ASSET_FORM_ID,form.APP_ID from AssetFormObjectsTable as afo,formsTable as form where afo.ASSET_FORM_ID=form.FORM_ID and  form.APP_ID=" + appId
						+" and form.FORM_TYPE='A'";

		sql = "select count(*) as count from( " +
				" "+sql+" "+
				")";

		// COUNT yields a single row. The loop keeps the last value read, and val stays 0 if no row
		// is returned.
		Cursor c = database.rawQuery(sql,new String[]{});
		c.moveToFirst();
		long val=0;
		while (c.isAfterLast() == false) {
			val=c.getInt(c.getColumnIndex("count"));
			c.moveToNext();
		}
		c.close();
		return val;
	}


	/**
	 * A null app returns -1 without touching the database, the same value SQLiteDatabase.insert
	 * returns on failure. toContentValues() leaves out KEY_ID, so the app's own id is added here
	 * explicitly.
	 */
	public long insertApp(FormSummary app) {
		if (app == null) {
			return -1L;
		}
		ContentValues initialValues = toContentValues(app);
		initialValues.put("KEY_ID", app.getId());
		AppUtils.logMessage("New App added : " + app.getName());
		return database.insert("appsTable", null,	initialValues);
	}

	/**
	 * Decrements the badge count of the given app.
	 */
	public int decrementBadgeCount(long appId) {
		// This is a read then a write. For a missing app getBadgeCount() yields 0, the update
		// matches no row and 0 is returned. The value is not clamped, so a stored count of 0
		// becomes -1.
		int oldCount = getBadgeCount(appId);
		int decrementedCount = oldCount - 1;
		ContentValues values = new ContentValues();
		values.put("KEY_BADGE_COUNT", decrementedCount);
		Log.d("AppsHandler","App badge count decremented :"+appId);
		return this.database.update("appsTable", values, "KEY_ID=" + appId, null);
	}

	/**
	 * Returns the number of rows removed, and logs only when at least one row went.
	 */
	public int deleteApp(int id) {
		int rc = this.database.delete("appsTable", "KEY_ID=" + id, null);
		if(rc > 0)
			Log.d("AppsHandler","App deleted from local db : "+id);
		return rc;
	}

	/**
	 * Returns null when no row matches. try-with-resources closes the cursor even if mapping
	 * throws.
	 */
	public FormSummary getApp(long id) {
		try (Cursor cursor = this.database.query("appsTable", null, "KEY_ID=" + id, null, null, null, null)) {
			List<FormSummary> apps = readApps(cursor);
			if(apps.isEmpty()) return null;
			return apps.get(0);
		}
	}

	/**
	 * Matches ids whose appVersionStatus equals the argument, bound as a parameter. The cursor is
	 * closed after the loop.
	 */
	public List<Integer> getIdsByStatus(String status) {
		String columns[]={"KEY_ID"};
		Cursor c = this.database.query("appsTable", columns, "appVersionStatus=?", new String[]{status}, null, null, null);
		int iRow = c.getColumnIndex("KEY_ID");
		List<Integer> values=new ArrayList<>();
		for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
			values.add(c.getInt(iRow));
		}
		c.close();
		return values;
	}

	/**
	 * Returns every app ordered by KEY_ID ascending. The list is empty (and immutable) when the
	 * table has no rows.
	 */
	public List<FormSummary> getAllApps() {
		try (Cursor cursor = database.query("appsTable",
				null, null, null, null, null,
				"KEY_ID ASC")) {
			return readApps(cursor);
		}
	}

	/**
	 * Builds a JSON array of {a: id, v: version, ptc: published-for-test count, avs: version
	 * status} for apps whose download status differs from "not_downloaded". Under SQL rules, rows
	 * with a NULL status also fail the != test and are left out.
	 */
	public JSONArray getNotDownloadedApps() {
		String columns[]= {"KEY_ID","APP_VERSION","publishedForTestCount", "appVersionStatus","app_download_status"};
		String[] whereArgs={"not_downloaded"};
		Cursor c = this.database.query("appsTable", columns, "app_download_status != ?", whereArgs, null, null, null);
		int iRow = c.getColumnIndex("KEY_ID");
		int iVer = c.getColumnIndex("APP_VERSION");
		int iPtc = c.getColumnIndex("publishedForTestCount");
		int iAvs = c.getColumnIndex("appVersionStatus");
		JSONArray jArray = new JSONArray();
		for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("a", c.getInt(iRow));
				// Unlike readApps(), the version is read here as stored text, with no double
				// conversion.
				jobj.put("v", c.getString(iVer));
				jobj.put("ptc", c.getInt(iPtc));
				jobj.put("avs", c.getString(iAvs));
				AppUtils.logMessage(c.getInt(iRow)+""+c.getString(iVer));
				jArray.put(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return jArray;
	}

	public int getBadgeCount(long appId) {
		String columns[]= {"KEY_ID","KEY_BADGE_COUNT"};
		// Returns 0 when the app has no row. If several rows matched, the last one read would win.
		Cursor c = this.database.query("appsTable", columns, "KEY_ID="+appId, null, null, null, null);
		int iBadge = c.getColumnIndex("KEY_BADGE_COUNT");
		int oldCount = 0;
		for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
			oldCount = c.getInt(iBadge);
		}
		c.close();
		return oldCount;
	}

	/**
	 * Increments the badge count of the given app.
	 */
	public int incrementBadgeCount(long appId) {
		// Works the same way as decrementBadgeCount(): 4 becomes 5, and the return value is the
		// number of rows updated (1, or 0 for an unknown id).
		int oldCount = getBadgeCount(appId);
		int decrementedCount = oldCount + 1;
		ContentValues values = new ContentValues();
		values.put("KEY_BADGE_COUNT", decrementedCount);
        Log.d("AppsHandler","App badge count updated:"+appId);
		return this.database.update("appsTable", values, "KEY_ID=" + appId, null);
	}


	/**
	 * Existence is decided by the number of rows fetched with only the key column selected.
	 */
	public boolean appExists(long appId) {
		Cursor c = this.database.query("appsTable", new String[]{"KEY_ID"}, "KEY_ID=" + appId, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count > 0;
	}

	/**
	 * Marks apps whose total form count matches their stored forms as downloaded.
	 */
	public void updateDownloadStatus() {
		// The inner join groups the form rows per app. An app with no form rows yields no group
		// and is never marked here.
		String query="select KEY_ID aId, total_form_count as afcount, app_id as formAppId, COUNT(form_id) as fcount from appsTable INNER JOIN formsTable on appsTable.KEY_ID = formsTable.APP_ID group by KEY_ID";
		Cursor result = database.rawQuery(query, null);
		int iRow = result.getColumnIndex("aId");
		int ifcount = result.getColumnIndex("afcount");
		int iFormAppId = result.getColumnIndex("formAppId");
		int ifCount = result.getColumnIndex("fcount");
		StringBuilder appIds=new StringBuilder();
		for (result.moveToFirst(); result.isAfterLast() == false; result.moveToNext()) {
			int total= result.getInt(ifcount);
			int current= result.getInt(ifCount);
			// An app is marked only when its expected total equals the forms actually stored:
			// total 3 with 3 forms qualifies, while total 3 with 2 forms does not.
			if(total==current){
				int app_id=result.getInt(iRow);
				appIds.append(app_id);
				appIds.append(",");
			}
		}
		result.close();
		AppUtils.logMessage("Updating apps status: " + appIds);
		if(appIds.length()>0){
			// The trailing comma is cut off, so for example "4,9," becomes IN (4,9).
			String queryUpdate="update appsTable set app_download_status = 'downloaded' where KEY_ID IN (" +appIds.substring(0,appIds.length() - 1) + ")";
			AppUtils.logMessage("Updating apps status - Query is: " + queryUpdate);
			Cursor resultUpdate = database.rawQuery(queryUpdate, null);
			// A rawQuery statement only runs once its cursor is moved, so moveToFirst() is what
			// actually performs the UPDATE.
			resultUpdate.moveToFirst();
			resultUpdate.close();
		}
	}
	/**
	 * Writes every mapped column except KEY_ID for the row with the app's id. It shows a toast
	 * before writing and returns the number of rows changed.
	 */
	public int updateApp(FormSummary app) {
		ContentValues cv = toContentValues(app);
		Log.d("AppsHandler","App updated:"+app.getName());
		AppUtils.showToastIfAttached(this.context,"Application Updated Successfully");
		return database.update("appsTable", cv, "KEY_ID=" + app.getId(), null);
	}


	/**
	 * Updates the download status for the given app ids.
	 */
	public int updateDownloadStatusForIds(Set<Integer> app_ids, String status) {
		// Ids are joined as "1,2,3," and the last comma is dropped below. A null element becomes
		// "null", and parseInt then throws NumberFormatException.
		StringBuilder ids=new StringBuilder();
		for (Integer app_id : app_ids) {
			String aId_string = "" + app_id;
			int aId_int = Integer.parseInt(aId_string);
			ids.append(aId_int);
			ids.append(",");
		}
		ContentValues values = new ContentValues();
		values.put("app_download_status", status);
		Log.d("AppsHandler","App Status updated App id -> "+app_ids);
        // An empty set returns -1 and the database is not touched. Otherwise the method returns
        // the number of rows updated.
        return (ids.length() > 0)?this.database.update("appsTable", values, "KEY_ID in (" +ids.substring(0,ids.length() - 1) + ")", null):-1;
	}



	/**
	 * This is the reverse of readApps(), except that KEY_ID is never included, so an update can
	 * never change the key and insertApp() has to add it itself.
	 */
	private ContentValues toContentValues(FormSummary app) {
		ContentValues values = new ContentValues();
		values.put("APP_TITLE", app.getName());
		values.put("APP_VERSION", app.getVersion());
		values.put("KEY_DESCRIPTION", app.getDescription());
		values.put("KEY_ICON", app.getInfoText());
		values.put("KEY_BADGE_COUNT", app.getLocalState());
		values.put("KEY_OWNER", app.getOwner());
		values.put("KEY_VIDEO_URL", app.getVersionUrl());
		values.put("CREATE_RIGHT", app.getActive());
		values.put("theme", app.getAuthToken());
		values.put("appVersionStatus", app.getAvatarStyle());
		values.put("publishedForTestCount", app.getPageCount());
		values.put("account_id", app.getAccountId());
		values.put("metadataValue", app.getMainView());
		values.put("manifest", app.getHam());
		values.put("total_form_count", app.getTotalFormCount());
		values.put("app_download_status", app.getStatus());
		values.put("organization_name",app.getAccountName());
		return values;
	}
}
