/*
 * Maps rows of formsTable to FormField objects and back, and runs the lookups, searches and small
 * updates the app needs on those rows. A caller builds the handler with a context and the
 * DataStore helper, then must call open() before anything else, because open() is the only place
 * the shared database field is assigned. Full-row reads list their columns and hand the cursor to
 * cursorToForm for one form or cursorToFormList for many; the other reads and writes touch one or
 * a few columns directly. Every method that opens a cursor closes it before returning normally.
 * Hidden, cache and inline-mode flags are written as 1 or 0, and on reading only the value 1
 * counts as true.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.model.FormField;
import app.model.FormRecord;
import app.model.UserSession;

import app.util.AppUtils;

/**
 * Reads and writes rows of the forms table.
 */
public class FormsHandler {

    /**
     * Assigned only by open(), and every query and update goes through it, so no other method can
     * work until open() has run.
     */
    private SQLiteDatabase database;
    /**
     * Log tag for the delete, badge, cache and inline-mode messages sent through android.util.Log.
     */
    private final String tag = "FormsHandler";
    /**
     * Used only by open() to obtain the writable database.
     */
    private DataStore.DatabaseHelper dbHelper;
    /**
     * Used only in insertForm, to read the session's inline-form setting that is stored with each
     * new row.
     */
    private final Context context;

    /**
     * Only stores the collaborators; no database is opened here, so open() must follow before any
     * query.
     */
    public FormsHandler(Context context, DataStore.DatabaseHelper dbHelper) {
        this.context = context;
        this.dbHelper = dbHelper;
    }

    /**
     * Reads every row of the cursor into a fresh FormField and returns the one built from the last
     * row, or null if the cursor has no rows. Column indexes are looked up by name once, before
     * the loop, so the query must select each listed column; getColumnIndex gives -1 for any it
     * lacks. Callers filter on a single FORM_ID or use a limit of 1, so the last row is normally
     * the only row.
     */
    private FormField cursorToForm(Cursor cursor) {
        int fieldId = cursor.getColumnIndex("FORM_ID");
        int fieldName = cursor.getColumnIndex("FORM_NAME");
        int fieldType = cursor.getColumnIndex("FORM_TYPE");
        int appId = cursor.getColumnIndex("APP_ID");
        int assetId = cursor.getColumnIndex("TRACK_ASSET_ID");
        int fieldIdentifier = cursor.getColumnIndex("KEY_ICON");
        int fieldFormat = cursor.getColumnIndex("FORM_FIELD_JSON");
        int sortOrder = cursor.getColumnIndex("KEY_BADGE_COUNT");
        int pointer = cursor.getColumnIndex("KEY_PARENT_FORM_ID");
        int attributeValue = cursor.getColumnIndex("KEY_ACTION_VERB");
        int hide = cursor.getColumnIndex("HIDE");
        int choiceTitle = cursor.getColumnIndex("CUSTOM_LABEL_NAME_TITLE");
        int choiceList = cursor.getColumnIndex("CUSTOM_LABEL_NAME_SUBTITLE");

        int valueText = cursor.getColumnIndex("OBJECT_VALUE_TITLE");
        int valueStatus = cursor.getColumnIndex("OBJECT_VALUE_SUBTITLE");
        int valueDate = cursor.getColumnIndex("OBJECT_VALUE_LOCATION");
        int valuePrefix = cursor.getColumnIndex("OBJECT_VALUE_PICTURE");
        int valueSubfield = cursor.getColumnIndex("OBJECT_VALUE_SUBTITLE_FORMAT");
        int valueSummary = cursor.getColumnIndex("OBJECT_IDENTIFIER_STATUS");
        int formScript = cursor.getColumnIndex("FORM_SCRIPT");

        int cacheStatus = cursor.getColumnIndex("FORM_CACHE_STATUS");


        int formRuleText = cursor.getColumnIndex("REPORT_TEMPLATE");
        int grossKey = cursor.getColumnIndex("GENERATE_REPORT_ON_SUBMIT");
        int formRuleTrigger = cursor.getColumnIndex("REPORT_TEMPLATE_RESOURCES");

        int formManifest = cursor.getColumnIndex("FORM_MANIFEST");
        int inlineFieldHelp = cursor.getColumnIndex("FORM_HELP");

        // Rewinds to the first row, so a cursor the caller already placed with moveToFirst is
        // simply read from the start again.
        cursor.moveToFirst();
        FormField rowForm = null;
        // Each pass replaces rowForm, which is why only the last row survives; an empty cursor
        // leaves it null.
        while (!cursor.isAfterLast()) {
            rowForm = new FormField();
            rowForm.setFieldId(cursor.getInt(fieldId));
            rowForm.setFieldName(cursor.getString(fieldName));
            rowForm.setFieldType(cursor.getString(fieldType));
            rowForm.setFormAppId(cursor.getInt(appId));
            rowForm.setTargetId(cursor.getInt(assetId));
            rowForm.setFieldIdentifier(cursor.getString(fieldIdentifier));
            rowForm.setFieldFormat(cursor.getString(fieldFormat));
            rowForm.setSortOrder(cursor.getInt(sortOrder));
            rowForm.setFieldPointer(cursor.getLong(pointer));
            rowForm.setTableAttributeValue(cursor.getString(attributeValue));
            // Only the stored value 1 counts as hidden; 0 or any other number reads as visible.
            rowForm.setHidden(cursor.getInt(hide) == 1);

            rowForm.setChoiceTitle(cursor.getString(choiceTitle));
            rowForm.setFieldChoiceList(cursor.getString(choiceList));

            rowForm.setLastValueText(cursor.getString(valueText));
            rowForm.setLastValueStatus(cursor.getString(valueStatus));
            rowForm.setLastValueDate(cursor.getString(valueDate));
            rowForm.setLastValuePrefix(cursor.getString(valuePrefix));
            rowForm.setLastValueSubfield(cursor.getString(valueSubfield));
            rowForm.setLastValueSummary(cursor.getString(valueSummary));
            rowForm.setFormScript(cursor.getString(formScript));
            // FORM_CACHE_STATUS 1 becomes active; this is the same column that getUncachedForm
            // selects at 0 and setCacheStatus writes.
            rowForm.setActive(cursor.getInt(cacheStatus) == 1);
            rowForm.setFormRuleText(cursor.getString(formRuleText));
            rowForm.setGross(cursor.getInt(grossKey) == 1);
            rowForm.setFormRuleTrigger(cursor.getString(formRuleTrigger));
            rowForm.setFormMarkup(cursor.getString(formManifest));
            rowForm.setFieldHelp(cursor.getString(inlineFieldHelp));
            cursor.moveToNext();
        }
        return rowForm;
    }

