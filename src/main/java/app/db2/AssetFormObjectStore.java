/*
 * Reads and writes rows of AssetFormObjectsTable, mapping each row to a FormRecord and back, and
 * builds the JSON payloads and counts that callers need from those rows. Rows form trees through
 * KEY_PARENT_ASSET_OBJECT_UID, and several methods walk these links. collectDraftDescendants
 * follows parent uids directly. collectAllChildren and collectChildWidgets instead rebuild a
 * record's widgets with WidgetFactory, follow the uids held in child-record and subform widgets,
 * and call each other recursively. The JSON exports put each parent entry first and follow it with
 * flat child entries fetched through DataStore. Everything goes through the database field, which
 * stays null until open() runs, so open() must come before any other call.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.form.ChildFormWidget;
import app.form.SubformElement;
import app.form.Widget;
import app.dorsatia.AssetLogEntry;
import app.logging.Logger;
import app.model.FormRecord;
import app.util.AppUtils;
import app.util.WidgetFactory;

/**
 * Accessor for the {@code AssetFormObjectsTable} table — stored asset-form
 * objects (a saved form on an asset), their JSON and parent links.
 */
public class AssetFormObjectStore {

    private final Context context;
    /**
     * Source of the writable database; only open() reads it.
     */
    private DataStore.DatabaseHelper dbHelper;
    /**
     * Null until open() assigns it. Every query, insert, update and delete in this class
     * dereferences it, so calling any of them first throws a NullPointerException.
     */
    private SQLiteDatabase database;

    /**
     * Only stores the helper and the context; no database is opened here, so open() must be called
     * before use.
     */
    public AssetFormObjectStore(Context context, DataStore.DatabaseHelper databaseHelper) {
        this.context = context;
        this.dbHelper = databaseHelper;
    }

    /** Shared cursor loop used by the id/status/uid based asset-form-object queries. */
    private List<FormRecord> queryAssetObjects(String sql) {
        // No bound arguments, so any value in the SQL must already be embedded as a literal, as
        // collectDraftDescendants and getChildObjects do.
        return queryAssetObjects(sql, null);
    }

