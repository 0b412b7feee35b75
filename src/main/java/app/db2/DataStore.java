/*
 * Wraps one SQLite database behind a single facade. Most public methods build a short-lived store
 * or handler around the shared helper, open it, make one call, close it (with close() or
 * release(), depending on the class) and return what that call gave. The nested DatabaseHelper is
 * the process-wide SQLiteOpenHelper: it builds a new database by replaying all 32 migrations in
 * order, upgrades an old one by running only the migrations past its stored version, and turns on
 * foreign keys each time it opens. It also tracks one token-guarded transaction, handed out by
 * getSyncToken and ended by endTransaction, and a set of AppChangeListener objects that
 * insertNotification notifies on the main thread. The helper field is null until useHelper() runs,
 * so methods that reach the helper need that call first.
 */
package app.db2;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.database.migration.AddAppThemeColumn;
import app.database.migration.AddAppsManifestColumn;
import app.database.migration.AddAssetFormIdColumn;
import app.database.migration.AddFormCacheStatusColumn;
import app.database.migration.AddFormHelpColumn;
import app.database.migration.AddFormManifestColumn;
import app.database.migration.AddObjectIdentifierStatusColumns;
import app.database.migration.AddOrganizationNameColumn;
import app.database.migration.AddSearchableOfflineColumns;
import app.database.migration.AddTotalFormCountColumns;
import app.database.migration.AssetFormObjectsFromFormObjectsMigration;
import app.database.migration.AssetFormObjectsMigration;
import app.database.migration.AssignmentStatusMigration;
import app.database.migration.CopyFieldsMigration;
import app.database.migration.CreateCurrentTaskMap;
import app.database.migration.CreateFormSearchable;
import app.database.migration.CreateGlobalTaskCounts;
import app.database.migration.CreateInitialSchema;
import app.database.migration.CustomLabelMigration;
import app.database.migration.FormScriptMigration;
import app.database.migration.FormsTableMigration;
import app.database.migration.HideColumnMigration;
import app.database.migration.HostAppLogsMigration;
import app.database.migration.InlineModeStatusMigration;
import app.database.migration.MetadataValueMigration;
import app.database.migration.Migration;
import app.database.migration.PublishedForTestMigration;
import app.database.migration.RecreateSchema;
import app.database.migration.RejectedTaskColumnsMigration;
import app.database.migration.RepopulateWidgetValueTableMigration;
import app.database.migration.ReportTemplateMigration;
import app.database.migration.TaskGuidMigration;
import app.database.migration.TaskRejectionMigration;

import app.dorsatia.DorsaTiaBase;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.model.AppRecord;
import app.model.FormSummary;
import app.model.FormField;
import app.model.FormRecord;
import app.model.GlobalTaskCount;
import app.model.Notification;
import app.model.Record;
import app.model.GridCell;
import app.model.ReportData;
import app.model.TaskItem;
import app.model.WorkOrder;
import app.util.ValueCallback;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.cache.FormCacheService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

import app.events.AppChangeListener;

/**
 * Holds only the caller's context and the shared helper and keeps no connection of its own, so a
 * DataStore is cheap to create and each method opens and closes its own store objects.
 */
public class DataStore {
    /**
     * Passed through to store constructors; WorkflowTaskMapStore and FormSearchableHandler are
     * built from the helper alone and never see it.
     */
    private final Context context;
    /**
     * Stays null after the constructor; useHelper() sets it to the DatabaseHelper singleton, so
     * every DataStore shares one helper and its transaction token.
     */
    private DatabaseHelper helper;

    /**
     * Process-wide SQLiteOpenHelper singleton. Besides schema creation and upgrades it keeps the
     * app change listeners and the token of the one transaction opened through beginTransaction.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Token of the transaction opened by beginTransaction; empty means none is open. Only one
         * such transaction is tracked at a time.
         */
        private String transactionId = "";

        /**
         * A HashSet, so registering the same listener twice keeps one entry and a single
         * removeListener call drops it; notifyListeners walks it in no fixed order.
         */
        private Set<AppChangeListener> listeners = new HashSet<>();

        /**
         * Bound to the main looper, so every callback posted through dispatchToListeners runs on
         * the UI thread, whatever thread made the change.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Created lazily by getInstance; the constructor is private, so this is the only
         * DatabaseHelper and the instance used inside the helper's methods is always this same
         * object.
         */
        private static DatabaseHelper instance;

        private DatabaseHelper(Context context) {
            // Version 32 matches the last check in onUpgrade (oldVersion < 32) and the 32 entries
            // in onCreate's list; migration k of that list runs in onUpgrade when oldVersion < k,
            // so a version 33 needs one new migration appended in both places.
            super(context, "fieldappDB.db", null, 32);
        }

        /**
         * Synchronized so two threads calling first at the same time cannot build two helpers; it
         * takes its context from Axonator.getContext(), not from any DataStore's context.
         */
        public static synchronized DatabaseHelper getInstance() {
            if (null == instance) {
                instance = new DatabaseHelper(Axonator.getContext());
            }
            return instance;
        }

        /**
         * Runs the callback once per registered listener; it is called only from the runnable that
         * dispatchToListeners posts, so it always runs on the main thread.
         */
        private void notifyListeners(ValueCallback<AppChangeListener> runnable) {
            for (AppChangeListener listener : listeners) {
                runnable.accept(listener);
            }
        }

        /**
         * Ends the open transaction only when the token matches the one beginTransaction handed
         * out; an empty or stale token does nothing, so a caller that got "" because it was nested
         * cannot end the outer transaction. token must not be null. Every transaction
         * ended here is marked successful first, so it always commits; this path never rolls back.
         */
        protected void endTransaction(String token) {
            // Example: beginTransaction returns token "t1"; a nested caller gets "";
            // endTransaction("") is skipped, and only endTransaction("t1") commits and clears the
            // token.
            if (!token.isEmpty() && transactionId.equals(token)) {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.setTransactionSuccessful();
                db.endTransaction();
                // Clearing the token lets the next beginTransaction open a fresh transaction;
                // without it every later call would return "" and nothing would be wrapped again.
                transactionId = "";
            }
        }