    /**
     * Uses the same column-to-setter mapping as cursorToForm but keeps one FormField per row, in
     * cursor order, and returns an empty list rather than null when the cursor has no rows. Used
     * by getFormsByAppAndType, getFormsForApp and searchFormsByName, whose queries must provide
     * the same columns.
     */
    private ArrayList<FormField> cursorToFormList(Cursor cursor) {
        int fieldId = cursor.getColumnIndex("FORM_ID");
        int fieldName = cursor.getColumnIndex("FORM_NAME");
        int fieldType = cursor.getColumnIndex("FORM_TYPE");
        int appId = cursor.getColumnIndex("APP_ID");
        int assetId = cursor.getColumnIndex("TRACK_ASSET_ID");
        int fieldIdentifier = cursor.getColumnIndex("KEY_ICON");
        int fieldFormat = cursor.getColumnIndex("FORM_FIELD_JSON");
        int sortOrder = cursor.getColumnIndex("KEY_BADGE_COUNT");
        int pointer = cursor.getColumnIndex("KEY_PARENT_FORM_ID");
        int attributeValue = cursor.getColumnIndex("KEY_ACTION_VERB");
        int hide = cursor.getColumnIndex("HIDE");
        int choiceTitle = cursor.getColumnIndex("CUSTOM_LABEL_NAME_TITLE");
        int choiceList = cursor.getColumnIndex("CUSTOM_LABEL_NAME_SUBTITLE");

        int valueText = cursor.getColumnIndex("OBJECT_VALUE_TITLE");
        int valueStatus = cursor.getColumnIndex("OBJECT_VALUE_SUBTITLE");
        int valueDate = cursor.getColumnIndex("OBJECT_VALUE_LOCATION");
        int valuePrefix = cursor.getColumnIndex("OBJECT_VALUE_PICTURE");
        int valueSubfield = cursor.getColumnIndex("OBJECT_VALUE_SUBTITLE_FORMAT");
        int valueSummary = cursor.getColumnIndex("OBJECT_IDENTIFIER_STATUS");
        int formScript = cursor.getColumnIndex("FORM_SCRIPT");
        int cacheStatus = cursor.getColumnIndex("FORM_CACHE_STATUS");

        int formRuleText = cursor.getColumnIndex("REPORT_TEMPLATE");
        int grossKey = cursor.getColumnIndex("GENERATE_REPORT_ON_SUBMIT");
        int formRuleTrigger = cursor.getColumnIndex("REPORT_TEMPLATE_RESOURCES");

        int formManifest = cursor.getColumnIndex("FORM_MANIFEST");
        int inlineFieldHelp = cursor.getColumnIndex("FORM_HELP");

        ArrayList<FormField> formList = new ArrayList<>();

        cursor.moveToFirst();
        FormField rowForm = null;
        while (!cursor.isAfterLast()) {
            rowForm = new FormField();
            rowForm.setFieldId(cursor.getInt(fieldId));
            rowForm.setFieldName(cursor.getString(fieldName));
            rowForm.setFieldType(cursor.getString(fieldType));
            rowForm.setFormAppId(cursor.getInt(appId));
            rowForm.setTargetId(cursor.getInt(assetId));
            rowForm.setFieldIdentifier(cursor.getString(fieldIdentifier));
            rowForm.setFieldFormat(cursor.getString(fieldFormat));
            rowForm.setSortOrder(cursor.getInt(sortOrder));
            rowForm.setFieldPointer(cursor.getLong(pointer));
            rowForm.setTableAttributeValue(cursor.getString(attributeValue));
            rowForm.setHidden(cursor.getInt(hide) == 1);

            rowForm.setChoiceTitle(cursor.getString(choiceTitle));
            rowForm.setFieldChoiceList(cursor.getString(choiceList));

            rowForm.setLastValueText(cursor.getString(valueText));
            rowForm.setLastValueStatus(cursor.getString(valueStatus));
            rowForm.setLastValueDate(cursor.getString(valueDate));
            rowForm.setLastValuePrefix(cursor.getString(valuePrefix));
            rowForm.setLastValueSubfield(cursor.getString(valueSubfield));
            rowForm.setLastValueSummary(cursor.getString(valueSummary));
            rowForm.setFormScript(cursor.getString(formScript));
            rowForm.setActive(cursor.getInt(cacheStatus) == 1);

            rowForm.setFormRuleText(cursor.getString(formRuleText));
            rowForm.setGross(cursor.getInt(grossKey) == 1);
            rowForm.setFormRuleTrigger(cursor.getString(formRuleTrigger));
            rowForm.setFormMarkup(cursor.getString(formManifest));

            rowForm.setFieldHelp(cursor.getString(inlineFieldHelp));

            AppUtils.logMessage("in db :" + cursor.getInt(fieldName) + cursor.getString(fieldIdentifier) + cursor.getString(fieldType));
            // A new FormField is created on each pass, so list entries never share an instance.
            formList.add(rowForm);
            cursor.moveToNext();
        }
        return formList;
    }