    /** Same cursor loop as {@link #queryAssetObjects(String)}, with bound selection arguments. */
    private List<FormRecord> queryAssetObjects(String sql, String[] selectionArgs) {
        // The SQL may select extra columns or join other tables. Columns are located by name
        // below, so their order in the result does not matter.
        Cursor cursor = database.rawQuery(sql, selectionArgs);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        // Latitude lives in the ASSET_FORM_OBJECT_FIELD_JSON column. insertRecord and updateRecord
        // write getLatitude() there, and every reader in this class takes it back from the same
        // column.
        int ASSET_FORM_OBJECT_LATITUDE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");
        int KEY_PARENT_ASSET_OBJECT_UID = cursor
                .getColumnIndex("KEY_PARENT_ASSET_OBJECT_UID");
        int PICTURE_URI = cursor.getColumnIndex("PICTURE_URI");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE");
        List<FormRecord> assetFormObjects = new ArrayList<>();
        // On an empty result, moveToFirst leaves the cursor after the last row. The loop is then
        // skipped and an empty list is returned after the cursor is closed.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // A fresh FormRecord per row. This mapper fills form code, origin and picture, which
            // getObjectsForApp leaves unset.
            FormRecord record = new FormRecord();
            record.setSavedId(cursor.getInt(ASSET_FORM_OBJECT_ID));
            record.setUniqueId(cursor.getString(ASSET_FORM_OBJECT_UID));
            record.setFormType(cursor.getString(ASSET_FORM_OBJECT_TITLE));
            record.setFormStatus(cursor.getString(ASSET_FORM_OBJECT_SUBTITLE));
            record.setFormId(cursor.getInt(ASSET_FORM_ID));
            record.setFieldsJson((cursor.getString(FIELD_VALUE_JSON)));
            record.setLongitude(cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));
            record.setLatitude(cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
            record.setFormCode(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS));
            record.setFormOrigin(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE));
            record.setSaveState(cursor.getString(KEY_STATUS_SAVE_STATE));
            record.setParentId(cursor
                    .getString(KEY_PARENT_ASSET_OBJECT_UID));
            record.setPicture(cursor.getString(PICTURE_URI));

            assetFormObjects.add(record);

            cursor.moveToNext();
        }
        cursor.close();
        return assetFormObjects;
    }

    /**
     * Turns JSON array text such as ["u1","u2"] into the list [u1, u2]. Null gives an empty list.
     * Text that fails to parse prints a stack trace and returns whatever was added before the
     * failure, which is nothing if the array itself cannot be read.
     */
    private List<String> parseStringArray(String str) {
        List<String> list = new ArrayList<>();
        if (str == null) return list;
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return list;
    }

    /**
     * Recursively scans a built widget tree for child and subform widgets,
     * collecting the child records they reference into {@code childData}.
     * Used by {@link #collectAllChildren}.
     */
    private void collectChildWidgets(FormRecord formRecord, List<Widget> object, List<FormRecord> childData) {
        // A null widget list, as can come from a failed build, contributes nothing.
        if (object == null) return;
        for (Widget widget : object) {
            // Child-record widgets and the types accepted by AppUtils.isCharacteristicWidgetType
            // are both handled as ChildFormWidget. Every widget of these types must be that class,
            // or the cast throws.
            if ("childrecords-widget".equals(widget.getType()) || AppUtils.isCharacteristicWidgetType(widget.getType())) {
                ChildFormWidget fw = (ChildFormWidget) widget;
                // The widget value holds the child uids as a JSON array; a null or unreadable
                // value yields no uids.
                List<String> keyValue = parseStringArray(widget.getValue());
                // Only rows of the widget's child form that are still DRAFT and whose uid is
                // listed are taken. For example, child form 12 with value ["a","b"] returns the
                // DRAFT rows a and b of form 12.
                List<FormRecord> childRecords = getObjectsByFormAndStatus(fw.getChildForm(), "DRAFT", keyValue);
                childData.addAll(childRecords);
                for (FormRecord nestedChild : childRecords) {
                    // Each child's own widgets are scanned by collectAllChildren, which reloads
                    // the child by row id. Descendants are therefore appended after the whole
                    // batch of their parent's direct children.
                    collectAllChildren(nestedChild.getSavedId(), childData);
                }
            } else if ("subform-widget".equals(widget.getType())) {
                SubformElement sbf = (SubformElement) widget;
                JSONArray subformFields;
                try {
                    // On a parse failure the array becomes null and is still handed to the widget
                    // factory.
                    subformFields = new JSONArray(sbf.getValue());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    subformFields = null;
                }
                ArrayList<Widget> subformWidgets;
                try {
                    // Subform widgets are built with the enclosing record's form id and uid, since
                    // the subform has no row of its own.
                    subformWidgets = WidgetFactory.loadWidgets(subformFields, formRecord.getFormId(), formRecord.getUniqueId(), false);
                } catch (WidgetFactory.WidgetBuildException e) {
                    e.printStackTrace();
                    // The build exception carries the widgets that were built, so children
                    // referenced by them are still collected.
                    subformWidgets = e.getWidgetArrayList();
                }
                // Recursing here reaches subforms nested inside subforms, to any depth.
                collectChildWidgets(formRecord, subformWidgets, childData);
            }
        }
    }

    /**
     * Serialises the asset-form-object children of the given row
     * into {@code child} as flat {@code {afoid, fid, ff, parent_id, parent_form_object_id}} entries.
     */
    private void appendChildrenJson(long parentSavedObjectId, JSONArray child, String assetFormObjectUId, int AFOS_FORM_ID) throws JSONException {
        // The list starts empty and is handed to DataStore.saveItems with the parent row id;
        // whatever it holds afterwards is serialised below.
        List<FormRecord> childRecordsData = new ArrayList<>();
        // A separate DataStore is created for each call, with useHelper() before the lookup and
        // reset() after it.
        DataStore myDb = new DataStore(Axonator.getContext());
        myDb.useHelper();

        myDb.saveItems(parentSavedObjectId, childRecordsData);
        myDb.reset();

        for (FormRecord record : childRecordsData) {
            // Each child becomes a flat entry: parent_id carries the parent's form id and
            // parent_form_object_id carries the parent's uid.
            JSONObject tfo = new JSONObject();

            tfo.put("afoid", record.getUniqueId());
            tfo.put("fid", record.getFormId());
            tfo.put("parent_id", AFOS_FORM_ID);
            tfo.put("parent_form_object_id", assetFormObjectUId);
            // Every pair of adjacent single quotes is removed before parsing, so stored text
            // [{"v":"it''s"}] becomes [{"v":"its"}]. Text that is still not a JSON array throws a
            // JSONException to the caller.
            tfo.put("ff", new JSONArray(record.getFieldsJson().replaceAll("''", "")));

            child.put(tfo);
        }
    }

    /**
     * Recursively collects the DRAFT descendants of the given asset-form-object
     * uid into {@code childRecordsData}.
     */
    public void collectDraftDescendants(String uid, List<FormRecord> childRecordsData) {
        // Selects the direct children of uid that are DRAFT. The uid is embedded in quotes, so it
        // is matched as text.
        String sql = "select * from "
                + "AssetFormObjectsTable" + " as afo where "
                + "afo."
                + "KEY_PARENT_ASSET_OBJECT_UID" + " = '"
                + uid
                + "' and afo."
                + "KEY_STATUS" + "='" + "DRAFT" + "'";
        List<FormRecord> formRecords = queryAssetObjects(sql);
        childRecordsData.addAll(formRecords);
        // A whole level is added before going deeper. For a root with children C1 and C2, where C1
        // has a child D, the list becomes [C1, C2, D]. A child with no DRAFT children adds nothing
        // and ends its branch.
        for (FormRecord formRecord : formRecords) {
            collectDraftDescendants(formRecord.getUniqueId(), childRecordsData);
        }
    }

    /**
     * Builds one JSON object for the row whose ASSET_FORM_OBJECT_UID equals uid, with keys tfoid,
     * fid, fot, fost, ff, afoid, folat, folnt and childs. afoid is the caller's value, not a
     * column. The result is null when no row matches.
     */
    public JSONObject getAssetFormObjectJson(String uid, String afoid) {
        JSONObject returnValue = null;
        String[] columns = { "ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_OBJECT_TITLE", "ASSET_FORM_OBJECT_SUBTITLE", "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_LONGITUDE", "ASSET_FORM_OBJECT_FIELD_JSON" };
        String where = "ASSET_FORM_OBJECT_UID" + "='" + uid + "'";
        // Only the listed columns are read; status, parent and picture are not part of this
        // object.
        Cursor cursor = database.query("AssetFormObjectsTable", columns, where, null, null, null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        int ASSET_FORM_OBJECT_LATITUDE = cursor.getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");

        cursor.moveToFirst();
        // If several rows share the uid, each pass replaces returnValue, so the last row wins.
        while (!cursor.isAfterLast()) {
            try {
                // The object is assigned before it is filled. A JSONException part-way through
                // therefore leaves a partly filled object, which is still returned if this was the
                // last row.
                returnValue = new JSONObject();
                returnValue.put("tfoid", cursor.getString(ASSET_FORM_OBJECT_UID));
                returnValue.put("fid",  cursor.getInt(ASSET_FORM_ID));
                String title = cursor.getString(ASSET_FORM_OBJECT_TITLE);
                // Null title and subtitle become empty strings, so fot and fost are present even
                // for null columns.
                if (title == null) title = "";
                returnValue.put("fot", title);

                String subtitle = cursor.getString(ASSET_FORM_OBJECT_SUBTITLE);
                if (subtitle == null) subtitle = "";
                returnValue.put("fost", subtitle);

                String jsonString = cursor.getString(FIELD_VALUE_JSON);
                // ff holds the stored field JSON as a parsed array after paired single quotes are
                // removed, the same cleanup the child entries get.
                returnValue.put("ff", new JSONArray(jsonString.replaceAll("''", "")));

                returnValue.put("afoid", afoid);
                // folat is read from ASSET_FORM_OBJECT_FIELD_JSON, where latitude is stored, and
                // folnt from KEY_LONGITUDE.
                returnValue.put("folat", cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
                returnValue.put("folnt", cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));

                long database_row_id = cursor.getLong(ASSET_FORM_OBJECT_ID);
                JSONArray child = new JSONArray();
                // Children are found by the row id rather than the uid, and are nested under
                // childs here, unlike the flat layout of the DONE exports.
                appendChildrenJson(database_row_id, child, cursor.getString(ASSET_FORM_OBJECT_UID), cursor.getInt(ASSET_FORM_ID));
                returnValue.put("childs", child);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        cursor.close();
        return returnValue;
    }

    /**
     * noneDoneObjects is placed inside IN ( ) as raw SQL, so it must already be a quoted,
     * comma-separated uid list such as 'a','b'. The inner joins drop rows whose form or app row is
     * missing.
     */
    public List<AssetLogEntry> getFormSummaries(String noneDoneObjects) {
        List<AssetLogEntry> assetLogHeaders = new ArrayList<>();
        String query = "SELECT formsTable.FORM_ID as form_id, "
                + " formsTable.FORM_NAME as form_name, "
                + " appTable.KEY_ID as app_id, "
                + " appTable.APP_VERSION as app_version, "
                + " appTable.appVersionStatus as app_version_status, "
                + " appTable.account_id as account_id, "
                + " afoTable.ASSET_FORM_OBJECT_TITLE as asset_name FROM AssetFormObjectsTable as afoTable"
                + " JOIN formsTable as formsTable ON formsTable.FORM_ID = afoTable.ASSET_FORM_ID"
                + " JOIN appsTable as appTable ON appTable.KEY_ID = formsTable.APP_ID"
                + " where afoTable.ASSET_FORM_OBJECT_UID in ("
                + noneDoneObjects + ")";

        Cursor cursor = database.rawQuery(query, null);

        // Columns are found by the aliases given in the SELECT list.
        int formId = cursor.getColumnIndex("form_id");
        int formName = cursor.getColumnIndex("form_name");
        int app_id = cursor.getColumnIndex("app_id");
        int app_version = cursor.getColumnIndex("app_version");
        int app_version_status = cursor.getColumnIndex("app_version_status");
        int account_id = cursor.getColumnIndex("account_id");
        int asset_name = cursor.getColumnIndex("asset_name");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Same DorsaTiaBase slots as in HostAppLogStore.findTasksByGuids.
            AssetLogEntry result = new AssetLogEntry();
            result.setAccountId(cursor.getInt(formId));
            result.setAppId(cursor.getString(formName));
            result.setAppVersionId(cursor.getInt(app_id));
            result.setAppVersion(cursor.getString(app_version));
            result.setVersionStatus(cursor.getInt(account_id));
            result.setAccountName(cursor.getString(app_version_status));
            result.setAssetName(cursor.getString(asset_name));

            assetLogHeaders.add(result);

            cursor.moveToNext();
        }

        cursor.close();
        return assetLogHeaders;
    }

    /**
     * Counts rows with the given status whose parent uid IS NULL. Unlike countPendingForApp, a
     * parent stored as an empty string does not count as a root here.
     */
    public int countOrphansByStatus(String status) {
        String query = "SELECT count(*) as COUNT FROM "
                + "AssetFormObjectsTable" + " AS afo "
                + " WHERE  "
                + " afo."
                + "KEY_STATUS" + "='" + status + "' AND "
                + "KEY_PARENT_ASSET_OBJECT_UID" + " IS NULL";
        Cursor cursor = database.rawQuery(query, null);

        int count = cursor.getColumnIndex("COUNT");
        int countResult = 0;
        // count(*) yields one row even when nothing matches, giving 0. The moveToFirst check keeps
        // 0 if no row comes back at all.
        if (cursor.moveToFirst()) {
            countResult = cursor.getInt(count);
        }

        cursor.close();

        return countResult;
    }

    /**
     * Appends, in order, every entry of each element's tfo.childs array to child and returns
     * child; a null jsonArray returns child untouched. Each element must be an object holding a
     * tfo object with a childs array. The opt lookups return null when a level is missing, and the
     * next call then throws.
     */
    public JSONArray flattenChildren(JSONArray jsonArray, JSONArray child) {
        if (jsonArray == null) return child;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject parent = jsonArray.optJSONObject(i);
            JSONArray childs = parent.optJSONObject("tfo").optJSONArray("childs");
            for (int j = 0; j < childs.length(); j++) {
                child.put(childs.optJSONObject(j));
            }
        }
        return child;
    }

    /**
     * Returns the ASSET_FORM_OBJECT_UIDs stored for the given form ids
     */
    public List<String> getAssetObjectUids(List<Integer> allFormIds) {
        // The ids are joined as plain numbers, so [3, 5] gives ASSET_FORM_ID IN (3, 5). An empty
        // list leaves the parentheses empty.
        String query = "SELECT " + "ASSET_FORM_OBJECT_UID"
                + " FROM " + "AssetFormObjectsTable"
                + " WHERE " + "ASSET_FORM_ID" + " IN ("
                + TextUtils.join(", ", allFormIds) + ")";

        Cursor cursor = database.rawQuery(query, null);

        int ASSET_FORM_OBJECT_UID = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_UID");

        List<String> uids = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            uids.add(cursor.getString(ASSET_FORM_OBJECT_UID));

            cursor.moveToNext();

        }
        cursor.close();
        return uids;
    }

    /**
     * True when at least one row has this uid. The loop runs only while rows remain, so an empty
     * cursor leaves the result false.
     */
    public boolean existsByUid(String AFO_ASSET_FORM_OBJECT_UID) {
        // The uid is embedded in single quotes in the selection.
        Cursor c = database.query("AssetFormObjectsTable", null, "ASSET_FORM_OBJECT_UID" + "='"
                + AFO_ASSET_FORM_OBJECT_UID + "'", null, null, null, null, null);
        c.moveToFirst();
        boolean result = false;
        while (!c.isAfterLast()) {
            c.moveToNext();
            result = true;
        }
        c.close();
        return result;
    }

    /**
     * Overwrites the row whose ASSET_FORM_OBJECT_ID equals the record's saved id with all of the
     * record's mapped fields. The uid column is not written, so it keeps its stored value.
     */
    public void updateRecord(FormRecord formRecord) {
        ContentValues values = new ContentValues();
        values.put("ASSET_FORM_OBJECT_ID", Long.valueOf(formRecord.getSavedId()));
        values.put("ASSET_FORM_OBJECT_TITLE", formRecord.getFormType());
        values.put("ASSET_FORM_OBJECT_SUBTITLE", formRecord.getFormStatus());
        values.put("ASSET_FORM_ID", Long.valueOf(formRecord.getFormId()));
        values.put("FIELD_VALUE_JSON", formRecord.getFieldsJson());
        values.put("KEY_LONGITUDE", formRecord.getLongitude());
        // Latitude goes into ASSET_FORM_OBJECT_FIELD_JSON, the column every reader here takes it
        // from.
        values.put("ASSET_FORM_OBJECT_FIELD_JSON", formRecord.getLatitude());
        values.put("KEY_STATUS", formRecord.getSaveState());
        values.put("ASSET_FORM_OBJECT_IDENTIFIER_STATUS", formRecord.getFormCode());
        values.put("ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE", formRecord.getFormOrigin());
        values.put("KEY_PARENT_ASSET_OBJECT_UID", formRecord.getParentId());
        values.put("PICTURE_URI", formRecord.getPicture());
        Log.d("AFO_Handler", "AFO updated:" + formRecord.getSavedId());
        AppUtils.logMessage(
                "Updated AFO FF : "
                        + formRecord.getFieldsJson());
        // If no row has that saved id, nothing changes and no error is raised; the affected-row
        // count returned by update is discarded.
        database.update("AssetFormObjectsTable", values, "ASSET_FORM_OBJECT_ID" + "='"
                + formRecord.getSavedId() + "'", null);
    }

    /**
     * Writes a new row from the record and returns its row id, which is also stored on the record
     * as its saved id. The row id itself is left for the database to assign.
     */
    public long insertRecord(FormRecord record) {
        ContentValues values = new ContentValues();
        values.put("ASSET_FORM_OBJECT_UID", record.getUniqueId());
        values.put("ASSET_FORM_OBJECT_TITLE", record.getFormType());
        values.put("ASSET_FORM_OBJECT_SUBTITLE", record.getFormStatus());
        values.put("ASSET_FORM_ID", Long.valueOf(record.getFormId()));
        values.put("FIELD_VALUE_JSON", record.getFieldsJson());
        values.put("KEY_LONGITUDE", record.getLongitude());
        values.put("ASSET_FORM_OBJECT_FIELD_JSON", record.getLatitude());
        values.put("KEY_STATUS", record.getSaveState());
        values.put("KEY_PARENT_ASSET_OBJECT_UID", record.getParentId());
        values.put("PICTURE_URI", record.getPicture());
        values.put("ASSET_FORM_OBJECT_IDENTIFIER_STATUS", record.getFormCode());
        values.put("ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE", record.getFormOrigin());
        Logger.debug("AssetFormObjectsHandler", record.getFormType() + " AFO saved");

        Logger.debug("AssetFormObjectsHandler", "AFO FF : " + record.getFieldsJson());

        // With CONFLICT_REPLACE, a row that clashes with this one on a unique or primary key is
        // deleted and replaced by the new row instead of the insert failing. On error,
        // insertWithOnConflict returns -1.
        long result = database.insertWithOnConflict("AssetFormObjectsTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The record's saved id is set from the result, so after a failed insert it holds -1.
        record.setSavedId(result);

        return result;
    }

    // Delete functions

    /**
     * Delete AFO record from database, By AFO UID
     */
    public void deleteByUid(String afoUid) {
        // Every row with that uid is removed, and a uid with no row deletes nothing. The uid is
        // embedded in quotes.
        database.delete(
                "AssetFormObjectsTable",
                "ASSET_FORM_OBJECT_UID" + "= '"
                        + afoUid + "'", null);
        AppUtils.logMessage(
                "AFO deleted from local db : "
                        + afoUid);
    }


    /**
     * Removes every row belonging to the form. The id is a number, so no quotes are needed.
     */
    public void deleteByFormId(long form_id) {
        database.delete(
                "AssetFormObjectsTable",
                "ASSET_FORM_ID" + "=" + form_id, null);

        AppUtils.logMessage(
                "AFO's having form id" + form_id + " deleted from local db ");

    }

    public void deleteByFormIds(List<Integer> allFormIds) {
        // For example, [3, 5] deletes rows with ASSET_FORM_ID IN (3, 5). Unlike deleteByFormId,
        // nothing is logged here.
        String formIds = TextUtils.join(", ", allFormIds);
        database.delete(
                "AssetFormObjectsTable",
                "ASSET_FORM_ID" + " IN (" +
                        formIds + ")", null);
    }


    /**
     * Builds the same flat child entries as appendChildrenJson, but the lookup is
     * DataStore.replaceItems keyed by the parent's uid instead of its row id.
     * parent_form_object_id is the uid passed in.
     */
    public void appendChildrenJsonByUid(String parentAssetObjectUId, JSONArray child, int AFOS_FORM_ID) throws JSONException {
        List<FormRecord> childRecordsData = new ArrayList<>();
        DataStore myDb = new DataStore(Axonator.getContext());
        // A separate DataStore does the lookup and is reset before the list is serialised.
        myDb.useHelper();

        myDb.replaceItems(parentAssetObjectUId, childRecordsData);
        myDb.reset();

        for (FormRecord record : childRecordsData) {
            JSONObject tfo = new JSONObject();

            tfo.put("afoid", record.getUniqueId());
            tfo.put("fid", record.getFormId());
            tfo.put("parent_id", AFOS_FORM_ID);
            tfo.put("parent_form_object_id", parentAssetObjectUId);
            // A child whose stored fields are not a JSON array after quote stripping throws a
            // JSONException, and the remaining children are not serialised.
            tfo.put("ff", new JSONArray(record.getFieldsJson().replaceAll("''", "")));

            child.put(tfo);
        }
    }

    /**
     * Returns every asset-form object whose form belongs to appId, using an implicit join on
     * ASSET_FORM_ID = FORM_ID. Status and parent are not filtered.
     */
    public ArrayList<FormRecord> getObjectsForApp(int appId) {
        String queryTasks = "select * from AssetFormObjectsTable as afo ,formsTable as forms "
                + "where afo.ASSET_FORM_ID= forms.FORM_ID and forms.APP_ID = "
                + appId;
        Cursor cursor = database.rawQuery(queryTasks, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        int ASSET_FORM_OBJECT_LATITUDE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");
        int KEY_PARENT_ASSET_OBJECT_UID = cursor
                .getColumnIndex("KEY_PARENT_ASSET_OBJECT_UID");

        ArrayList<FormRecord> objects = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Picture, form code and form origin are not read here, so those fields stay at
            // FormRecord's defaults.
            FormRecord record = new FormRecord();
            record.setSavedId(cursor.getInt(ASSET_FORM_OBJECT_ID));
            record.setUniqueId(cursor.getString(ASSET_FORM_OBJECT_UID));
            record.setFormType(cursor.getString(ASSET_FORM_OBJECT_TITLE));
            record.setFormStatus(cursor.getString(ASSET_FORM_OBJECT_SUBTITLE));
            record.setFormId(cursor.getInt(ASSET_FORM_ID));
            record.setFieldsJson((cursor.getString(FIELD_VALUE_JSON)));
            record.setLongitude(cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));
            record.setLatitude(cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
            record.setSaveState(cursor.getString(KEY_STATUS_SAVE_STATE));
            record.setParentId(cursor.getString(KEY_PARENT_ASSET_OBJECT_UID));

            objects.add(record);

            cursor.moveToNext();
        }

        cursor.close();
        return objects;
    }

    /**
     * Get DONE Asset Objects with their child data, looked up by uid
     */
    public JSONArray getDoneObjectsJson() {
        // Reads every row of the table and keeps only those whose KEY_STATUS is exactly DONE; the
        // check is made in Java rather than in the query.
        String[] columns = {"ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_STATUS"};
        Cursor cursor = database.query("AssetFormObjectsTable", columns, null, null, null,
                null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");

        JSONArray returnValue = new JSONArray();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // The comparison is case-sensitive, and a null status is skipped.
            if ("DONE".equals(cursor.getString(KEY_STATUS_SAVE_STATE))) {
                try {
                    JSONObject tfo = new JSONObject();
                    tfo.put("afoid", cursor.getString(ASSET_FORM_OBJECT_UID));
                    tfo.put("fid", cursor.getInt(ASSET_FORM_ID));
                    String jsonString = cursor.getString(FIELD_VALUE_JSON);
                    tfo.put("ff", new JSONArray(jsonString.replaceAll("''", "")));
                    // The parent entry is added first and its children are appended straight after
                    // it in the same array. A DONE parent P with children C1 and C2 yields [P, C1,
                    // C2], and the next DONE parent follows C2.
                    returnValue.put(tfo);
                    // Children are looked up by the parent's uid through appendChildrenJsonByUid.
                    appendChildrenJsonByUid(cursor.getString(ASSET_FORM_OBJECT_UID), returnValue, cursor.getInt(ASSET_FORM_ID));
                } catch (JSONException e) {
                    // A JSONException skips the rest of this row, but a parent entry that was
                    // already put stays in the array.
                    e.printStackTrace();
                }
            }
            cursor.moveToNext();
        }

        cursor.close();
        return returnValue;
    }

    /**
     * Get DONE Asset Objects with their child data, looked up by row id
     */
    public JSONArray getDoneObjectsJsonWithChildren() {
        // Same selection and DONE filter as getDoneObjectsJson; only the child lookup differs.
        String[] columns = {"ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_STATUS"};
        Cursor cursor = database.query("AssetFormObjectsTable", columns, null, null, null,
                null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");

        JSONArray returnValue = new JSONArray();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            if ("DONE".equals(cursor.getString(KEY_STATUS_SAVE_STATE))) {
                try {
                    JSONObject tfo = new JSONObject();
                    tfo.put("afoid", cursor.getString(ASSET_FORM_OBJECT_UID));
                    tfo.put("fid", cursor.getInt(ASSET_FORM_ID));
                    String jsonString = cursor.getString(FIELD_VALUE_JSON);
                    tfo.put("ff", new JSONArray(jsonString.replaceAll("''", "")));
                    returnValue.put(tfo);
                    // Children come from appendChildrenJson, keyed by the row id. The uid and form
                    // id are passed in to fill the parent_form_object_id and parent_id fields.
                    appendChildrenJson(cursor.getLong(ASSET_FORM_OBJECT_ID), returnValue, cursor.getString(ASSET_FORM_OBJECT_UID), cursor.getInt(ASSET_FORM_ID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.moveToNext();
        }

        cursor.close();
        return returnValue;
    }

    /**
     * Builds the same flat [parent, children...] array as getDoneObjectsJson for rows with this
     * uid, with no status filter. No match gives an empty array.
     */
    public JSONArray getObjectJsonByUid(String uid) {
        String[] columns = {"ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_STATUS"};
        Cursor cursor = database.query("AssetFormObjectsTable", columns, "ASSET_FORM_OBJECT_UID" + "= '" + uid + "'", null, null,
                null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");

        JSONArray returnValue = new JSONArray();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try {
                JSONObject tfo = new JSONObject();
                tfo.put("afoid", cursor.getString(ASSET_FORM_OBJECT_UID));
                tfo.put("fid", cursor.getInt(ASSET_FORM_ID));
                String jsonString = cursor.getString(FIELD_VALUE_JSON);
                tfo.put("ff", new JSONArray(jsonString.replaceAll("''", "")));
                returnValue.put(tfo);
                appendChildrenJsonByUid(cursor.getString(ASSET_FORM_OBJECT_UID), returnValue, cursor.getInt(ASSET_FORM_ID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }

        cursor.close();
        return returnValue;
    }

    /**
     * Adds to childData every DRAFT record reachable from the row with this id through
     * child-record and subform widgets, nested children included. The starting record itself is
     * not added.
     */
    public void collectAllChildren(long database_row_id, List<FormRecord> childData) {
        Logger.debug("AssetFormObjectsHandler", "Asset Objects Time: Data AllChildsOfParent Start Time");

        // getObjectById returns an empty record when the id is missing, and the parse below then
        // works on that record's field JSON.
        FormRecord formRecord = getObjectById(database_row_id);
        JSONArray fields = null;
        try {
            // The stored field JSON is parsed without the quote stripping the JSON exports use. A
            // parse failure skips the whole record.
            fields = new JSONArray(formRecord.getFieldsJson());

            List<Widget> object = null;
            try {
                // Widgets are rebuilt from the stored fields so that their types and values show
                // which child uids the record references.
                object = WidgetFactory.loadWidgets(fields, formRecord.getFormId(), formRecord.getUniqueId(), false);
            } catch (WidgetFactory.WidgetBuildException e) {
                // A partial build still yields the widgets that succeeded.
                object = e.getWidgetArrayList();
                e.printStackTrace();
            }

            if (object != null) {
                for (Widget widget : object) {
                    if ("childrecords-widget".equals(widget.getType()) || AppUtils.isCharacteristicWidgetType(widget.getType())) {
                        ChildFormWidget fw = (ChildFormWidget) widget;
                        List<String> keyValue = parseStringArray(widget.getValue());
                        // Same rule as in collectChildWidgets: only DRAFT rows of the child form
                        // with the listed uids.
                        List<FormRecord> childRecords = getObjectsByFormAndStatus(fw.getChildForm(), "DRAFT", keyValue);
                        childData.addAll(childRecords);
                        for (FormRecord childRecord : childRecords) {
                            collectAllChildren(childRecord.getSavedId(), childData);
                        }
                    } else if ("subform-widget".equals(widget.getType())) {
                        SubformElement sbf = (SubformElement) widget;
                        try {
                            // Here an unreadable subform value skips that subform, whereas
                            // collectChildWidgets passes a null array on to the factory.
                            JSONArray subformFields = new JSONArray(sbf.getValue());
                            ArrayList<Widget> subformWidgets = null;
                            try {
                                subformWidgets = WidgetFactory.loadWidgets(subformFields, formRecord.getFormId(), formRecord.getUniqueId(), false);
                            } catch (WidgetFactory.WidgetBuildException e) {
                                e.printStackTrace();
                                subformWidgets = e.getWidgetArrayList();
                            }
                            // collectChildWidgets handles nested subforms and the children inside
                            // them, calling back into this method for each child it finds.
                            collectChildWidgets(formRecord, subformWidgets, childData);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debug("AssetFormObjectsHandler", "Asset Objects Time: Data AllChildsOfParent End Time");
    }

    public int countPendingForApp(int appId) {
        // count of AFOs without a parent, excluding saved and temporary child records
        int result;
        // A row counts as a root when its parent uid is empty or null. countOrphansByStatus and
        // the root queries accept only IS NULL, so their counts can differ for rows stored with an
        // empty parent.
        String query = "select count(*) as COUNT from"
                + " AssetFormObjectsTable as afo ,"
                + "formsTable as forms where afo.ASSET_FORM_ID= forms.FORM_ID "
                + "and forms.APP_ID = "
                + appId
                + "  and afo.KEY_STATUS!='SAVED' and afo.KEY_STATUS!='TEMP_CHILD_RECORD' and (afo.KEY_PARENT_ASSET_OBJECT_UID = '' OR afo.KEY_PARENT_ASSET_OBJECT_UID is null)";
        Cursor cursor = database.rawQuery(query, null);

        int count = cursor.getColumnIndex("COUNT");
        int countResult = 0;
        if (cursor.moveToFirst()) {
            countResult = cursor.getInt(count);
        }

        cursor.close();
        result = countResult;
        return result;
    }

    /**
     * Maps each given uid that exists and joins to a form and an app onto that app's KEY_ID. Uids
     * with no matching row are absent from the map.
     */
    public Map<String, Integer> getAppIdsByUid(List<String> afo_for_sync) {
        // For example, [a, b] joins to a','b and is then wrapped into 'a','b' for the IN list. An
        // empty list stays empty and gives IN ().
        String otherAfo = TextUtils.join("','", afo_for_sync);

        if (!otherAfo.isEmpty())
            otherAfo = "'" + otherAfo + "'";

        String query = "SELECT afo.ASSET_FORM_OBJECT_UID, appTable.KEY_ID FROM AssetFormObjectsTable as afo "
                + "join  formsTable on afo.ASSET_FORM_ID = formsTable.FORM_ID "
                + "join appsTable as appTable on appTable.KEY_ID = APP_ID "
                + "WHERE ASSET_FORM_OBJECT_UID in (" + otherAfo + ")";

        Cursor cursor = database.rawQuery(query, null);

        int app_id = cursor.getColumnIndex("KEY_ID");
        int afoId = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");


        Map<String, Integer> uids = new HashMap<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int appId = cursor.getInt(app_id);
            // If a uid appears on several rows, the last one read decides its app id.
            uids.put(cursor.getString(afoId), appId);
            cursor.moveToNext();
        }

        cursor.close();
        return uids;
    }

    /**
     * Loads one record by row id. The double is cast to long, so 12.0 selects row 12 and a
     * fractional value is truncated.
     */
    public FormRecord getObjectById(double parentId) {
        String[] allColumns = {"ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_OBJECT_TITLE",
                "ASSET_FORM_OBJECT_SUBTITLE", "KEY_LONGITUDE", "ASSET_FORM_OBJECT_FIELD_JSON",
                "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_STATUS", "ASSET_FORM_ID", "KEY_PARENT_ASSET_OBJECT_UID", "PICTURE_URI", "ASSET_FORM_OBJECT_IDENTIFIER_STATUS", "ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE"};
        Cursor cursor = database.query("AssetFormObjectsTable", allColumns, "ASSET_FORM_OBJECT_ID"
                + "=" + (long) parentId, null, null, null, null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        int ASSET_FORM_OBJECT_LATITUDE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");
        int KEY_FORM_ID = cursor
                .getColumnIndex("ASSET_FORM_ID");
        int KEY_PARENT_ASSET_OBJECT_UID = cursor
                .getColumnIndex("KEY_PARENT_ASSET_OBJECT_UID");
        int PICTURE_URI = cursor.getColumnIndex("PICTURE_URI");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE");

        // A record is returned even when nothing matches, with its fields at FormRecord's
        // defaults. With several matching rows, the last one's values remain.
        FormRecord record = new FormRecord();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            record.setSavedId(cursor.getInt(ASSET_FORM_OBJECT_ID));
            record.setUniqueId(cursor.getString(ASSET_FORM_OBJECT_UID));
            record.setFormId(cursor.getInt(KEY_FORM_ID));
            record.setFormType(cursor.getString(ASSET_FORM_OBJECT_TITLE));
            record.setFormStatus(cursor.getString(ASSET_FORM_OBJECT_SUBTITLE));
            record.setFormId(cursor.getInt(ASSET_FORM_ID));
            record.setFieldsJson((cursor.getString(FIELD_VALUE_JSON)));
            record.setLongitude(cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));
            record.setLatitude(cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
            record.setSaveState(cursor.getString(KEY_STATUS_SAVE_STATE));
            record.setParentId(cursor.getString(KEY_PARENT_ASSET_OBJECT_UID));
            record.setPicture(cursor.getString(PICTURE_URI));
            record.setFormCode(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS));
            record.setFormOrigin(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE));

            cursor.moveToNext();
        }
        cursor.close();
        return record;
    }

    /**
     * Loads one record by uid, using the same row-to-record mapping as getObjectById. Returns a
     * default record when no row matches. The uid is embedded in quotes.
     */
    public FormRecord getObjectByUid(String parentId) {
        String[] allColumns = {"ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_OBJECT_TITLE",
                "ASSET_FORM_OBJECT_SUBTITLE", "KEY_LONGITUDE", "ASSET_FORM_OBJECT_FIELD_JSON",
                "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_STATUS", "ASSET_FORM_ID", "KEY_PARENT_ASSET_OBJECT_UID", "PICTURE_URI", "COPY_FIELDS", "ASSET_FORM_OBJECT_IDENTIFIER_STATUS", "ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE"};
        Cursor cursor = database.query("AssetFormObjectsTable", allColumns, "ASSET_FORM_OBJECT_UID"
                + "='" + parentId + "'", null, null, null, null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        int ASSET_FORM_OBJECT_LATITUDE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");
        int KEY_FORM_ID = cursor
                .getColumnIndex("ASSET_FORM_ID");
        int KEY_PARENT_ASSET_OBJECT_UID = cursor
                .getColumnIndex("KEY_PARENT_ASSET_OBJECT_UID");
        int PICTURE_URI = cursor.getColumnIndex("PICTURE_URI");
        int FIELD_COPY_FIELDS = cursor.getColumnIndex("COPY_FIELDS");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE");

        FormRecord record = new FormRecord();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            record.setSavedId(cursor.getInt(ASSET_FORM_OBJECT_ID));
            record.setUniqueId(cursor.getString(ASSET_FORM_OBJECT_UID));
            record.setFormId(cursor.getInt(KEY_FORM_ID));
            record.setFormType(cursor.getString(ASSET_FORM_OBJECT_TITLE));
            record.setFormStatus(cursor.getString(ASSET_FORM_OBJECT_SUBTITLE));
            record.setFormId(cursor.getInt(ASSET_FORM_ID));
            record.setFieldsJson((cursor.getString(FIELD_VALUE_JSON)));
            record.setLongitude(cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));
            record.setLatitude(cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
            record.setFormCode(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS));
            record.setFormOrigin(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE));
            record.setSaveState(cursor.getString(KEY_STATUS_SAVE_STATE));
            record.setPicture(cursor.getString(PICTURE_URI));
            record.setParentId(cursor.getString(KEY_PARENT_ASSET_OBJECT_UID));

            cursor.moveToNext();
        }
        cursor.close();
        return record;
    }

    /**
     * Unlike getObjectById, this returns null when the row id is absent and stops at the first
     * matching row. Form code and origin are not read.
     */
    public FormRecord findObjectById(double parentId) {
        String[] columns = {"ASSET_FORM_OBJECT_ID", "ASSET_FORM_OBJECT_UID", "ASSET_FORM_OBJECT_TITLE",
                "ASSET_FORM_OBJECT_SUBTITLE", "KEY_LONGITUDE", "ASSET_FORM_OBJECT_FIELD_JSON",
                "ASSET_FORM_ID", "FIELD_VALUE_JSON", "KEY_STATUS", "ASSET_FORM_ID", "KEY_PARENT_ASSET_OBJECT_UID", "PICTURE_URI", "COPY_FIELDS"};
        Cursor cursor = database.query("AssetFormObjectsTable", columns, "ASSET_FORM_OBJECT_ID"
                + "=" + (long) parentId, null, null, null, null, null);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        int ASSET_FORM_OBJECT_LATITUDE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");
        int KEY_FORM_ID = cursor
                .getColumnIndex("ASSET_FORM_ID");
        int KEY_PARENT_ASSET_OBJECT_UID = cursor
                .getColumnIndex("KEY_PARENT_ASSET_OBJECT_UID");
        int PICTURE_URI = cursor.getColumnIndex("PICTURE_URI");
        int FIELD_COPY_FIELDS = cursor.getColumnIndex("COPY_FIELDS");

        FormRecord record = new FormRecord();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            record.setSavedId(cursor.getInt(ASSET_FORM_OBJECT_ID));
            record.setUniqueId(cursor.getString(ASSET_FORM_OBJECT_UID));
            record.setFormId(cursor.getInt(KEY_FORM_ID));
            record.setFormType(cursor.getString(ASSET_FORM_OBJECT_TITLE));
            record.setFormStatus(cursor.getString(ASSET_FORM_OBJECT_SUBTITLE));
            record.setFormId(cursor.getInt(ASSET_FORM_ID));
            record.setFieldsJson((cursor.getString(FIELD_VALUE_JSON)));
            record.setLongitude(cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));
            record.setLatitude(cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
            record.setSaveState(cursor.getString(KEY_STATUS_SAVE_STATE));
            record.setParentId(cursor.getString(KEY_PARENT_ASSET_OBJECT_UID));
            record.setPicture(cursor.getString(PICTURE_URI));
            // The cursor is closed before the early return, so returning the first row's record
            // leaves no cursor open.
            cursor.close();
            return record;
        }

        cursor.close();
        return null;
    }

    /**
     * Returns the uids of root rows (parent IS NULL) of one form in one app with the given status,
     * optionally narrowed by a text filter on title or subtitle.
     */
    public List<String> getRootUids(int appId, String status, int formId, String constraint) {

        String queryTasks = "select afo. ASSET_FORM_OBJECT_UID from AssetFormObjectsTable as afo ," +
                "formsTable as forms where afo.ASSET_FORM_ID= forms.FORM_ID " +
                "and forms.APP_ID = " + appId + "  and afo.KEY_STATUS='" + status + "'" + " AND FORM_ID=" + formId +
                "  AND KEY_PARENT_ASSET_OBJECT_UID IS NULL";

        String params[] = null;
        // A non-empty constraint is lower-cased and wrapped in % for both LIKE placeholders, so
        // Pump gives %pump%, matched against lower(title) and lower(subtitle). Null or empty adds
        // no filter and no arguments.
        if (!TextUtils.isEmpty(constraint)) {
            queryTasks += " AND ( lower(ASSET_FORM_OBJECT_TITLE) like ?  OR lower(ASSET_FORM_OBJECT_SUBTITLE) like ? )";
            params = new String[]{"%" + constraint.toLowerCase() + "%","%" + constraint.toLowerCase() + "%"};
        }

        Cursor cursor = database.rawQuery(queryTasks, params);
        int ASSET_FORM_OBJECT_UID = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_UID");
        List<String> assetFormObjects = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            assetFormObjects.add(cursor.getString(ASSET_FORM_OBJECT_UID));
            cursor.moveToNext();
        }
        cursor.close();
        return assetFormObjects;
    }

    /**
     * Same filter as getRootUids, but each matching row is mapped to a full FormRecord.
     */
    public List<FormRecord> getRootObjects(int appId, String status, int formId, String constraint) {


        String queryTasks = "select * from AssetFormObjectsTable as afo ," +
                "formsTable as forms where afo.ASSET_FORM_ID= forms.FORM_ID " +
                "and forms.APP_ID = " + appId + "  and afo.KEY_STATUS='" + status + "'" + " AND FORM_ID=" + formId +
                "  AND KEY_PARENT_ASSET_OBJECT_UID IS NULL";


        String params[] = null;
        if (!TextUtils.isEmpty(constraint)) {
            queryTasks += " AND ( lower(ASSET_FORM_OBJECT_TITLE) like ?  OR lower(ASSET_FORM_OBJECT_SUBTITLE) like ? )";
            params = new String[]{"%" + constraint.toLowerCase() + "%","%" + constraint.toLowerCase() + "%"};
        }

        Cursor cursor = database.rawQuery(queryTasks, params);

        int ASSET_FORM_OBJECT_ID = cursor.getColumnIndex("ASSET_FORM_OBJECT_ID");
        int ASSET_FORM_OBJECT_UID = cursor.getColumnIndex("ASSET_FORM_OBJECT_UID");
        int ASSET_FORM_OBJECT_TITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_TITLE");
        int ASSET_FORM_OBJECT_SUBTITLE = cursor.getColumnIndex("ASSET_FORM_OBJECT_SUBTITLE");
        int ASSET_FORM_OBJECT_LONGITUDE = cursor.getColumnIndex("KEY_LONGITUDE");
        int ASSET_FORM_OBJECT_LATITUDE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_FIELD_JSON");
        int ASSET_FORM_ID = cursor.getColumnIndex("ASSET_FORM_ID");
        int FIELD_VALUE_JSON = cursor.getColumnIndex("FIELD_VALUE_JSON");
        int KEY_STATUS_SAVE_STATE = cursor.getColumnIndex("KEY_STATUS");
        int KEY_PARENT_ASSET_OBJECT_UID = cursor
                .getColumnIndex("KEY_PARENT_ASSET_OBJECT_UID");
        int PICTURE_URI = cursor.getColumnIndex("PICTURE_URI");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS");
        int ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE = cursor
                .getColumnIndex("ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE");


        List<FormRecord> objects = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FormRecord record = new FormRecord();
            record.setSavedId(cursor.getInt(ASSET_FORM_OBJECT_ID));
            record.setUniqueId(cursor.getString(ASSET_FORM_OBJECT_UID));
            record.setFormType(cursor.getString(ASSET_FORM_OBJECT_TITLE));
            record.setFormStatus(cursor.getString(ASSET_FORM_OBJECT_SUBTITLE));
            record.setFormId(cursor.getInt(ASSET_FORM_ID));
            record.setFieldsJson((cursor.getString(FIELD_VALUE_JSON)));
            record.setLongitude(cursor.getDouble(ASSET_FORM_OBJECT_LONGITUDE));
            record.setLatitude(cursor.getDouble(ASSET_FORM_OBJECT_LATITUDE));
            record.setFormCode(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS));
            record.setFormOrigin(cursor.getString(ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE));
            record.setSaveState(cursor.getString(KEY_STATUS_SAVE_STATE));
            record.setParentId(cursor.getString(KEY_PARENT_ASSET_OBJECT_UID));
            record.setPicture(cursor.getString(PICTURE_URI));

            objects.add(record);

            cursor.moveToNext();
        }

        cursor.close();
        return objects;
    }

    /**
     * Counts the rows getRootObjects would return for the same app, status and form when no text
     * constraint is given.
     */
    public int countRootsForForm(int appId, String status, int formId) {

        String queryTasks = "select count(*) as COUNT from AssetFormObjectsTable as afo ," +
                "formsTable as forms where afo.ASSET_FORM_ID= forms.FORM_ID " +
                "and forms.APP_ID = " + appId + "  and afo.KEY_STATUS='" + status + "'" + " AND FORM_ID=" + formId +
                "  AND KEY_PARENT_ASSET_OBJECT_UID IS NULL";

        Cursor cursor = database.rawQuery(queryTasks, null);
        int resultIndex = cursor.getColumnIndex("COUNT");
        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(resultIndex);
        }

        cursor.close();

        return result;
    }

    /**
     * Counts every row with this status, roots and children alike.
     */
    public int countByStatus(String status) {

        int result = 0;

        String query = "SELECT count(*) as COUNT FROM " + "AssetFormObjectsTable" + " AS afo "
                + " WHERE  "
                + " afo."
                + "KEY_STATUS" + "='" + status + "'";

        Cursor cursor = database.rawQuery(query, null);

        int resultIndex = cursor.getColumnIndex("COUNT");

        if (cursor.moveToFirst()) {
            result = cursor.getInt(resultIndex);
        }

        cursor.close();

        return result;
    }

    /**
     * Get Asset Form Objects saved forms by form id and status
     */
    public List<FormRecord> getObjectsByFormAndStatus(int formId, String key, List<String> list) {

        // Builds one ? per uid so the uids are bound as arguments. For formId 7, key DRAFT and
        // list [u1, u2], the query ends in ASSET_FORM_ID = 7 and afo.KEY_STATUS=? AND
        // ASSET_FORM_OBJECT_UID in(?,?), with arguments [DRAFT, u1, u2].
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        // The status must be the first argument because its placeholder comes before the uid
        // placeholders in the query.
        args.add(key);

        for (String each : list) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("?");
            args.add(each);
        }


        String query = "select * from " + "AssetFormObjectsTable" + " as afo" + " where afo." + "ASSET_FORM_ID" + " = " + formId + " and afo." + "KEY_STATUS" + "=?" + " AND ASSET_FORM_OBJECT_UID in(";

        // An empty list produces in() with no placeholders, and the arguments then hold only the
        // status.
        query = query + sb.toString() + ")";

        return queryAssetObjects(query, args.toArray(new String[0]));
    }

    /**
     * Get Asset Form Objects by form id and uids
     */
    public List<FormRecord> getObjectsByFormAndUids(int formId, List<String> uids) {

        // Same placeholder building as getObjectsByFormAndStatus but with no status argument, so
        // the uids alone fill the argument array.
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();

        for (String each : uids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("?");
            args.add(each);
        }


        String query = "select * from " + "AssetFormObjectsTable" + " as afo" + " where afo." + "ASSET_FORM_ID" + " = " + formId + " AND ASSET_FORM_OBJECT_UID in(";

        query = query + sb.toString() + ")";

        return queryAssetObjects(query, args.toArray(new String[0]));
    }

    /**
     * Get Asset Form Objects Child Data by uid
     */
    public List<FormRecord> getChildObjects(String uid) {

        // Only direct children are returned, in any status. collectDraftDescendants goes deeper
        // but keeps only DRAFT rows.
        String query = "select * from " + "AssetFormObjectsTable" + " as afo" + " where afo." + "KEY_PARENT_ASSET_OBJECT_UID" + " = '" + uid + "'";

        return queryAssetObjects(query);
    }

    public AssetFormObjectStore open() {
        // Must run before any other method. Each call replaces the database handle.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void release() {
    }

    /**
     * uids is inserted raw into IN ( ), so it must be a ready, quoted list such as 'a','b'.
     */
    public void deleteByUids(String uids) {
        database.delete("AssetFormObjectsTable", "ASSET_FORM_OBJECT_UID" +
                " IN (" + uids + ")", null);
    }
}
