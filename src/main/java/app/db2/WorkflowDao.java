/*
 * Stores, finds and deletes workflow instance rows in the SQLite database that the helper
 * provides, and reads them back joined with asset form objects, forms, the current-task map and
 * tasks. open() must be called first, since every query dereferences the database it fetches. The
 * two search methods build LIKE filters over these joins and pass the SQL to runAssetFormQuery,
 * which maps each row to a Record by column alias. findInstanceByTask passes its cursor to
 * readWorkOrder, which builds the main form from the first row and sorts every row into the
 * current task or the other tasks. close() does nothing, so the database stays open.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.model.FormRecord;
import app.model.Record;
import app.model.TaskItem;
import app.model.WorkOrder;

import app.util.AppUtils;

public class WorkflowDao {
    /**
     * Handed to the FormsHandler that readWorkOrder creates for each task row.
     */
    private final Context context;
    /**
     * Gives the database in open() and is shared with every FormsHandler created in readWorkOrder.
     */
    private DataStore.DatabaseHelper helper;
    /**
     * Null until open() runs; every read and write method uses it directly.
     */
    private SQLiteDatabase db;

    public WorkflowDao(Context c, DataStore.DatabaseHelper helper) {
        context = c;
        this.helper = helper;
    }

    /**
     * Returns this so that construction and opening can be chained in one expression.
     */
    public WorkflowDao open() {
        db = this.helper.getWritableDatabase();
        return this;
    }


    /**
     * Leaves the database open, so calls made after close() still reach it.
     */
    public void close() {
    }

    /**
     * Only the guid and asset form object id are written. CONFLICT_REPLACE deletes any row that
     * clashes on a unique or primary key and inserts this one. The result is the new row id, or -1
     * on error.
     */
    public long insertInstance(long wfInst,String w_guid, String form_obj) {

        ContentValues v = new ContentValues();

        v.put("guid", w_guid);
        v.put("ASSET_FORM_OBJECT_ID", form_obj);

        return db.insertWithOnConflict("WorkFlowInstanceTable", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The long id is concatenated into the WHERE clause, so the clause only ever holds a number.
     * The log line is written whether or not a row matched.
     */
    public void deleteInstance(long id) {

        db.delete("WorkFlowInstanceTable", "WORKFLOW_INSTANCE_ID=" + id, null);
        AppUtils.logMessage("WFI deleted from local db : " + id);
    }

    /**
     * Removes every workflow instance whose asset form object belongs to a form of app compareId.
     */
    public void deleteJoinedInstances(long compareId) {
// Every join condition sits in the ON of the second join, and because all joins are inner this
// filters like a WHERE. An instance is deleted only when its asset form object and that object's
// form both exist and the form's APP_ID matches. For example, compareId 7 is bound as the text
// "7".
String sql="DELETE FROM WorkFlowInstanceTable WHERE WORKFLOW_INSTANCE_ID IN ("
        +"SELECT WORKFLOW_INSTANCE_ID FROM WorkFlowInstanceTable as W " +
        " JOIN AssetFormObjectsTable " +
        " JOIN formsTable " +
        " ON ( W.ASSET_FORM_OBJECT_ID=ASSET_FORM_OBJECT_UID" +
        " AND ASSET_FORM_ID=FORM_ID" +
        " AND formsTable.APP_ID = ?)" +
        ")";

        // the DELETE statement runs when the cursor is first moved
        Cursor joinCursor = db.rawQuery(sql, new String[]{String.valueOf(compareId)});
        // The boolean result is ignored, because a DELETE yields no rows to read.
        joinCursor.moveToNext();

        // Closing releases the statement once the delete has run.
        joinCursor.close();
    }

    /**
     * The search text is wrapped in % on both sides, so it matches anywhere in each column. An
     * empty query gives "%%", which matches any non-null value. A null query becomes the literal
     * text "%null%" through string concatenation.
     */
    public ArrayList<Record> searchAssetForms(int assetFormId, String query) {

        String searchExpressionFilter = " AND ("
                + "FO.ASSET_FORM_OBJECT_TITLE LIKE ? OR "
                + "FO.ASSET_FORM_OBJECT_SUBTITLE LIKE ? OR "
                + "T.NAME LIKE ? OR "
                + "T.assignedBy LIKE ? OR "
                + "T.createdDate LIKE ? )";
        // The comma-separated tables form a cross product that the WHERE clause narrows. The LEFT
        // JOIN keeps tasks that have no rejected source task, and their RT columns come back null.
        String mTableName = " AssetFormObjectsTable FO, "
                + "formsTable F, "
                + "WorkFlowInstanceTable W, "
                + "WorkflowCurrentTaskMapHandler WTM, "
                + "formsTable TF, "
                + "TaskTable T left join "
                + "TaskTable RT ON T.REJECTED_SOURCE_TASK_ID = RT.guid"
                + " ";

        String ASSET_FORM_FILTER = "";
        // Zero means no asset form filter. For example, 12 appends " AND FO.ASSET_FORM_ID = 12".
        if (assetFormId != 0) {
            ASSET_FORM_FILTER = " AND FO.ASSET_FORM_ID = " + assetFormId;
        }

        // The aliases must match the names runAssetFormQuery looks up. The unaliased columns are
        // found by their plain names, so renaming either kind changes what getColumnIndex finds.
        String selectColumns = "SELECT T.guid as TGUID, "
                + "W.guid as WGUID, "
                + "FO.ASSET_FORM_OBJECT_UID as FORMID,"
                + "TF.KEY_ICON as ICON,"
                + "FO.ASSET_FORM_OBJECT_TITLE as AFOTITLE,"
                + "FO.ASSET_FORM_OBJECT_SUBTITLE as AFOSUBTITLE ,"
                + "FO.KEY_LONGITUDE as AFOLNG,"
                + "FO.ASSET_FORM_OBJECT_FIELD_JSON as AFOLAT, "
                + "W.WORKFLOW_INSTANCE_ID as WID, "
                + "TF.FORM_ID as TFID, "
                + "TF.FORM_NAME as TFNAME, "
                + "T.TRACKING_ACTION_VERB as TAV, "
                + "T.TASK_TYPE as TASK_TYPE, "
                + "T.TASK_DESCRIPTION, "
                + "T.assignedById,  "
                + "T.assignedBy,  "
                + "T.rejectedById,  "
                + "T.rejectedBy,  "
                + "T.rejectionComments ,  "
                + "T.createdDate,  "
                + "T.UPDATED_DATE,  "
                + "T.creationType,  "
                + "T.ASSIGNMENT_STATUS,  "
                + "RT.rejectedByName,  "
                + "T.KEY_STATUS as taskStatus ";
        // The only ? placeholders are in searchExpressionFilter. The argument order therefore maps
        // to title, subtitle, task name, assignedBy and createdDate. F only has to exist for the
        // object's form and adds no columns.
        String query2 = selectColumns + "FROM" + mTableName +
                " WHERE F.FORM_ID = FO.ASSET_FORM_ID" +
                " AND W.ASSET_FORM_OBJECT_ID = FO.ASSET_FORM_OBJECT_UID" +
                searchExpressionFilter +
                " AND WTM.taskid = T.TASK_ID" +
                " AND W.WORKFLOW_INSTANCE_ID = WTM.workflowinstanceid" +
                " AND T.FORM_ID = TF.FORM_ID" +
                ASSET_FORM_FILTER;

        // Five copies of the pattern, one for each LIKE placeholder.
        return runAssetFormQuery(new String[]{"%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%", "%" + query + "%"}, query2);
    }



    /**
     * Same join shape as searchAssetForms, but without the rejected-task join and with a sixth
     * LIKE on the tracking action verb. Unqualified columns such as rejectedByName resolve only if
     * exactly one joined table has them.
     */
    public ArrayList<Record> searchTasksByForm(int formId,String query) {

        String selectColumns="SELECT "
                + "T.guid as TGUID, "
                + "W.guid as WGUID, "
                + "FO.ASSET_FORM_OBJECT_UID as FORMID,"
                + "TF.KEY_ICON as ICON,"
                + "FO.ASSET_FORM_OBJECT_TITLE as AFOTITLE,"
                + "FO.ASSET_FORM_OBJECT_SUBTITLE as AFOSUBTITLE ,"
                + "FO.KEY_LONGITUDE as AFOLNG,"
                + "FO.ASSET_FORM_OBJECT_FIELD_JSON as AFOLAT, "
                + "W.WORKFLOW_INSTANCE_ID as WID, "
                + "TF.FORM_ID as TFID, "
                + "TF.FORM_NAME as TFNAME,"
                + "TRACKING_ACTION_VERB as TAV,"
                + "TASK_TYPE as TASK_TYPE, "
                + "TASK_DESCRIPTION, "
                + "assignedById, "
                + "assignedBy,  "
                + "rejectedById,  "
                + "rejectedBy,  "
                + "rejectedByName,  "
                + "rejectionComments ,  "
                + "createdDate,  "
                + "UPDATED_DATE,  "
                + "creationType,  "
                + "ASSIGNMENT_STATUS,  "
                + "T.KEY_STATUS as taskStatus ";

      String query2=selectColumns+
              "FROM "
              + "AssetFormObjectsTable FO, " +
              "formsTable F, " +
              "WorkFlowInstanceTable W, " +
              "WorkflowCurrentTaskMapHandler WTM, " +

              "formsTable TF, " +
              "TaskTable T"+

              "  WHERE " +
              "F.FORM_ID = FO.ASSET_FORM_ID"
              + " AND W.ASSET_FORM_OBJECT_ID = FO.ASSET_FORM_OBJECT_UID" +
              " AND (FO.ASSET_FORM_OBJECT_TITLE LIKE ? OR FO.ASSET_FORM_OBJECT_SUBTITLE"
                      + " LIKE ? OR T.NAME"
                      + " LIKE ? OR T.assignedBy"
                      + " LIKE ? OR T.TRACKING_ACTION_VERB"
                      + " LIKE ? OR T.createdDate" +
                      " LIKE ?)" +
              " AND WTM.taskid = T.TASK_ID" +
              " AND W.WORKFLOW_INSTANCE_ID = WTM.workflowinstanceid" +
              " AND T.FORM_ID = TF.FORM_ID"
              ;
        // This filters on the task's form, whereas searchAssetForms filters on the asset object's
        // form. For example, formId 4 appends " AND T.FORM_ID = 4", and 0 appends nothing.
        String query3= " AND T.FORM_ID = " + formId;
        String    query4=formId != 0 ?query3 : "";

        // Six copies of the pattern, matching the six LIKE placeholders in order.
        return runAssetFormQuery(new String[]{
                "%"+query+"%", "%"+query+"%", "%"+query+"%", "%"+query+"%", "%"+query+"%", "%"+query+"%",
        }, query2+query4);
    }
    /**
     * Column indices are looked up once by alias before the loop, so both search queries must
     * supply these aliases. Each row's values are copied into a new Record.
     */
    public ArrayList<Record> runAssetFormQuery(String[] filter,String query) {
        Cursor cursor = db.rawQuery(query, filter);

        int wGuidColIndex = cursor.getColumnIndex("WGUID");
        int tGuidColIndex = cursor.getColumnIndex("TGUID");
        int assetFormId1 = cursor.getColumnIndex("FORMID");
        int taskIconColumnIndex = cursor.getColumnIndex("ICON");
        int afTitleColumnIndex = cursor.getColumnIndex("AFOTITLE");
        int afSubtitleColumnIndex = cursor.getColumnIndex("AFOSUBTITLE");

        int afLongColumnIndex = cursor.getColumnIndex("AFOLNG");
        int afLatColumnIndex = cursor.getColumnIndex("AFOLAT");

        int wfiIdColumnIndex = cursor.getColumnIndex("WID");
        int taskAvatarIndex = cursor.getColumnIndex("TAV");
        int taskTypeIndex=cursor.getColumnIndex("TASK_TYPE");
        int TDescription=cursor.getColumnIndex("TASK_DESCRIPTION");
        int AssignedByIdIndex=cursor.getColumnIndex("assignedById");
        int AssignedByIndex=cursor.getColumnIndex("assignedBy");
        int RejectedByIdIndex=cursor.getColumnIndex("rejectedById");
        int RejectedByIndex=cursor.getColumnIndex("rejectedBy");
        int RejectionCommentsIndex=cursor.getColumnIndex("rejectionComments");
        int TDateIndex=cursor.getColumnIndex("createdDate");
        int TCretionType=cursor.getColumnIndex("creationType");
        int RejectedByNameIndex=cursor.getColumnIndex("rejectedByName");
        int assignmentStatusIndex = cursor.getColumnIndex("ASSIGNMENT_STATUS");

        int taskStatusIndex = cursor.getColumnIndex("taskStatus");

        ArrayList<Record> workOrderRecords = new ArrayList<Record>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list comes back.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

            Record record = new Record();
            record.setRegion(cursor.getString(afTitleColumnIndex));
            record.setCountry(cursor.getString(afSubtitleColumnIndex));
            record.setHeading(cursor.getDouble(afLatColumnIndex));
            record.setAltitude(cursor.getDouble(afLongColumnIndex));
            record.setName(cursor.getString(taskIconColumnIndex));
            record.setAddress(cursor.getString(wGuidColIndex));
            record.setLatitude(cursor.getInt(assetFormId1));
            record.setPrefix(cursor.getString(taskAvatarIndex));
            // Every row returned here is marked active.
            record.setActive(true);
            record.setMode(cursor.getString(tGuidColIndex));
            // TASK_TYPE is written both here and to notes below.
            record.setQualifier(cursor.getString(taskTypeIndex));
            record.setPhoto(cursor.getString(AssignedByIndex));
            record.setReference(cursor.getString(RejectedByIndex));
            record.setNotes(cursor.getString(taskTypeIndex));
            record.setSummary(cursor.getString(TDateIndex));
            record.setPostalCode(cursor.getString(TDescription));
            record.setOwner(cursor.getString(TCretionType));
            record.setVersion(cursor.getInt(assignmentStatusIndex));
            record.setText(cursor.getString(taskStatusIndex));

            workOrderRecords.add(record);
        }

        // The cursor is closed only after every row has been copied, because the Records hold
        // values rather than the cursor.
        cursor.close();

        return workOrderRecords;
    }
    /**
     * Returns 0 when no row has the guid. If several rows share it, the last row read wins. A null
     * guid is sent as the text "null" by String.valueOf.
     */
    public long findInstanceId(String guid){
        long id=0;
        String[] Selectcolumns = {"WORKFLOW_INSTANCE_ID", "guid" };
        Cursor currentAssetFormIdCursor = db.query("WorkFlowInstanceTable", Selectcolumns, "guid=?", new String[]{String.valueOf(guid)}, null, null, null,null);
        int wfiColumnIndex = currentAssetFormIdCursor.getColumnIndex("WORKFLOW_INSTANCE_ID");

        while(currentAssetFormIdCursor.moveToNext()){
            id=currentAssetFormIdCursor.getLong(wfiColumnIndex);
        }
        currentAssetFormIdCursor.close();

        return id;
    }

    /**
     * The subquery turns the task guid into its TASK_ID, which picks the current-task map row and,
     * through it, the workflow instance. Every task in that instance is then joined with its
     * tracking form object and that object's form, giving one row per task ordered by createdDate.
     * Inner joins drop any task that lacks a tracking form object or form. With no match, the
     * result has default fields and no tasks.
     */
    public WorkOrder findInstanceByTask(String taskUid) {

        String WFI_BASED_ON_TASK = " WTM.taskid = (SELECT TASK_ID from TaskTable where guid = ?) ";
        String query = "SELECT T.guid as TGUID, W.guid as WGUID ,W.WORKFLOW_INSTANCE_ID as WFIID,"
                + "WTM.taskid as WICT , W.ASSET_FORM_OBJECT_ID as AFO ,WTM.status as WSTATUS, "
                + "AFO.ASSET_FORM_OBJECT_ID as AFO_ID,"
                + "AFO.ASSET_FORM_OBJECT_UID as AFOID,"
                + "AFO.FIELD_VALUE_JSON as AFOJSON,"
                + "AFO.ASSET_FORM_ID as AFID,"
                + "AFO.ASSET_FORM_OBJECT_TITLE as AFOTITLE,"
                + "AFO.ASSET_FORM_OBJECT_SUBTITLE as AFOSUBTIT,"
                + "AFO.KEY_LONGITUDE as LNG,"
                + "AFO.ASSET_FORM_OBJECT_FIELD_JSON as LAT ,"
                + "AFO.KEY_STATUS as AFO_STATUS ,"
                + "AFO.UPATED_TIME as AFOUDT, "
                + "T.TASK_ID as TASKID,"
                + "T.NAME as TNAME,"
                + "T.USER as TUSER, "
                + "T.WORKFLOW_INSTANCE as TWID, "
                + "T.TRACKING_FORM_OBJECT_ID as TRACKFORMOBJ,"
                + "T.KEY_STATUS as TSTATUS,"
                + "T.FORM_ID as TFORMID,"
                + "T.UPDATED_DATE as TDATE,"
                + "TFO.ASSET_FORM_OBJECT_ID as TFO_ID, "
                + "TFO.ASSET_FORM_OBJECT_UID as TFOID,"
                + "TFO.FIELD_VALUE_JSON as TFOJSON,"
                + "TFO.ASSET_FORM_ID as TFID ,"
                + "TFO.ASSET_FORM_OBJECT_TITLE as TFOTITLE,"
                + "TFO.ASSET_FORM_OBJECT_SUBTITLE as TFOSUBTIT,"
                + "TFO.KEY_LONGITUDE as TFOLNG,"
                + "TFO.ASSET_FORM_OBJECT_FIELD_JSON as TFOLAT,"
                + "TRACKING_ACTION_VERB, TASK_TYPE,IS_REJECTABLE,TASK_DESCRIPTION , "
                + "assignedById, assignedBy,  rejectedById,  rejectedBy,  rejectionComments ,  createdDate, creationType, "
                + "REJECTED_SOURCE_TASK_ID, REJECTED_TASK_ID, rejectedByName, ASSIGNMENT_STATUS,  "
                + "AF.KEY_ICON as AFICON,  TF.KEY_ICON as TFICON,  TF.FORM_NAME as TFANME "
                + "FROM WorkFlowInstanceTable W, WorkflowCurrentTaskMapHandler WTM, AssetFormObjectsTable AFO, TaskTable T , "
                + "AssetFormObjectsTable TFO, formsTable AF, formsTable TF WHERE "
                + WFI_BASED_ON_TASK
                + " AND W.guid= WTM.workflowinstance_guid"
                + " AND AFO.ASSET_FORM_OBJECT_UID = W.ASSET_FORM_OBJECT_ID"
                + " AND T.WORKFLOW_INSTANCE IN(WTM.workflowinstanceid )"
                + " AND TFO.ASSET_FORM_OBJECT_UID = T.TRACKING_FORM_OBJECT_ID"
                + " AND  AF.FORM_ID = AFO.ASSET_FORM_ID"
                + " AND  TF.FORM_ID = TFO.ASSET_FORM_ID order by T.createdDate";
        // readWorkOrder takes over the cursor and closes it.
        return readWorkOrder(db.rawQuery(query, new String[]{String.valueOf(taskUid)}));
    }

    // Builds the work order from the first row and splits the rows into the current task and the other tasks.
    private WorkOrder readWorkOrder(Cursor cursor) {
        int wGuidColumn = cursor.getColumnIndex("WGUID");
        int tGuidColumn = cursor.getColumnIndex("TGUID");
        int wfiIdColumn = cursor.getColumnIndex("WFIID");
        int currentTaskColumn = cursor.getColumnIndex("WICT");
        int afoColumn = cursor.getColumnIndex("AFO");
        int wfiStatusColumn = cursor.getColumnIndex("WSTATUS");
        int afoIdColumn = cursor.getColumnIndex("AFO_ID");
        int afoUidColumn = cursor.getColumnIndex("AFOID");
        int afoTitleColumn = cursor.getColumnIndex("AFOTITLE");
        int afIdColumn = cursor.getColumnIndex("AFID");
        int afoSubtitleColumn = cursor.getColumnIndex("AFOSUBTIT");
        int afoJsonColumn = cursor.getColumnIndex("AFOJSON");
        int afoLongitudeColumn = cursor.getColumnIndex("LNG");
        int afoLatitudeColumn = cursor.getColumnIndex("LAT");
        int afoStatusColumn = cursor.getColumnIndex("AFO_STATUS");
        int afoUpdatedColumn = cursor.getColumnIndex("AFOUDT");
        int taskIdColumn = cursor.getColumnIndex("TASKID");
        cursor.getColumnIndex("TNAME");
        int taskUserColumn = cursor.getColumnIndex("TUSER");
        int taskWorkflowIdColumn = cursor.getColumnIndex("TWID");
        int trackFormObjectColumn = cursor.getColumnIndex("TRACKFORMOBJ");
        int taskDateColumn = cursor.getColumnIndex("TDATE");
        int taskFormIdColumn = cursor.getColumnIndex("TFORMID");
        int taskStatusColumn = cursor.getColumnIndex("TSTATUS");
        int actionVerbColumn = cursor.getColumnIndex("TRACKING_ACTION_VERB");
        int taskTypeColumn = cursor.getColumnIndex("TASK_TYPE");
        cursor.getColumnIndex("TASK_DATA_JSON");
        int rejectableColumn = cursor.getColumnIndex("IS_REJECTABLE");
        int descriptionColumn = cursor.getColumnIndex("TASK_DESCRIPTION");
        int assignedByIdColumn = cursor.getColumnIndex("assignedById");
        int assignedByColumn = cursor.getColumnIndex("assignedBy");
        int rejectedByIdColumn = cursor.getColumnIndex("rejectedById");
        int rejectedByColumn = cursor.getColumnIndex("rejectedBy");
        int rejectedByNameColumn = cursor.getColumnIndex("rejectedByName");
        int rejectionCommentsColumn = cursor.getColumnIndex("rejectionComments");
        int createdDateColumn = cursor.getColumnIndex("createdDate");
        int creationTypeColumn = cursor.getColumnIndex("creationType");
        int rejectedSourceTaskColumn = cursor.getColumnIndex("REJECTED_SOURCE_TASK_ID");
        int rejectedTaskColumn = cursor.getColumnIndex("REJECTED_TASK_ID");
        int assignmentStatusColumn = cursor.getColumnIndex("ASSIGNMENT_STATUS");
        int assetFormIconColumn = cursor.getColumnIndex("AFICON");
        int taskFormIconColumn = cursor.getColumnIndex("TFICON");
        int taskFormNameColumn = cursor.getColumnIndex("TFANME");
        int tfoIdColumn = cursor.getColumnIndex("TFO_ID");
        int tfoUidColumn = cursor.getColumnIndex("TFOID");
        int tfoTitleColumn = cursor.getColumnIndex("TFOTITLE");
        int tfIdColumn = cursor.getColumnIndex("TFID");
        int tfoSubtitleColumn = cursor.getColumnIndex("TFOSUBTIT");
        int tfoJsonColumn = cursor.getColumnIndex("TFOJSON");
        int tfoLongitudeColumn = cursor.getColumnIndex("TFOLNG");
        int tfoLatitudeColumn = cursor.getColumnIndex("TFOLAT");
        cursor.getColumnIndex("TFOTOID");

        WorkOrder workOrder = new WorkOrder();
        FormRecord mainFormRecord = new FormRecord();
        // The asset form object columns depend only on the workflow instance, so they are taken
        // from the first row alone. An empty cursor leaves mainFormRecord with its defaults.
        if (cursor.moveToFirst()) {
            mainFormRecord.setSavedId(cursor.getLong(afoIdColumn));
            mainFormRecord.setUniqueId(cursor.getString(afoUidColumn));
            mainFormRecord.setFormType(cursor.getString(afoTitleColumn));
            mainFormRecord.setFieldsJson(cursor.getString(afoJsonColumn));
            mainFormRecord.setFormId(cursor.getLong(afIdColumn));
            mainFormRecord.setSaveState(cursor.getString(afoStatusColumn));
            mainFormRecord.setFormStatus(cursor.getString(afoSubtitleColumn));
            mainFormRecord.setLongitude(cursor.getDouble(afoLongitudeColumn));
            mainFormRecord.setLatitude(cursor.getDouble(afoLatitudeColumn));
            mainFormRecord.setPicture(cursor.getString(assetFormIconColumn));
            // Long.parseLong throws NumberFormatException on null as well as on non-numeric text.
            // In either case the updated time keeps its default and the children are still loaded.
            try {
                mainFormRecord.setTimestamp(Long.parseLong(cursor.getString(afoUpdatedColumn)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mainFormRecord.reloadChildren();
        }

        ArrayList<TaskItem> activeTasks = new ArrayList<TaskItem>();
        // Rewinds to the first row after the reads above. On an empty cursor isAfterLast is
        // already true, so no task is built.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TaskItem item = new TaskItem();
            FormRecord taskFormRecord = new FormRecord();
            // Each row opens its own FormsHandler on the shared helper, loads the task's form by
            // id, and releases the handler before the row is mapped.
            FormsHandler trackFormsHandler = new FormsHandler(context, helper);
            trackFormsHandler.open();
            trackFormsHandler.getForm(cursor.getLong(taskFormIdColumn));
            trackFormsHandler.release();

            // These instance-level fields are rewritten on every row, so the values from the last
            // row remain.
            workOrder.setWorkOrderId(cursor.getLong(wfiIdColumn));
            workOrder.setWorkInstanceId(cursor.getString(wGuidColumn));
            workOrder.setTaskLocalId(cursor.getLong(currentTaskColumn));
            workOrder.setFormKey(cursor.getString(afoColumn));
            workOrder.setStatus(cursor.getString(wfiStatusColumn));

            item.setLocalId(cursor.getLong(taskIdColumn));
            item.setTaskId(cursor.getString(tGuidColumn));
            item.setTaskName(cursor.getString(taskFormNameColumn));
            item.setUserId(cursor.getString(taskUserColumn));
            item.setWorkId(cursor.getLong(taskWorkflowIdColumn));
            item.setFormKey(cursor.getString(trackFormObjectColumn));
            item.setStatus(cursor.getString(taskStatusColumn));
            item.setFormId(cursor.getLong(taskFormIdColumn));
            item.setDate(cursor.getString(taskDateColumn));
            item.setAvatar(cursor.getString(actionVerbColumn));
            // Only the stored value 1 gives true; any other value gives false.
            item.setInProgress(cursor.getInt(rejectableColumn) == 1);
            item.setAssignedById(cursor.getString(assignedByIdColumn));
            item.setAssignedBy(cursor.getString(assignedByColumn));
            item.setRejectedById(cursor.getString(rejectedByIdColumn));
            item.setTag(cursor.getString(rejectedByColumn));
            item.setRecordCode(cursor.getString(rejectionCommentsColumn));
            item.setCategory(cursor.getString(createdDateColumn));
            item.setDescription(cursor.getString(descriptionColumn));
            item.setSource(cursor.getString(creationTypeColumn));
            item.setResult(cursor.getString(rejectedSourceTaskColumn));
            item.setExtra(cursor.getString(rejectedTaskColumn));
            item.setTitle(cursor.getString(rejectedByNameColumn));
            item.setAssignmentType(cursor.getInt(assignmentStatusColumn));
            item.setFileName(cursor.getString(taskFormIconColumn));

            taskFormRecord.setSavedId(cursor.getLong(tfoIdColumn));
            taskFormRecord.setUniqueId(cursor.getString(tfoUidColumn));
            taskFormRecord.setFormType(cursor.getString(tfoTitleColumn));
            taskFormRecord.setFieldsJson(cursor.getString(tfoJsonColumn));
            taskFormRecord.setFormId(cursor.getLong(tfIdColumn));
            taskFormRecord.setFormStatus(cursor.getString(tfoSubtitleColumn));
            taskFormRecord.setLongitude(cursor.getDouble(tfoLongitudeColumn));
            taskFormRecord.setLatitude(cursor.getDouble(tfoLatitudeColumn));
            taskFormRecord.reloadChildren();
            item.setFormRecord(taskFormRecord);
            item.setType(cursor.getString(taskTypeColumn));

            // Compares the row's TASK_ID with the map's current task id. For example, if the
            // current task is 5 and the rows hold tasks 3, 5 and 8, task 5 becomes the primary
            // task and the list holds 3 then 8 in createdDate order. If no row matches, the
            // primary task is never set.
            if (item.getLocalId() == workOrder.getTaskLocalId()) {
                workOrder.setPrimaryTask(item);
            } else {
                activeTasks.add(item);
            }
            cursor.moveToNext();
        }

        // The list excludes the primary task and keeps the query's createdDate order.
        workOrder.setTasks(activeTasks);
        workOrder.setFormRecord(mainFormRecord);
        cursor.close();

        return workOrder;
    }

    /**
     * Uses the same joins as findInstanceByTask, minus the two forms tables. It can therefore
     * return true for a task whose form rows are missing, where findInstanceByTask would find no
     * rows.
     */
    public boolean existsForTask(String guid) {

        String WFI_BASED_ON_TASK = " WTM.taskid = (SELECT TASK_ID from TaskTable where guid = ?) ";
        String query = "SELECT T.guid FROM WorkFlowInstanceTable W, WorkflowCurrentTaskMapHandler WTM, AssetFormObjectsTable AFO, TaskTable T , AssetFormObjectsTable TFO WHERE "
                + WFI_BASED_ON_TASK
                + " AND W.guid= WTM.workflowinstance_guid"
                + " AND AFO.ASSET_FORM_OBJECT_UID = W.ASSET_FORM_OBJECT_ID"
                + " AND T.WORKFLOW_INSTANCE IN(WTM.workflowinstanceid )"
                + " AND TFO.ASSET_FORM_OBJECT_UID = T.TRACKING_FORM_OBJECT_ID order by T.createdDate";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(guid)});

        // getCount runs the whole query; the result is true when at least one joined row exists.
        boolean exists = cursor.getCount() > 0;

        cursor.close();

        return exists;
    }

    /**
     * Matches the row by wfInst and writes that same id back along with the new guid and form
     * object. If no row has that id, nothing is written and no row is inserted.
     */
    public void updateInstance(long wfInst, String w_guid, String form_obj) {
        ContentValues v = new ContentValues();

        v.put("WORKFLOW_INSTANCE_ID", Long.valueOf(wfInst));
        v.put("guid", w_guid);
        v.put("ASSET_FORM_OBJECT_ID", form_obj);

        db.update("WorkFlowInstanceTable", v, "WORKFLOW_INSTANCE_ID=" + wfInst, null);
    }
}