    /**
     * Insert form long.
     *
     * @param form the form
     * @return the long
     */
    public long insertForm(FormField form) {
        // Builds one ContentValues entry per column; each key must match the name cursorToForm
        // reads, or that value will not come back on the next read. insertOrThrow returns the new
        // row id and throws an SQLException, rather than returning -1, when the insert fails, for
        // example on a constraint violation.
        ContentValues values = new ContentValues();
        values.put("FORM_ID", form.getFieldId());
        values.put("FORM_NAME", form.getFieldName());
        values.put("FORM_TYPE", form.getFieldType());
        values.put("APP_ID", form.getFormAppId());
        values.put("TRACK_ASSET_ID", form.getTargetId());
        values.put("KEY_ICON", form.getFieldIdentifier());
        values.put("FORM_FIELD_JSON", form.getFieldFormat());
        values.put("KEY_BADGE_COUNT", form.getSortOrder());
        values.put("KEY_PARENT_FORM_ID", form.getFieldPointer());
        values.put("KEY_ACTION_VERB", form.getTableAttributeValue());

        values.put("OBJECT_VALUE_TITLE", form.getLastValueText());
        values.put("OBJECT_VALUE_SUBTITLE", form.getLastValueStatus());
        values.put("OBJECT_VALUE_LOCATION", form.getLastValueDate());
        values.put("OBJECT_VALUE_PICTURE", form.getLastValuePrefix());
        values.put("OBJECT_VALUE_SUBTITLE_FORMAT", form.getLastValueSubfield());
        values.put("OBJECT_IDENTIFIER_STATUS", form.getLastValueSummary());

        values.put("REPORT_TEMPLATE", form.getFormRuleText());
        values.put("GENERATE_REPORT_ON_SUBMIT", form.getGross());
        values.put("REPORT_TEMPLATE_RESOURCES", form.getFormRuleTrigger());

        // Booleans are written as 1 or 0 so the == 1 checks in the cursor mappers read them back
        // as set.
        values.put("HIDE", form.isHidden() ? 1 : 0);

        values.put("CUSTOM_LABEL_NAME_TITLE", form.getChoiceTitle());
        values.put("CUSTOM_LABEL_NAME_SUBTITLE", form.getFieldChoiceList());
        values.put("FORM_SCRIPT", form.getFormScript());
        values.put("FORM_MANIFEST", form.getFormMarkup());
        // Inline mode comes from the current UserSession, not from the form, so every form
        // inserted under the same session starts with the same value; setInlineModeStatus can
        // change it per form afterwards.
        values.put("INLINE_MODE_STATUS",
                UserSession.getInstance(context).getInlineForms()
        );
        values.put("FORM_HELP",
                form.getFieldHelp()
        );
        values.put("FORM_CACHE_STATUS", form.isActive() ? 1 : 0);

        return database.insertOrThrow("formsTable", null, values);
    }

    /**
     * Delete forms by app id int.
     *
     * @param appId the app id
     * @return the int
     */
    public int deleteFormsByAppId(int appId) {
        // Returns the number of rows removed, 0 when the app has no forms; the message is logged
        // only when at least one row was deleted.
        int j = database.delete("formsTable", "APP_ID=" + appId, null);
        if(j>0)
        Log.d(tag, "App forms deleted for app with AppId :" + appId);
        return j;
    }