        /**
         * Opens a transaction and returns a new random UUID token only while none is tracked;
         * otherwise it opens nothing and returns "", so the first caller owns the transaction and
         * any later caller's writes join it until the owner ends it.
         */
        protected String beginTransaction() {
            if (transactionId.isEmpty()) {
                instance.getWritableDatabase().beginTransaction();
                // The assignment both stores the token and returns it, so the caller holds exactly
                // the value that endTransaction compares against.
                return transactionId = UUID.randomUUID().toString();
            }
            return "";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install replays the full migration history from CreateInitialSchema onward
            // instead of running one current-schema script, so new and upgraded databases reach
            // version 32 through the same steps.
            List<Migration> migrations = Arrays.asList(
                    new CreateInitialSchema(),
                    new RecreateSchema(),
                    new AddAppThemeColumn(),
                    new TaskRejectionMigration(),
                    new PublishedForTestMigration(),
                    new InlineModeStatusMigration(),
                    new AssetFormObjectsMigration(),
                    new AssetFormObjectsFromFormObjectsMigration(),
                    new TaskGuidMigration(),
                    new HostAppLogsMigration(),
                    new RepopulateWidgetValueTableMigration(),
                    new HideColumnMigration(),
                    new FormsTableMigration(),
                    new CustomLabelMigration(),
                    new CopyFieldsMigration(),
                    new MetadataValueMigration(),
                    new RejectedTaskColumnsMigration(),
                    new FormScriptMigration(),
                    new AssignmentStatusMigration(),
                    new ReportTemplateMigration(),
                    new AddFormManifestColumn(),
                    new AddFormHelpColumn(),
                    new AddObjectIdentifierStatusColumns(),
                    new CreateCurrentTaskMap(),
                    new AddAppsManifestColumn(),
                    new CreateFormSearchable(),
                    new AddFormCacheStatusColumn(),
                    new AddSearchableOfflineColumns(),
                    new CreateGlobalTaskCounts(),
                    new AddAssetFormIdColumn(),
                    new AddTotalFormCountColumns(),
                    new AddOrganizationNameColumn()
            );
            // Run strictly in list order, because each migration works on the tables and columns
            // the earlier ones created.
            for (Migration migration : migrations) {
                migration.migrate(db);
            }
        }


        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // SQLite leaves foreign key enforcement off for each new connection, so it is switched
            // on here every time the database is opened, not once at creation.
            db.execSQL("PRAGMA foreign_keys='ON'");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Independent ifs, not else-if, so an old database runs every later step in order.
            // Example: oldVersion 29 runs AddAssetFormIdColumn, AddTotalFormCountColumns and
            // AddOrganizationNameColumn. SQLiteOpenHelper wraps onUpgrade in a transaction, so a
            // throwing migration rolls back the whole upgrade and leaves the stored version
            // unchanged. newVersion is not read.
            if (oldVersion < 2)
                new RecreateSchema().migrate(db);

            // CreateInitialSchema never runs here; a version-1 database starts from RecreateSchema
            // above and then continues with this step.
            if (oldVersion < 3)
                new AddAppThemeColumn().migrate(db);

            if (oldVersion < 4)
                new TaskRejectionMigration().migrate(db);

            if (oldVersion < 5)
                new PublishedForTestMigration().migrate(db);

            if (oldVersion < 6)
                new InlineModeStatusMigration().migrate(db);

            if (oldVersion < 7)
                new AssetFormObjectsMigration().migrate(db);

            if (oldVersion < 8)
                new AssetFormObjectsFromFormObjectsMigration().migrate(db);

            if (oldVersion < 9)
                new TaskGuidMigration().migrate(db);

            if (oldVersion < 10)
                new HostAppLogsMigration().migrate(db);

            if (oldVersion < 11)
                new RepopulateWidgetValueTableMigration().migrate(db);

            if (oldVersion < 12)
                new HideColumnMigration().migrate(db);

            if (oldVersion < 13)
                new FormsTableMigration().migrate(db);

            if (oldVersion < 14)
                new CustomLabelMigration().migrate(db);

            if (oldVersion < 15)
                new CopyFieldsMigration().migrate(db);

            if (oldVersion < 16)
                new MetadataValueMigration().migrate(db);

            if (oldVersion < 17)
                new RejectedTaskColumnsMigration().migrate(db);

            if (oldVersion < 18)
                new FormScriptMigration().migrate(db);

            if (oldVersion < 19)
                new AssignmentStatusMigration().migrate(db);

            if (oldVersion < 20)
                new ReportTemplateMigration().migrate(db);

            if (oldVersion < 21)
                new AddFormManifestColumn().migrate(db);

            if (oldVersion < 22)
                new AddFormHelpColumn().migrate(db);

            if (oldVersion < 23)
                new AddObjectIdentifierStatusColumns().migrate(db);

            if (oldVersion < 24)
                new CreateCurrentTaskMap().migrate(db);

            if (oldVersion < 25)
                new AddAppsManifestColumn().migrate(db);

            if (oldVersion < 26)
                new CreateFormSearchable().migrate(db);

            if (oldVersion < 27)
                new AddFormCacheStatusColumn().migrate(db);

            if (oldVersion < 28)
                new AddSearchableOfflineColumns().migrate(db);

            if (oldVersion < 29)
                new CreateGlobalTaskCounts().migrate(db);

            if (oldVersion < 30)
                new AddAssetFormIdColumn().migrate(db);

            if (oldVersion < 31)
                new AddTotalFormCountColumns().migrate(db);