    /**
     * Gets form badge count.
     *
     * @param formId the form id
     * @return the form badge count
     */
    public int getBadgeCount(long formId) {

        // Returns the form's KEY_BADGE_COUNT, or 0 when no row has this id; if several rows
        // matched, the loop would leave the last one's value.
        String[] selectStatement = new String[]{"FORM_ID", "KEY_BADGE_COUNT"};
        Cursor cursor = database.query("formsTable", selectStatement, "FORM_ID=" + formId, null, null, null, null);

        int sortOrder = cursor.getColumnIndex("KEY_BADGE_COUNT");
        cursor.moveToFirst();
        int badgeCount = 0;
        while (!cursor.isAfterLast()) {
            badgeCount = cursor.getInt(sortOrder);
            cursor.moveToNext();
        }
        cursor.close();
        return badgeCount;
    }

    /**
     * Gets form.
     *
     * @param formId the form id
     * @return the form
     */
    public FormField getForm(double formId) {
        // Every column that cursorToForm looks up is listed here, so all of its setters receive
        // real values.
        String[] selectStatement = new String[]{"FORM_ID", "FORM_NAME", "FORM_TYPE",
                "APP_ID", "TRACK_ASSET_ID", "KEY_ICON", "FORM_FIELD_JSON",
                "KEY_BADGE_COUNT", "KEY_PARENT_FORM_ID", "KEY_ACTION_VERB", "OBJECT_VALUE_TITLE",
                "OBJECT_VALUE_SUBTITLE", "OBJECT_VALUE_LOCATION", "OBJECT_VALUE_PICTURE", "OBJECT_VALUE_SUBTITLE_FORMAT",
                "OBJECT_IDENTIFIER_STATUS", "HIDE", "CUSTOM_LABEL_NAME_TITLE", "CUSTOM_LABEL_NAME_SUBTITLE",
                "FORM_SCRIPT", "REPORT_TEMPLATE", "GENERATE_REPORT_ON_SUBMIT",
                "REPORT_TEMPLATE_RESOURCES", "FORM_MANIFEST", "FORM_HELP",
                "FORM_CACHE_STATUS"};
        // formId is a double, so Java writes the clause with a decimal point, for example
        // FORM_ID=12.0 for 12. When no row matches, cursorToForm returns null and so does this
        // method.
        Cursor cursor = database.query("formsTable", selectStatement, "FORM_ID=" + formId, null, null, null, null);
        FormField form = cursorToForm(cursor);
        cursor.close();
        return form;
    }

    /**
     * Returns the id and display label of one form, or null when no row has this id. The label is
     * FormField.firstNonBlank applied to the custom title, the action verb and the form name, in
     * that order; only the first row is read.
     */
    public FormRecord.IdLabel getFormSummary(long formId) {
        String[] selectStatement = new String[]{
                "FORM_ID",
                "FORM_NAME",
                "CUSTOM_LABEL_NAME_TITLE",
                "KEY_ACTION_VERB"
        };

        Cursor cursor = database.query(
                "formsTable",
                selectStatement,
                "FORM_ID=" + formId,
                null,
                null,
                null,
                null
        );

        int formId1 = cursor.getColumnIndex("FORM_ID");
        // The index held in formName points at KEY_ACTION_VERB, while formName1 points at
        // FORM_NAME.
        int formName = cursor.getColumnIndex("KEY_ACTION_VERB");
        int formName1 = cursor.getColumnIndex("FORM_NAME");
        int formChoiceTitle = cursor.getColumnIndex("CUSTOM_LABEL_NAME_TITLE");


        ArrayList<FormRecord.IdLabel> formList = new ArrayList<>();
        cursor.moveToFirst();
        // The method returns from inside both branches, so each branch closes the cursor itself.
        if(!cursor.isAfterLast()) {
            long id = cursor.getLong(formId1);
            String tableAttribute = cursor.getString(formName);
            String name = cursor.getString(formName1);
            String formChoiceTitle1 = cursor.getString(formChoiceTitle);
            formList.add(
                    new FormRecord.IdLabel(
                            id,
                            FormField.firstNonBlank(
                                    formChoiceTitle1,
                                    tableAttribute,
                                    name
                            )
                    )
            );
            cursor.close();
            return formList.get(0);
        }else{
            cursor.close();
            return null;
        }
    }

    /**
     * Lists the id and label of every form whose TRACK_ASSET_ID equals assetId, using the same
     * label order as getFormSummary; an empty list comes back when none match.
     */
    public List<FormRecord.IdLabel> getFormSummariesByAsset(long assetId) {
        String[] selectStatement = new String[]{
                "FORM_ID",
                "FORM_NAME",
                "CUSTOM_LABEL_NAME_TITLE",
                "KEY_ACTION_VERB"
        };
        Cursor cursor = database.query(
                "formsTable", selectStatement,
                "TRACK_ASSET_ID=" + assetId,
                null,
                null,
                null,
                null
        );

        int formId1 = cursor.getColumnIndex("FORM_ID");
        int formName = cursor.getColumnIndex("KEY_ACTION_VERB");
        int formName1 = cursor.getColumnIndex("FORM_NAME");
        int formChoiceTitle = cursor.getColumnIndex("CUSTOM_LABEL_NAME_TITLE");


        ArrayList<FormRecord.IdLabel> formList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(formId1);
            String tableAttribute = cursor.getString(formName);
            String name = cursor.getString(formName1);
            String formChoiceTitle1 = cursor.getString(formChoiceTitle);
            formList.add(
                    new FormRecord.IdLabel(
                            id,
                            FormField.firstNonBlank(
                                    formChoiceTitle1,
                                    tableAttribute,
                                    name
                            )
                    )
            );
            cursor.moveToNext();
        }
        cursor.close();
        return formList;
    }

    /**
     * Gets forms by app and type.
     *
     * @param appId the app id
     * @param type  the type
     * @return the forms by app and type
     */
    public ArrayList<FormField> getFormsByAppAndType(int appId, String type) {
        // Writes the app id and type to the app's own log before querying.
        AppUtils.logMessage("app Id :" + appId + "type :" + type);
        String[] selectStatement = new String[]{
                "FORM_ID",
                "FORM_NAME",
                "FORM_TYPE",
                "APP_ID",
                "TRACK_ASSET_ID",
                "KEY_ICON",
                "FORM_FIELD_JSON",
                "KEY_BADGE_COUNT",
                "OBJECT_VALUE_TITLE",
                "OBJECT_VALUE_SUBTITLE",
                "OBJECT_VALUE_LOCATION",
                "OBJECT_IDENTIFIER_STATUS",
                "OBJECT_VALUE_PICTURE",
                "OBJECT_VALUE_SUBTITLE_FORMAT",
                "KEY_PARENT_FORM_ID",
                "KEY_ACTION_VERB",
                "HIDE",
                "CUSTOM_LABEL_NAME_TITLE",
                "CUSTOM_LABEL_NAME_SUBTITLE",
                "FORM_SCRIPT",

                "REPORT_TEMPLATE",
                "GENERATE_REPORT_ON_SUBMIT",
                "REPORT_TEMPLATE_RESOURCES",

                "FORM_MANIFEST",
                "FORM_HELP",
                "FORM_CACHE_STATUS"
        };
        // appId is concatenated into the clause, while type is bound as a ? argument so its text
        // is matched literally; a null type throws NullPointerException at toString() before the
        // query runs.
        Cursor cursor = database.query(
                "formsTable",
                selectStatement,
                "APP_ID=" + appId + " AND " +
                        "FORM_TYPE=?",
                new String[]{type.toString()},
                null,
                null,
                null
        );
        ArrayList<FormField> forms = cursorToFormList(cursor);
        cursor.close();
        return forms;
    }

    /**
     * Builds an app's combined list of asset and tracking forms from one raw query and maps only
     * the columns that query selects; fields such as target id, field format, script, location and
     * report settings are never set here and keep FormField's defaults.
     */
    public ArrayList<FormField> getAssetFormsWithTracking(int appId) {
        ArrayList<FormField> assetFormList = new ArrayList<>();
        SQLiteDatabase formDb = database;

        // Asset forms with the action verbs of their tracking forms, followed by the visible tracking forms
        String query = "select GROUP_CONCAT(trackingForm.KEY_ACTION_VERB || ' ' || trackingForm.FORM_NAME,', ') as trackingActionVerbsForAsset," +
                " assetForm.FORM_ID, assetForm.FORM_NAME, assetForm.FORM_TYPE, assetForm.APP_ID, assetForm.KEY_ICON," +
                " assetForm.KEY_BADGE_COUNT, assetForm.OBJECT_VALUE_TITLE, assetForm.OBJECT_VALUE_SUBTITLE," +
                " assetForm.OBJECT_VALUE_PICTURE, assetForm.OBJECT_VALUE_SUBTITLE_FORMAT, assetForm.KEY_PARENT_FORM_ID," +
                " assetForm.KEY_ACTION_VERB, assetForm.CUSTOM_LABEL_NAME_TITLE, assetForm.CUSTOM_LABEL_NAME_SUBTITLE," +
                " assetForm.FORM_NAME as assetNameColumnName " +
                " from formsTable assetForm, formsTable trackingForm" +
                " where (trackingForm.TRACK_ASSET_ID = assetForm.FORM_ID or trackingForm.TRACK_ASSET_ID = 0)" +
                " and assetForm.FORM_TYPE='A' and assetForm.APP_ID = " + appId +
                " and (assetForm.HIDE=1 OR assetForm.KEY_PARENT_FORM_ID <> 0)=0 group by assetForm.FORM_ID " +
                " UNION ALL " +
                " select '' as trackingActionVerbsForAsset, " +
                " trackingForm.FORM_ID, trackingForm.FORM_NAME, trackingForm.FORM_TYPE, trackingForm.APP_ID, trackingForm.KEY_ICON," +
                " trackingForm.KEY_BADGE_COUNT, trackingForm.OBJECT_VALUE_TITLE, trackingForm.OBJECT_VALUE_SUBTITLE," +
                " trackingForm.OBJECT_VALUE_PICTURE, trackingForm.OBJECT_VALUE_SUBTITLE_FORMAT, trackingForm.KEY_PARENT_FORM_ID," +
                " trackingForm.KEY_ACTION_VERB, trackingForm.CUSTOM_LABEL_NAME_TITLE, trackingForm.CUSTOM_LABEL_NAME_SUBTITLE," +
                " assetForm.FORM_NAME as assetNameColumnName" +
                " from  formsTable trackingForm, formsTable assetForm" +
                " where trackingForm.APP_ID =" + appId +
                " and trackingForm.HIDE=0 " +
                " and trackingForm.TRACK_ASSET_ID = assetForm.FORM_ID and trackingForm.FORM_TYPE='T';";

        // First half: each top-level, visible asset form of the app (type A, HIDE not 1,
        // KEY_PARENT_FORM_ID 0), grouped by its id, with trackingActionVerbsForAsset joining 'verb
        // name' of every form whose TRACK_ASSET_ID is that asset's id or 0, separated by ', '. For
        // asset 10 with tracked rows (Inspect, Tyres) and (Refill, Fuel) it yields 'Inspect Tyres,
        // Refill Fuel'. Because this is a join, an asset with no such row does not appear; a row
        // whose verb or name is NULL adds nothing, since || with NULL gives NULL and GROUP_CONCAT
        // skips NULLs.
        Cursor formCursor = formDb.rawQuery(query, null);

        // Second half: every non-hidden type T form of the app, paired with the form its
        // TRACK_ASSET_ID points to, so assetNameColumnName holds that asset's name and the verb
        // list is empty text. Result column names come from the first SELECT, which is why plain
        // names such as FORM_ID resolve here.
        int fieldId = formCursor.getColumnIndex("FORM_ID");
        int fieldName = formCursor.getColumnIndex("FORM_NAME");
        int fieldType = formCursor.getColumnIndex("FORM_TYPE");
        int appID = formCursor.getColumnIndex("APP_ID");
        int fieldIdentifier = formCursor.getColumnIndex("KEY_ICON");
        int sortOrder = formCursor.getColumnIndex("KEY_BADGE_COUNT");
        int pointer = formCursor.getColumnIndex("KEY_PARENT_FORM_ID");
        int attributeValue = formCursor.getColumnIndex("KEY_ACTION_VERB");
        formCursor.getColumnIndex("HIDE");
        int choiceTitle = formCursor.getColumnIndex("CUSTOM_LABEL_NAME_TITLE");
        int choiceList = formCursor.getColumnIndex("CUSTOM_LABEL_NAME_SUBTITLE");

        int valueText = formCursor.getColumnIndex("OBJECT_VALUE_TITLE");
        int valueStatus = formCursor.getColumnIndex("OBJECT_VALUE_SUBTITLE");
        int valuePrefix = formCursor.getColumnIndex("OBJECT_VALUE_PICTURE");
        int valueSubfield = formCursor.getColumnIndex("OBJECT_VALUE_SUBTITLE_FORMAT");
        int actionVerbsForAsset = formCursor.getColumnIndex("trackingActionVerbsForAsset");
        int assetNameColumnIndex = formCursor.getColumnIndex("assetNameColumnName");


        formCursor.moveToFirst();
            // Rows are taken in the order SQLite returns them; the query has no ORDER BY, so
            // assets and tracking forms are not guaranteed to be grouped or sorted.
            while (!formCursor.isAfterLast()) {
                FormField formField = new FormField();
                formField.setFieldId(formCursor.getInt(fieldId));
                formField.setFieldName(formCursor.getString(fieldName));
                formField.setFieldType(formCursor.getString(fieldType));
                formField.setFormAppId(formCursor.getInt(appID));
                formField.setFieldIdentifier(formCursor.getString(fieldIdentifier));
                formField.setSortOrder(formCursor.getInt(sortOrder));
                formField.setFieldPointer(formCursor.getLong(pointer));
                formField.setTableAttributeValue(formCursor.getString(attributeValue));
                formField.setChoiceTitle(formCursor.getString(choiceTitle));
                formField.setFieldChoiceList(formCursor.getString(choiceList));
                formField.setLastValueText(formCursor.getString(valueText));
                formField.setLastValueStatus(formCursor.getString(valueStatus));
                formField.setLastValuePrefix(formCursor.getString(valuePrefix));
                formField.setLastValueSubfield(formCursor.getString(valueSubfield));
                // Asset rows receive their joined verb list as the 'to' label and their own name
                // as the 'for' label; tracking rows receive empty text and the name of the asset
                // they track.
                formField.setToLabel(formCursor.getString(actionVerbsForAsset));
                formField.setForLabel(formCursor.getString(assetNameColumnIndex));
                AppUtils.logMessage("in db :" + formCursor.getInt(fieldName) + formCursor.getString(fieldIdentifier) + formCursor.getString(fieldType));
                assetFormList.add(formField);
                formCursor.moveToNext();

        }
        formCursor.close();
        return assetFormList;
    }

    /**
     * Gets cache status.
     *
     * @param formId the form id
     * @return the cache status
     */
    public int getCacheStatus(long formId) {

        // Returns FORM_CACHE_STATUS as stored, 1 once setCacheStatus has marked the form true, or
        // 0 when no row has this id.
        String[] selectStatement = new String[]{"FORM_ID", "FORM_CACHE_STATUS"};
        Cursor cursor = database.query("formsTable", selectStatement, "FORM_ID=" + formId, null, null, null, null);

        int cacheStatus = cursor.getColumnIndex("FORM_CACHE_STATUS");
        cursor.moveToFirst();
        int cache = 0;
        while (!cursor.isAfterLast()) {
            cache = cursor.getInt(cacheStatus);
            cursor.moveToNext();
        }
        cursor.close();
        return cache;
    }

    /**
     * Gets form inline mode status
     *
     * @param formId the form id
     * @return true if inline mode is enabled, false if not
     */
    public boolean isInlineModeEnabled(double formId) {

        // Reads only INLINE_MODE_STATUS; when no row has this id the moveToFirst check skips the
        // read and the result is false.
        String[] selectStatement = new String[]{"INLINE_MODE_STATUS"};
        Cursor cursor = database.query("formsTable", selectStatement, "FORM_ID=" + formId, null, null, null, null);

        int cacheStatus = cursor.getColumnIndex("INLINE_MODE_STATUS");
        int cache = 0;
        if(cursor.moveToFirst()) {
            cache = cursor.getInt(cacheStatus);
        }
        cursor.close();
        return cache == 1;
    }

    public List<FormField> getFormsForApp(long appId) {
        // Selects forms of the app whose id appears as ASSET_FORM_ID in AssetFormObjectsTable or
        // as FORM_ID in TaskTable. select * is used, so cursorToFormList finds its columns by name
        // rather than by position.
        String query = "select * from formsTable where (FORM_ID in (select ASSET_FORM_ID from AssetFormObjectsTable) OR FORM_ID in (select FORM_ID from TaskTable)) and APP_ID = " + appId;
        Cursor cursor = database.rawQuery(query, null);
        ArrayList<FormField> forms = cursorToFormList(cursor);
        cursor.close();
        return forms;
    }

    /**
     * Returns one form of type A or T, from any app, whose FORM_CACHE_STATUS is 0, or null when
     * every such form is marked cached. With no ORDER BY, which matching row comes back is up to
     * SQLite. Until setCacheStatus(id, true) is called for it, the same form stays eligible to be
     * returned again.
     */
    public FormField getUncachedForm() {
        String[] selectStatement = new String[]{
                "FORM_ID",
                "FORM_NAME",
                "FORM_TYPE",
                "APP_ID",
                "TRACK_ASSET_ID",
                "KEY_ICON",
                "FORM_FIELD_JSON",
                "KEY_BADGE_COUNT",
                "KEY_PARENT_FORM_ID",
                "KEY_ACTION_VERB",
                "OBJECT_VALUE_TITLE",
                "OBJECT_VALUE_SUBTITLE",
                "OBJECT_VALUE_LOCATION",
                "OBJECT_VALUE_PICTURE",
                "OBJECT_VALUE_SUBTITLE_FORMAT",
                "OBJECT_IDENTIFIER_STATUS",
                "HIDE",
                "CUSTOM_LABEL_NAME_TITLE",
                "CUSTOM_LABEL_NAME_SUBTITLE",
                "FORM_SCRIPT",

                "REPORT_TEMPLATE",
                "GENERATE_REPORT_ON_SUBMIT",
                "REPORT_TEMPLATE_RESOURCES",
                "FORM_MANIFEST",
                "FORM_HELP",
                "FORM_CACHE_STATUS"
        };
        Cursor cursor = database.query(
                "formsTable",
                selectStatement,
                "FORM_CACHE_STATUS = 0 AND (" +
                        "FORM_TYPE = 'A' OR " +
                        "FORM_TYPE= 'T')",
                null,
                null,
                null,
                null,
                "1"
        );

        FormField form = null;
        // The limit of 1 plus this check means cursorToForm sees exactly one row and is never
        // called on an empty cursor.
        if (cursor.moveToFirst()){
            form = cursorToForm(cursor);
        }
        cursor.close();
        return form;
    }

    /**
     * Works like getUncachedForm but only within one app; the app id is placed inside quotes in
     * the clause, and null is returned when that app has no uncached asset or tracking form.
     */
    public FormField getUncachedFormForApp(long appId) {
        String[] selectStatement = new String[]{
                "FORM_ID",
                "FORM_NAME",
                "FORM_TYPE",
                "APP_ID",
                "TRACK_ASSET_ID",
                "KEY_ICON",
                "FORM_FIELD_JSON",
                "KEY_BADGE_COUNT",
                "KEY_PARENT_FORM_ID",
                "KEY_ACTION_VERB",
                "OBJECT_VALUE_TITLE",
                "OBJECT_VALUE_SUBTITLE",
                "OBJECT_VALUE_LOCATION",
                "OBJECT_VALUE_PICTURE",
                "OBJECT_VALUE_SUBTITLE_FORMAT",
                "OBJECT_IDENTIFIER_STATUS",
                "HIDE",
                "CUSTOM_LABEL_NAME_TITLE",
                "CUSTOM_LABEL_NAME_SUBTITLE",
                "FORM_SCRIPT",

                "REPORT_TEMPLATE",
                "GENERATE_REPORT_ON_SUBMIT",
                "REPORT_TEMPLATE_RESOURCES",
                "FORM_MANIFEST",
                "FORM_HELP",
                "FORM_CACHE_STATUS"
        };
        Cursor cursor = database.query(
                "formsTable",
                selectStatement,
                "APP_ID = '" + appId + "' AND " +
                "FORM_CACHE_STATUS = 0 AND (" +
                        "FORM_TYPE = 'A' OR " +
                        "FORM_TYPE= 'T')",
                null,
                null,
                null,
                null,
                "1"
        );

        FormField form = null;
        if (cursor.moveToFirst())
            form = cursorToForm(cursor);

        cursor.close();
        return form;
    }

    /**
     * Increment badge count int.
     *
     * @param formId the form id
     * @return the int
     */
    public int incrementBadgeCount(long formId) {
        // Reads the count, adds 1 and stores the result. The return value is the number of rows
        // updated, not the new count: a form at 4 is set to 5 and the method returns 1, while an
        // unknown id returns 0 and no row is created. The log line is written in both cases.
        int newCount = getBadgeCount(formId) + 1;
        ContentValues values = new ContentValues();
        values.put("KEY_BADGE_COUNT", newCount);
        Log.d(tag, "Form badge count updated:" + formId);
        return database.update("formsTable", values, "FORM_ID=" + formId, null);
    }

    /**
     * Search forms by name array list.
     *
     * @param name the name
     * @return the array list
     */
    public  ArrayList<FormField> searchFormsByName(String name) {
        String[] selectStatement = new String[]{"FORM_ID", "FORM_NAME", "FORM_TYPE",
                "APP_ID", "TRACK_ASSET_ID", "KEY_ICON", "FORM_FIELD_JSON",
                "KEY_BADGE_COUNT", "OBJECT_VALUE_TITLE", "OBJECT_VALUE_SUBTITLE", "OBJECT_VALUE_LOCATION",
                "OBJECT_IDENTIFIER_STATUS", "OBJECT_VALUE_PICTURE", "OBJECT_VALUE_SUBTITLE_FORMAT", "KEY_PARENT_FORM_ID",
                "KEY_ACTION_VERB", "HIDE", "CUSTOM_LABEL_NAME_TITLE", "CUSTOM_LABEL_NAME_SUBTITLE",
                "FORM_SCRIPT", "REPORT_TEMPLATE", "GENERATE_REPORT_ON_SUBMIT",
                "REPORT_TEMPLATE_RESOURCES", "FORM_MANIFEST", "FORM_HELP",
                "FORM_CACHE_STATUS"};
        // The name is bound as a parameter wrapped in %, so it matches anywhere in FORM_NAME;
        // 'pump' finds 'Water Pump Check', since SQLite's LIKE ignores case for ASCII letters. A %
        // or _ inside name still acts as a wildcard, and an empty name matches every non-null
        // FORM_NAME.
        Cursor cursor = database.query("formsTable", selectStatement, "FORM_NAME like ?", new String[]{"%" + name + "%"}, null, null, null);

        ArrayList<FormField> forms = cursorToFormList(cursor);
        cursor.close();
        return forms;
    }

    /**
     * Sets cache status.
     *
     * @param formId      the form id
     * @param cacheStatus the cache status
     * @return the cache status
     */
    public int setCacheStatus(double formId, boolean cacheStatus) {
        // Returns the number of rows changed, 0 when no row has this id; the log line is written
        // either way.
        ContentValues values = new ContentValues();
        values.put("FORM_CACHE_STATUS", cacheStatus ? 1 : 0);
        Log.d(tag, "Form " + formId + " cache status changed to " + cacheStatus);
        return database.update("formsTable", values, "FORM_ID=" + formId, null);
    }

    /**
     * Replaces the session value that insertForm stored for this form; isInlineModeEnabled reads
     * true afterwards only when mode was true. Returns the number of rows changed.
     */
    public int setInlineModeStatus(double formId, boolean mode) {
        ContentValues values = new ContentValues();
        values.put("INLINE_MODE_STATUS", mode ? 1 : 0);
        Log.d(tag, "Form inline mode status updated:" + formId + "status: " + (mode ? 1 : 0));
        return database.update("formsTable", values, "FORM_ID=" + formId, null);
    }


    /**
     * Does nothing; the database stays open.
     */
    public void release(){
    }

    /**
     * Open forms handler.
     *
     * @return the forms handler
     */
    public FormsHandler open() {
        // Opens or reuses the helper's writable database and returns this, so construction and
        // open() can be chained in one expression.
        database = dbHelper.getWritableDatabase();
        return this;
    }

}