            if (oldVersion < 32)
                new AddOrganizationNameColumn().migrate(db);
        }

        /**
         * Returns at once; the listeners run later on the main thread, after the caller has moved
         * on, so they must not expect the caller's following work to be undone or still pending.
         */
        public void dispatchToListeners(ValueCallback<AppChangeListener> runnable) {
            handler.post(() -> {
                notifyListeners(runnable);
            });
        }

        /**
         * Adds to the shared set; DataStore.registerListener reaches this through the singleton.
         */
        public void addListener(AppChangeListener listener) {
            listeners.add(listener);
        }

        /**
         * Removing a listener that was never added does nothing.
         */
        public void removeListener(AppChangeListener listener) {
            listeners.remove(listener);
        }


        /**
         * Version stored in the database file, read through a separate read-only connection so
         * that no pending migration runs here; 0 when the file does not exist yet.
         */
        public int getDatabaseVersion() {
            File file = Axonator.getContext().getDatabasePath(getDatabaseName());
            if (!file.exists()) {
                return 0;
            }
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            // The try/finally closes the extra read-only connection even when getVersion throws,
            // so this check leaves no handle open beside the helper's own connection.
            try {
                return db.getVersion();
            } finally {
                db.close();
            }
        }

        public void ensureOpen() {
            // getReadableDatabase opens the database and runs onCreate or onUpgrade when they are
            // due, so calling this early moves migration work ahead of the first real query.
            instance.getReadableDatabase();
        }

    }

    /**
     * Used only by saveOrUpdate; it opens a second WorkflowDao of its own while the caller's
     * WorkflowDao is still open.
     */
    private void updateRecord(long id, String name, String name2) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        workflowDao.updateInstance(id, name, name2);
        workflowDao.close();
    }

    /**
     * Adapter for the lambda in insertNotification, handing the stored notification to one
     * listener.
     */
    private static void notifyRecord(Notification transaction, AppChangeListener o) {
        o.onAppChanged(transaction);
    }

    /**
     * Static and goes through getInstance, so it works without any DataStore and without
     * useHelper() having been called.
     */
    public static void registerListener(AppChangeListener listener) {
        DatabaseHelper.getInstance().addListener(listener);
    }

    /**
     * Like registerListener, it reaches the singleton directly.
     */
    public static void unregisterListener(AppChangeListener listener) {
        DatabaseHelper.getInstance().removeListener(listener);
    }

    /**
     * Returns this so that construction and setup read as one chain: new
     * DataStore(context).useHelper().
     */
    public DataStore useHelper() {
        this.helper = DatabaseHelper.getInstance();
        return this;
    }


    public DataStore(Context context) {
        // Leaves helper null; the object is not ready for database calls until useHelper().
        this.context = context;
    }

    public void endTransaction(String transactionId) {
        // The token normally comes from getSyncToken; an empty token or one that is no longer
        // current is ignored by the helper.
        helper.endTransaction(transactionId);
    }

    public void insertEntry(Notification.NotificationType name) {
        // Passes the notification type to NotificationStore.deleteOfType; nothing is returned to
        // the caller.
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        ncDao.deleteOfType(name);
        ncDao.close();
    }

    public int getStatusValue(int name) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // findByFormId may give null when no count row exists for this form id.
        GlobalTaskCount taskCount = taskCountDao.findByFormId(name);
        taskCountDao.close();

        // A missing row reads as 0, so callers cannot tell "no row stored" from a stored count of
        // zero.
        return taskCount != null ? taskCount.getTaskCount() : 0;
    }

    public void removeRecord(long id, String name) {
        // Sends id and name to WorkflowTaskMapStore.updateStatus; this store is closed with
        // release(), not close().
        WorkflowTaskMapStore stDao = new WorkflowTaskMapStore(helper);
        stDao.open();
        stDao.updateStatus(id, name);
        stDao.release();
    }

    public int countItems(int name, Notification.NotificationType itemCode) {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Returns the int that NotificationStore.deleteByTypeForApp gives for this app and
        // notification type.
        int getOthersCount = ncDao.deleteByTypeForApp(name, itemCode);
        ncDao.close();
        return getOthersCount;
    }

    public int getSequence(int id) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // Returns TaskCountStore.countForAssetForm for this id; getHash makes the same call.
        int taskCount = taskCountDao.countForAssetForm(id);
        taskCountDao.close();
        return taskCount;
    }

    public void deleteByCode(int code) {
        // Hands the code to deleteRepopulateRecords on a RepopulateWidgetValueHandler.
        RepopulateWidgetValueHandler handler = new RepopulateWidgetValueHandler(context, helper);
        handler.open();
        handler.deleteRepopulateRecords(code);
        handler.close();
    }

    public ArrayList<AppRecord> getPageList(int assetFormId) {
        HostAppLogStore store = new HostAppLogStore(context, helper);
        store.open();
        // Returns the list from HostAppLogStore.findByFormId as it is, with no copy or filtering.
        ArrayList<AppRecord> values = store.findByFormId(assetFormId);
        store.close();
        return values;
    }

    public void saveTask(TaskItem task) {
        TaskStore taskStore = new TaskStore(context, helper);
        taskStore.open();
        // One TaskStore per call, so consecutive saves each open and close their own store.
        taskStore.save(task);
        taskStore.close();
    }

    public void deleteTask(TaskItem task) {
        TaskStore taskStore = new TaskStore(context, helper);
        taskStore.open();
        // Deletes through TaskStore by the TaskItem; the overload taking a long goes to
        // WorkflowDao instead.
        taskStore.delete(task);
        taskStore.close();
    }

    public FormField getActiveProfile() {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // FormsHandler.getUncachedForm supplies the result; FormsHandler is closed with release().
        FormField app = formsDao.getUncachedForm();
        formsDao.release();
        return app;
    }

    public void deleteTasks(List<Integer> appIds) {
        TaskStore taskStore = new TaskStore(context, helper);
        taskStore.open();
        // Passes the whole list to TaskStore.deleteAll in one call; deleteTaskGroup uses it with
        // the ids of an app's forms.
        taskStore.deleteAll(appIds);
        taskStore.close();
    }

    public FormField findProfile(long findCode) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Same as getActiveProfile but limited to one app through getUncachedFormForApp(findCode).
        FormField app = formsDao.getUncachedFormForApp(findCode);
        formsDao.release();
        return app;
    }

    public void deleteRecordById(long code) {
        WorkflowTaskMapStore stDao = new WorkflowTaskMapStore(helper);
        stDao.open();
        // Passes the code to WorkflowTaskMapStore.deleteMapping.
        stDao.deleteMapping(code);
        stDao.release();
    }

    public int countByName(String identifier) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Returns AssetFormObjectStore.countOrphansByStatus for the identifier.
        int getOthersCount = store.countOrphansByStatus(identifier);
        store.release();
        return getOthersCount;
    }

    public void deleteTask(long findCode) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        // Despite sharing its name with deleteTask(TaskItem), this overload calls
        // WorkflowDao.deleteInstance and never touches TaskStore.
        workflowDao.deleteInstance(findCode);
        workflowDao.close();
    }

    public JSONArray getAllTasksJson() {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // TaskStore.getAllJson builds the array.
        JSONArray results = tStore.getAllJson();
        tStore.close();
        return results;
    }

    public void removeEntry(long findCode) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        // Calls WorkflowDao.deleteJoinedInstances for findCode.
        workflowDao.deleteJoinedInstances(findCode);
        workflowDao.close();
    }

    public String[] getNames(long taskId) {
        // FormSearchableHandler is built from the helper alone, without the context.
        FormSearchableHandler handler = new FormSearchableHandler(helper);
        handler.open();
        String[] result = handler.getIdentifiers(taskId);
        handler.close();
        return result;
    }

    public ArrayList<GridCell> getDrafts(int code) {
        RepopulateWidgetValueHandler handler = new RepopulateWidgetValueHandler(context, helper);
        handler.open();
        // Returns RepopulateWidgetValueHandler.getRepopulateValues for the code.
        ArrayList<GridCell> values = handler.getRepopulateValues(code);
        handler.close();
        return values;
    }

    public TaskItem findTask(long findCode) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // The result is whatever TaskStore.findById returns for findCode; callers should allow for
        // no match.
        TaskItem task = tStore.findById(findCode);
        tStore.close();
        return task;
    }

    public ArrayList<FormRecord> getItems(int code) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // getItemList makes the same store call after casting its long argument to int.
        ArrayList<FormRecord> results = store.getObjectsForApp(code);
        store.release();
        return results;
    }

    public TaskItem findTaskByName(String name) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // TaskStore.findByName gives the result.
        TaskItem result = tStore.findByName(name);
        tStore.close();
        return result;
    }

    public JSONArray getAllItemsJson() {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Gives getDoneObjectsJson without children; getItemsJson uses the variant that includes
        // them.
        JSONArray results = store.getDoneObjectsJson();
        store.release();
        return results;
    }

    public JSONArray mergeArrays(JSONArray references, JSONArray items) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Both arrays are passed straight to AssetFormObjectStore.flattenChildren, and its result
        // is returned.
        JSONArray getOthers = store.flattenChildren(references, items);
        store.release();
        return getOthers;
    }

    public JSONArray getItemsJson() {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Counterpart of getAllItemsJson using getDoneObjectsJsonWithChildren.
        JSONArray results = store.getDoneObjectsJsonWithChildren();
        store.release();
        return results;
    }

    public int getTaskCount(String status) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Returns TaskStore.countTasksByName for the given string.
        int getOthersCount = tStore.countTasksByName(status);
        tStore.close();
        return getOthersCount;
    }

    public JSONArray getItemsByName(String identifier) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // The identifier is matched through getObjectJsonByUid.
        JSONArray results = store.getObjectJsonByUid(identifier);
        store.release();
        return results;
    }

    public long getLongByName(String name) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // TaskStore.getLongByName supplies the value.
        long task = tStore.getLongByName(name);
        tStore.close();
        return task;
    }

    public int getRecordCount() {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // Total from TaskCountStore.countAllTasks, not limited to any app or form.
        int taskCount = taskCountDao.countAllTasks();
        taskCountDao.close();
        return taskCount;
    }

    public JSONArray getRecordsWithItems(String name) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Both stores stay open together because the open AssetFormObjectStore is handed to
        // TaskStore.queryWithItems; it is released before the TaskStore closes, the reverse of
        // opening.
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        JSONArray getOthersCount = tStore.queryWithItems(name, store);
        store.release();
        tStore.close();
        return getOthersCount;
    }

    public void saveItems(long id, List<FormRecord> items) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Hands id and the caller's list to collectAllChildren and returns nothing.
        store.collectAllChildren(id, items);
        store.release();
    }

    public List<DorsaTiaBase> getFormsByName(String identifier) {
        HostAppLogStore store = new HostAppLogStore(context, helper);
        store.open();
        List<DorsaTiaBase> results = new ArrayList<>();
        // addAll copies the references into a new list, so the caller may change the returned list
        // without touching the store's own list.
        results.addAll(store.findTasksByGuids(identifier));
        store.close();
        return results;
    }

    public List<TaskItem> findTasks(int id, String name, String val) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // getSyncJson calls this with id 0 and an empty val for each of its two statuses.
        List<TaskItem> results = tStore.findTasks(id, name, val);
        tStore.close();
        return results;
    }

    public int countTasks(int code, String status, int deleted) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Passes the code, status and deleted flag unchanged to TaskStore.countTasks.
        int getOthersCount = tStore.countTasks(code, status, deleted);
        tStore.close();
        return getOthersCount;
    }

    public FormSummary findForm(long findCode) {
        AppsHandler ap = new AppsHandler(context, helper);
        ap.open();
        // Reads one FormSummary by id through AppsHandler.getApp; findFormByValue uses it as its
        // second step.
        FormSummary form = ap.getApp(findCode);
        ap.close();
        return form;
    }

    public JSONArray getItemsWithTasks() {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Same two-store pattern as getRecordsWithItems: the open AssetFormObjectStore is passed
        // to TaskStore.queryItemsWithTasks and released before the TaskStore closes.
        JSONArray getOthersCount = tStore.queryItemsWithTasks(store);
        store.release();
        tStore.close();
        return getOthersCount;
    }

    public int countPendingForApp(int name) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Returns AssetFormObjectStore.countPendingForApp for the app.
        int getOthersCount = store.countPendingForApp(name);
        store.release();
        return getOthersCount;
    }

    public List<String> getNamesForIds(List<Integer> ids) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // deleteTaskGroup reads these uids before deleteIds runs, while the rows still exist.
        List<String> results = store.getAssetObjectUids(ids);
        store.release();
        return results;
    }

    public Map<String, Integer> getIdMap(List<String> ids) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Returns AssetFormObjectStore.getAppIdsByUid for the list of ids.
        Map<String, Integer> results = store.getAppIdsByUid(ids);
        store.release();
        return results;
    }

    public ArrayList<AppRecord> getLists(boolean frozen) {
        HostAppLogStore store = new HostAppLogStore(context, helper);
        store.open();
        // The flag is passed to HostAppLogStore.findUnsynced.
        ArrayList<AppRecord> values = store.findUnsynced(frozen);
        store.close();
        return values;
    }

    /**
     * Server task counts (GlobalTaskCountsTable) of the asset forms of app appId.
     */
    public int countForForm(int appId) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        int taskCount = taskCountDao.countForApp(appId);
        taskCountDao.close();
        return taskCount;
    }

    public int getHash(int name) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // Same call as getSequence; both return countForAssetForm.
        int taskCount = taskCountDao.countForAssetForm(name);
        taskCountDao.close();

        return taskCount;
    }

    public ArrayList<Record> getRecords(int id, String name) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        ArrayList<Record> instancesAssigned =
                workflowDao.searchAssetForms(id, name);
        workflowDao.close();
        return instancesAssigned;
    }

    public List<Integer> findAppIds(String value) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // AppsHandler.getIdsByStatus maps the value to app ids.
        List<Integer> appIds = appsDao.getIdsByStatus(value);
        appsDao.close();
        return appIds;
    }

    public ArrayList<Record> getRecordsAlt(int id, String name) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        ArrayList<Record> instancesAssigned =
                workflowDao.searchTasksByForm(id, name);
        workflowDao.close();
        return instancesAssigned;
    }

    public ArrayList<Notification> getPages(int code) {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Returns NotificationStore.findForApp for the code.
        ArrayList<Notification> notifications = ncDao.findForApp(code);
        ncDao.close();
        return notifications;
    }

    public WorkOrder findRecord(String name) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        // WorkflowDao.findInstanceByTask looks the name up.
        WorkOrder info = workflowDao.findInstanceByTask(name);
        workflowDao.close();
        return info;
    }

    public int getIndex(int assetFormId) {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Returns NotificationStore.countForApp for the asset form id.
        int getOthersCount = ncDao.countForApp(assetFormId);
        ncDao.close();
        return getOthersCount;
    }

    public long getIdByName(String name) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        // Returns WorkflowDao.findInstanceId for the name.
        long found = workflowDao.findInstanceId(name);
        workflowDao.close();
        return found;
    }

    public int countForTask(int findCode) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Counted in TaskStore through countForApp.
        int getOthersCount = tStore.countForApp(findCode);
        tStore.close();
        return getOthersCount;
    }

    public int countByProfile(long app) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns FormsHandler.incrementBadgeCount; getLastIndex calls the method of the same name
        // on AppsHandler instead.
        int getOthersCount = formsDao.incrementBadgeCount(app);
        formsDao.release();
        return getOthersCount;
    }

    public FormSummary findFormByValue(double value) {
        // Two lookups, each with its own handler: the form by value first, then its app by
        // getFormAppId; if findTaskByValue returns null, the next line throws
        // NullPointerException.
        FormField task = findTaskByValue(value);
        long findCode = task.getFormAppId();

        return findForm(findCode);
    }

    public int getLastIndex(long app) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Counterpart of countByProfile on AppsHandler; getAddressCount calls decrementBadgeCount
        // on the same handler.
        int getOthersCount = appsDao.incrementBadgeCount(app);
        appsDao.close();
        return getOthersCount;
    }

    public Collection<FormSummary> getAllForms() {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Returned as the Collection view of the List that AppsHandler.getAllApps gives.
        List<FormSummary> apps = appsDao.getAllApps();
        appsDao.close();
        return apps;
    }

    public void incrementTaskCount(int assetFormId, int sequenceNumber) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        boolean added;

        // The count store is already open while findTaskByValue opens and releases a FormsHandler;
        // the int id widens to double for that call.
        FormField task = findTaskByValue(assetFormId);

        // Short-circuits: with no matching form, addTaskCount is never called and added stays
        // false. Example: assetFormId 7 whose form has app id 3 leads to addTaskCount(7, 3,
        // sequenceNumber).
        added = task != null && taskCountDao.addTaskCount(assetFormId, task.getFormAppId(), sequenceNumber);

        if (added)
            System.out.println("TASK COUNT INCREMENTED");
        taskCountDao.close();
    }

    public JSONArray getFormsJson() {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Returns AppsHandler.getNotDownloadedApps as a JSON array.
        JSONArray notDownloadedApps = appsDao.getNotDownloadedApps();
        appsDao.close();
        return notDownloadedApps;
    }

    public void saveDetail(GridCell data) {
        RepopulateWidgetValueHandler handler = new RepopulateWidgetValueHandler(context, helper);
        handler.open();
        // Passes the cell to RepopulateWidgetValueHandler.saveRepopulateValue.
        handler.saveRepopulateValue(data);
        handler.close();
    }

    /** Begins a transaction unless a sync or form caching is running. */
    public String getSyncToken() {
        // The "" returned during a sync or caching is ignored by endTransaction, so callers can
        // always pass the token back; "" also comes back when another transaction is already
        // tracked.
        return (SyncService.isRunning() || FormCacheService.isCaching()) ? ""
                : helper.beginTransaction();
    }

    public int getIdFromName(String name) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Returns AssetFormObjectStore.countByStatus for the name.
        int getOthersCount = store.countByStatus(name);
        store.release();
        return getOthersCount;
    }

    public String getValueFor(long id, String fieldId) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Looks up one field value of record id in TaskStore.
        String found = tStore.getValueFor(id, fieldId);
        tStore.close();
        return found;
    }

    public long getBoundId(long findCode) {
        AppsHandler appsDao = new AppsHandler(context, this.helper);
        appsDao.open();
        // Returns the long from AppsHandler.countAssetFormObjects.
        long getOthersCount = appsDao.countAssetFormObjects(findCode);
        appsDao.close();
        return getOthersCount;
    }


    public List<FormRecord> findItems(int id, String type, int sequenceNumber, String status) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // All four filters go unchanged to getRootObjects; getStringValues makes the matching uid
        // query.
        List<FormRecord> results = store.getRootObjects(id, type, sequenceNumber, status);
        store.release();
        return results;
    }

    public boolean isFormPresent(long appId) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Existence comes from AppsHandler.appExists.
        boolean found = appsDao.appExists(appId);
        appsDao.close();
        return found;
    }

    /** Removes the task counts of an app and the asset objects and tasks of its forms. */
    public boolean deleteTaskGroup(int formId) {
        // Widened to long only for findTasksById; the int formId is kept for deleteById.
        long appId = formId;
        try {
            List<FormField> forms = findTasksById(appId);
            List<Integer> formIds = new ArrayList<>();
            for (int index = 0; index < forms.size(); index++) {
                // Collects each form's field id as an Integer for the uid lookup and the two bulk
                // deletes below.
                formIds.add(Integer.valueOf(forms.get(index).getFieldId()));
            }
            // Task counts are removed before the forms are checked, so they go even when the app
            // has no forms.
            deleteById(formId);
            // With no forms only the counts are removed, and the method still returns true.
            if (formIds.size() > 0) {
                // The uids are read before deleteIds removes the rows they come from; they are
                // evicted from the form object cache one by one and the cache is freed once after
                // the loop.
                ElementState objectCache = CacheProvider.getFormObjectCache();
                for (String uid : getNamesForIds(formIds)) {
                    objectCache.removeElement(uid);
                }
                objectCache.free();
                // These deletes run after the cache eviction; no transaction spans the steps, so
                // an exception part way leaves the earlier deletions in place and the method
                // returns false.
                deleteIds(formIds);
                deleteTasks(formIds);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public FormRecord findItem(double value) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Uses getObjectById; findItemByValue takes the same double but calls findObjectById.
        FormRecord result = store.getObjectById(value);
        store.release();
        return result;
    }

    public boolean hasEntry(String uid) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Existence by uid comes from AssetFormObjectStore.existsByUid.
        boolean found = store.existsByUid(uid);
        store.release();
        return found;
    }

    public FormRecord findItemByName(String name) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // findTaskByKey makes the same getObjectByUid call.
        FormRecord result = store.getObjectByUid(name);
        store.release();
        return result;
    }

    public void reset() {
    }

    public boolean removeFormByName(String guid) {
        WorkflowTaskMapStore stDao = new WorkflowTaskMapStore(helper);
        stDao.open();
        // With no guid mapping the method returns false without opening WorkflowDao; otherwise the
        // result is whatever existsForTask says.
        boolean found = stDao.hasTaskGuidMapping(guid);
        if (found) {
            WorkflowDao workflowDao = new WorkflowDao(context, helper);
            workflowDao.open();
            found = workflowDao.existsForTask(guid);
            if (!found) {
                new TaskStore(context, helper);
            }
            // The WorkflowDao closes before the outer map store is released, the reverse of
            // opening.
            workflowDao.close();
        }
        stDao.release();
        return found;
    }

    public long getFormId(AppRecord data) {
        HostAppLogStore hstj = new HostAppLogStore(context, this.helper);
        hstj.open();
        // Returns the long that HostAppLogStore.insert gives for the new log row.
        long getOthers = hstj.insert(data);
        hstj.close();
        return getOthers;
    }

    public FormRecord findItemByValue(double value) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Counterpart of findItem using findObjectById.
        FormRecord result = store.findObjectById(value);
        store.release();
        return result;
    }

    public boolean hasName(String guid) {
        WorkflowTaskMapStore stDao = new WorkflowTaskMapStore(helper);
        stDao.open();
        // Returns WorkflowTaskMapStore.hasDuplicateGuid for the guid.
        boolean found = stDao.hasDuplicateGuid(guid);
        stDao.release();
        return found;
    }

    public long getItemId(FormRecord data) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, this.helper);
        store.open();
        // Returns the long from AssetFormObjectStore.insertRecord.
        long getOthersCount = store.insertRecord(data);
        store.release();
        return getOthersCount;
    }

    public int getValueCount(int id, String type, int sequenceNumber) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Counts with the same first three filters as findItems, without the status.
        int getOthersCount = store.countRootsForForm(id, type, sequenceNumber);
        store.release();
        return getOthersCount;
    }

    public long insertApp(FormSummary app) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Returns the long from AppsHandler.insertApp.
        long inserted = appsDao.insertApp(app);
        appsDao.close();
        return inserted;
    }

    public List<String> getStringValues(int id, String type, int sequenceNumber, String status) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Gives the uids of the rows findItems would return for the same filters.
        List<String> results = store.getRootUids(id, type, sequenceNumber, status);
        store.release();
        return results;
    }

    public List<FormRecord> findItemsByNames(int formType, String status, List<String> assetObjectNames) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        List<FormRecord> results =
                store.getObjectsByFormAndStatus(formType, status, assetObjectNames);
        store.release();
        return results;
    }

    public long getTaskId(FormField data) {
        FormsHandler formsDao = new FormsHandler(context, this.helper);
        formsDao.open();
        // Returns the long from FormsHandler.insertForm.
        long inserted = formsDao.insertForm(data);
        formsDao.release();
        return inserted;
    }

    /** Stores the notification and then tells the listeners on the main thread. */
    public long insertNotification(Notification notification) {
        NotificationStore ncDao = new NotificationStore(context, this.helper);
        ncDao.open();
        long inserted = ncDao.insert(notification);
        ncDao.close();
        // Dispatched after the store is closed, so the row already exists when listeners run; they
        // receive the notification object, not the inserted id.
        this.helper.dispatchToListeners(listener -> notifyRecord(notification, listener));
        return inserted;
    }

    public List<FormRecord> findItemsByList(int formType, List<String> assetObjectNames) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Like findItemsByNames but without the status filter.
        List<FormRecord> results =
                store.getObjectsByFormAndUids(formType, assetObjectNames);
        store.release();
        return results;
    }

    public long insertTask(TaskItem task) {
        TaskStore tStore = new TaskStore(context, this.helper);
        tStore.open();
        // Returns the long from TaskStore.insert.
        long inserted = tStore.insert(task);
        tStore.close();
        return inserted;
    }

    public List<FormRecord> findItemsByKey(String name) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Returns AssetFormObjectStore.getChildObjects for the name.
        List<FormRecord> results = store.getChildObjects(name);
        store.release();
        return results;
    }

    public ArrayList<FormField> findTasksByName(String name) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns FormsHandler.searchFormsByName for the name.
        ArrayList<FormField> results = formsDao.searchFormsByName(name);
        formsDao.release();
        return results;
    }

    public long saveOrUpdate(long id, String name, long appId, String name2, String status) {
        WorkflowDao workflowDao = new WorkflowDao(context, helper);
        workflowDao.open();
        // Positive ids update through updateRecord, which opens a second WorkflowDao, and are
        // returned unchanged; zero or negative ids insert. Example: id 12 updates and returns 12;
        // id 0 returns the id that insertInstance gives.
        if (id > 0) {
            updateRecord(id, name, name2);
        } else {
            id = workflowDao.insertInstance(id, name, name2);
        }
        workflowDao.close();
        return id;
    }

    public void replaceItems(String itemId, List<FormRecord> all) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Passes the item id and the caller's list to collectDraftDescendants; nothing is
        // returned.
        store.collectDraftDescendants(itemId, all);
        store.release();
    }

    public TaskItem findFormByName(String name) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Looks the name up through TaskStore.findByFormName.
        TaskItem result = tStore.findByFormName(name);
        tStore.close();
        return result;
    }

    public void storeRecord(long id, String name, long formAppId, String guid) {
        WorkflowTaskMapStore stDao = new WorkflowTaskMapStore(this.helper);
        stDao.open();
        // Update-or-insert keyed on formAppId; the check and the write are separate store calls
        // with no transaction around them.
        boolean found = stDao.hasTaskMapping(formAppId);
        if (found) {
            stDao.updateMapping(formAppId, id, name, guid);
        } else {
            stDao.insertMapping(formAppId, id, name, guid);
        }
        stDao.release();
    }

    public JSONArray getSyncJson() {
        List<TaskItem> localRecords = new ArrayList<>();
        List<TaskItem> localDraft = findTasks(0, "TODO", "");
        List<TaskItem> localPresented = findTasks(0, "DRAFT", "");
        localRecords.addAll(localDraft);
        localRecords.addAll(localPresented);
        JSONArray uploads = new JSONArray();
        for (TaskItem task : localRecords) {
            uploads.put(task.getTaskId());
        }
        return uploads;
    }

    public void clearTaskTables() {
        // Empties the task-side tables but keeps appsTable, formsTable and FormSearchableHandler,
        // which clearAllTables also empties.
        SQLiteDatabase dB = helper.getWritableDatabase();
        // Each DELETE is its own statement outside any transaction, so a failure part way leaves
        // the tables before it already empty.
        dB.execSQL("DELETE FROM AssetFormObjectsTable");
        dB.execSQL("DELETE FROM TaskTable");
        dB.execSQL("DELETE FROM WorkFlowInstanceTable");
        dB.execSQL("DELETE FROM NotificationTable");
        dB.execSQL("DELETE FROM HostAppLogsTable");
        dB.execSQL("DELETE FROM RepopulateWidgetValueTable");
        dB.execSQL("DELETE FROM WorkflowCurrentTaskMapHandler");
        dB.execSQL("DELETE FROM GlobalTaskCountsTable");
    }

    public int getAddressCount(long findCode) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Returns AppsHandler.decrementBadgeCount for findCode, the opposite of getLastIndex.
        int getOthersCount = appsDao.decrementBadgeCount(findCode);
        appsDao.close();
        return getOthersCount;
    }

    public ArrayList<FormRecord> getItemList(long assetFormObjectId) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // The narrowing cast wraps ids above Integer.MAX_VALUE: 2147483648L becomes -2147483648.
        ArrayList<FormRecord> items = store.getObjectsForApp((int) assetFormObjectId);
        store.release();
        return items;
    }

    public void clearAllTables() {
        // Empties all eleven tables named below, keeping only the schema; like clearTaskTables,
        // each statement runs on its own.
        SQLiteDatabase dB = helper.getWritableDatabase();
        dB.execSQL("DELETE FROM appsTable");
        dB.execSQL("DELETE FROM AssetFormObjectsTable");
        dB.execSQL("DELETE FROM formsTable");
        dB.execSQL("DELETE FROM TaskTable");
        dB.execSQL("DELETE FROM WorkFlowInstanceTable");
        dB.execSQL("DELETE FROM NotificationTable");
        dB.execSQL("DELETE FROM HostAppLogsTable");
        dB.execSQL("DELETE FROM RepopulateWidgetValueTable");
        dB.execSQL("DELETE FROM WorkflowCurrentTaskMapHandler");
        dB.execSQL("DELETE FROM FormSearchableHandler");
        dB.execSQL("DELETE FROM GlobalTaskCountsTable");
    }

    public void decrementTaskCount(int assetFormId, int sequenceNumber) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        boolean removed;

        // Subtracts through TaskCountStore.subtractCount; the message prints only when it reports
        // success.
        removed = taskCountDao.subtractCount(assetFormId, sequenceNumber);
        findTaskByValue(assetFormId);
        if (removed)
            System.out.println("TASK COUNT DECREMENTED");
        taskCountDao.close();
    }

    public FormField findTaskByValue(double value) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Callers passing an int id widen it to double for FormsHandler.getForm.
        FormField valueTask = formsDao.getForm(value);
        formsDao.release();
        return valueTask;
    }

    public void deleteItem(String itemName) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Removes by uid through AssetFormObjectStore.deleteByUid.
        store.deleteByUid(itemName);
        store.release();
    }

    /**
     * Deletes the stored form objects of the given list rows, each by its key (the object's uid).
     */
    public void deleteRecords(List<app.input.Record> records) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        for (app.input.Record record : records) {
            // One store stays open for the whole loop, so n records cost one open and one release.
            store.deleteByUid(record.getKey());
        }
        store.release();
    }

    public FormRecord.IdLabel getItemPair(long formId) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns FormsHandler.getFormSummary for the form id.
        FormRecord.IdLabel formRecord = formsDao.getFormSummary(formId);
        formsDao.release();
        return formRecord;
    }

    public void updateItem(FormRecord data) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Passes the record to AssetFormObjectStore.updateRecord.
        store.updateRecord(data);
        store.release();
    }

    public void deleteItemById(long outCode) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Same call as deleteItems, AssetFormObjectStore.deleteByFormId.
        store.deleteByFormId(outCode);
        store.release();
    }

    public List<FormRecord.IdLabel> getItemDetails(long findCode) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns FormsHandler.getFormSummariesByAsset for findCode.
        List<FormRecord.IdLabel> getOthers = formsDao.getFormSummariesByAsset(findCode);
        formsDao.release();
        return getOthers;
    }

    public void resetCache() {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Calls updateDownloadStatus with no arguments; updateIds sends only a chosen set of ids.
        appsDao.updateDownloadStatus();
        appsDao.close();
    }

    public void deleteIds(List<Integer> prev) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // All ids go to deleteByFormIds in one call rather than a delete per id.
        store.deleteByFormIds(prev);
        store.release();
    }

    public ArrayList<FormField> findTaskList(int assetFormId, String createdDate) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Passes the asset form id and createdDate to FormsHandler.getFormsByAppAndType.
        ArrayList<FormField> results = formsDao.getFormsByAppAndType(assetFormId, createdDate);
        formsDao.release();
        return results;
    }

    public int getAddressCountFor(FormSummary app) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Returns the int that AppsHandler.updateApp gives.
        int getOthersCount = appsDao.updateApp(app);
        appsDao.close();
        return getOthersCount;
    }

    public void clearTaskCounts() {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // Empties the task counts through TaskCountStore.deleteAll.
        taskCountDao.deleteAll();
        taskCountDao.close();
    }

    public ArrayList<FormField> findTasksByCode(int assetFormId) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns FormsHandler.getAssetFormsWithTracking for the asset form id.
        ArrayList<FormField> getOthers = formsDao.getAssetFormsWithTracking(assetFormId);
        formsDao.release();
        return getOthers;
    }

    public void updateIds(Set<Integer> counter, String createdDate) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        appsDao.open();
        // Limits the download-status update to the ids in the set, using createdDate.
        appsDao.updateDownloadStatusForIds(counter, createdDate);
        appsDao.close();
    }

    public void deleteById(int id) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // deleteTaskGroup calls this before touching forms and objects.
        taskCountDao.deleteForApp(id);
        taskCountDao.close();
    }

    public int getTaskCountFor(long appId) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns FormsHandler.getCacheStatus as an int; setTaskFlag writes the same status.
        int getOthersCount = formsDao.getCacheStatus(appId);
        formsDao.release();
        return getOthersCount;
    }

    public void setTaskFlag(long assetFormId, boolean useUnderline) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Writes the cache status with FormsHandler.setCacheStatus.
        formsDao.setCacheStatus(assetFormId, useUnderline);
        formsDao.release();
    }

    public int getTotalCount(int findCode) {
        AppsHandler appsDao = new AppsHandler(context, helper);
        FormsHandler formsDao = new FormsHandler(context, helper);
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        appsDao.open();
        formsDao.open();
        store.open();
        taskCountDao.open();
        // Removes notifications, the app row, its forms and its task counts in that order, with no
        // transaction around them.
        ncDao.deleteForApp(findCode);
        int deleted = appsDao.deleteApp(findCode);
        int fdeleted = formsDao.deleteFormsByAppId(findCode);
        taskCountDao.deleteForApp(findCode);
        ncDao.close();
        formsDao.release();
        appsDao.close();
        store.release();
        taskCountDao.close();
        // Only the app and form counts are summed; notification and task-count deletions are not
        // included. Example: 1 app row and 4 forms give 5.
        return deleted + fdeleted;
    }

    public boolean hasValue(double formFieldId) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Reads the flag that setValueFlag writes.
        boolean found = formsDao.isInlineModeEnabled(formFieldId);
        formsDao.release();
        return found;
    }

    public boolean updateLevel(GlobalTaskCount data) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // Only a zero asset form id is filled in: the form found by formId supplies its target id
        // when positive, otherwise 0 stays. Example: formId 15 with target 8 is saved with 8. This
        // changes the caller's object, and a missing form makes getTargetId throw.
        if (data.getAssetFormId() == 0) {
            FormField task = findTaskByValue(data.getFormId());
            if (task.getTargetId() > 0) {
                data.setAssetFormId(task.getTargetId());
            }
        }
        boolean updated = taskCountDao.saveTaskCount(data);
        taskCountDao.close();
        return updated;
    }

    public void saveUniqueList(List<app.input.Record> records) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        List<String> values = new ArrayList<>();
        for (app.input.Record record : records) {
            // Each id is quoted and escaped by sqlEscapeString, so ids 4 and 7 become '4' and '7',
            // and a quote inside an id is doubled.
            values.add(DatabaseUtils.sqlEscapeString(String.valueOf(record.getId())));
        }
        // The joined text goes straight to deleteByUids; an empty list becomes the literal '' so
        // the argument is never blank.
        String args = values.isEmpty() ? "''" : TextUtils.join(",", values);
        store.deleteByUids(args);
        store.release();
    }

    public List<DorsaTiaBase> findItemsByText(String name) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        List<DorsaTiaBase> results = new ArrayList<DorsaTiaBase>();
        // Copies into a new list as with getFormsByName.
        results.addAll(store.getFormSummaries(name));
        store.release();
        return results;
    }

    public void saveEntries(List<ReportData.AppLink> allApps) {
        TaskCountStore taskCountDao = new TaskCountStore(context, helper);
        taskCountDao.open();
        // Passes the list to TaskCountStore.importTaskCounts.
        taskCountDao.importTaskCounts(allApps);
        taskCountDao.close();

    }

    public void deleteItems(long id) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Same call as deleteItemById.
        store.deleteByFormId(id);
        store.release();
    }

    public FormRecord findTaskByKey(String name) {
        AssetFormObjectStore store = new AssetFormObjectStore(context, helper);
        store.open();
        // Same getObjectByUid call as findItemByName.
        FormRecord result = store.getObjectByUid(name);
        store.release();
        return result;
    }

    public void setValueFlag(double value, boolean flag) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Writes the flag with FormsHandler.setInlineModeStatus.
        formsDao.setInlineModeStatus(value, flag);
        formsDao.release();
    }

    public int countTasksByCode(int code) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // Returns the int from FormsHandler.deleteFormsByAppId, the same call getTotalCount makes.
        int getOthersCount = formsDao.deleteFormsByAppId(code);
        formsDao.release();
        return getOthersCount;
    }

    public List<FormField> findTasksById(long id) {
        FormsHandler formsDao = new FormsHandler(context, helper);
        formsDao.open();
        // deleteTaskGroup uses this list to collect form ids.
        List<FormField> results = formsDao.getFormsForApp(id);
        formsDao.release();
        return results;
    }

    public void clearByName(String name) {
        HostAppLogStore store = new HostAppLogStore(context, helper);
        store.open();
        // Passes the name to HostAppLogStore.markSynced.
        store.markSynced(name);
        store.close();
    }

    public int countForState(int formId) {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Same NotificationStore.deleteForApp call that getTotalCount makes, returning its int.
        int getOthersCount = ncDao.deleteForApp(formId);
        ncDao.close();
        return getOthersCount;
    }

    public ArrayList<Notification> getLevels() {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Returns every stored notification from NotificationStore.findAll.
        ArrayList<Notification> getOthers = ncDao.findAll();
        ncDao.close();
        return getOthers;
    }

    public void updateTask(TaskItem task) {

        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Updates through TaskStore.update; nothing is returned.
        tStore.update(task);

        tStore.close();
    }

    public int getCountByValue(int assetFormId, double value) {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Returns the int from NotificationStore.deleteByIdentifier for the asset form id and
        // value.
        int getOthersCount = ncDao.deleteByIdentifier(assetFormId, value);
        ncDao.close();
        return getOthersCount;
    }

    public int getTaskCountCached() {
        NotificationStore ncDao = new NotificationStore(context, helper);
        ncDao.open();
        // Returns NotificationStore.countAll.
        int getOthersCount = ncDao.countAll();
        ncDao.close();
        return getOthersCount;
    }

    public void updateTaskName(TaskItem existing, String placeholder) {
        TaskStore tStore = new TaskStore(context, helper);
        tStore.open();
        // Passes the task and placeholder to TaskStore.updateName.
        tStore.updateName(existing, placeholder);
        tStore.close();
    }
}
