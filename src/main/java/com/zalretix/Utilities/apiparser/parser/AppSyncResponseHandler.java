package com.zalretix.Utilities.apiparser.parser;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.ArrayList;
import java.util.List;

import app.model.FormField;
import app.model.FormSummary;

import app.db2.DataStore;

import app.dorsatia.AppLogEntry;
import app.dorsatia.DorsaTiaRepository;

import app.util.AppUtils;

/**
 * Handles data and entities which are extracted from the JSON response
 */
public class AppSyncResponseHandler {

    /**
     * Stores the given application as a new entry in the DataStore
     *
     * @param app application summary DB model entity
     */
    private void createAppEntry(FormSummary app) {

        // Every helper here opens its own DataStore, calls useHelper first and reset when done.
        // Keep that pairing around any new query.
        DataStore ds = new DataStore(Axonator.getContext());
        ds.useHelper();

        ds.insertApp(app);
        ds.countForState(app.getId());
        ds.reset();
    }

    /**
     * Replaces the local entry. The rows for the app id are deleted and that DataStore is reset
     * before createAppEntry opens its own. The change is then logged as an update.
     */
    private void deleteOldAppAndCreateNewEntry(FormSummary app) {

        final DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();

        dataStore.getTotalCount(app.getId());
        dataStore.deleteByCode(app.getId());
        dataStore.reset();

        createAppEntry(app);

        // Uses the same field mapping as the added-app log in handleNewApp. Keep both in step.
        AppLogEntry appLogEntry = new AppLogEntry();
        appLogEntry.setAppVersionId(app.getId());
        appLogEntry.setVersionStatus(app.getAccountId());
        appLogEntry.setAppVersion(app.getVersion());
        appLogEntry.setAccountName(app.getAvatarStyle());
        appLogEntry.setAppName(app.getName());
        DorsaTiaRepository.getInstance().logAppUpdated(Axonator.getContext(), appLogEntry);

    }

    /**
     * Retrieves the ids of the applications which are published for test in the local DB
     *
     * @return ids of the applications published for test
     */
    private List<Integer> getPublishedForTestAppIds() {

        final DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        // These are the ids stored locally with state "T".
        final List<Integer> testedpublishedIds = dataStore.findAppIds("T");
        dataStore.reset();

        return testedpublishedIds;
    }

    /**
     * Checks if the given application is available in local DB
     *
     * @param code application global ID
     * @return true if not available, false otherwise
     */
    private boolean isAppNotAvailable(int code) {

        DataStore ds = new DataStore(Axonator.getContext());
        ds.useHelper();
        FormSummary fs = ds.findForm(code);

        ds.reset();

        return fs == null;
    }

    /**
     * Returns -1 for a null app, otherwise the app id. A test-published app is replaced locally
     * and its id added to appIds. Any other app is only queued for the updated notification and is
     * not stored. The caller also adds the returned id to that same list.
     */
    private int storeAppAndNotificationsForSingleUpdatedApp(FormSummary app, ArrayList<Integer> appIds, ArrayList<FormSummary> notificationForUpdated) {

        if (app == null)
            return -1;

        Axonator.log("-- Parsing for Updated single application started -- \n");

        final int code = app.getId();
        Axonator.log("-- Updated App Id: " + code + " -- \n");

        // Each call reloads the whole "T" id list from the database.
        boolean wasPublishedForTest = wasPublishedForTest(code);
        if (wasPublishedForTest) {
            Axonator.log("-- Deleting old and creating new one - App Id: " + code + " -- \n");
            deleteOldAppAndCreateNewEntry(app);
            appIds.add(code);
        } else {
            notificationForUpdated.add(app);
        }
        return code;
    }


    /**
     * Returns -1 for a null app. An app that exists locally and is not in the "T" list is only
     * queued for notification. An app that is missing locally, or already test-published, is
     * deleted and recreated.
     */
    private int storePublishedForTestAppsAndNotificationsForSingleAppInLocalDB(FormSummary app, ArrayList<FormSummary> notificationForPublished) {

        if (app == null)
            return -1;

        final int code = app.getId();
        Axonator.log("-- Publish for test (single) App Id: " + code + " -- \n");
        // Holds only when the app exists locally and is not in the "T" list.
        if (!isAppNotAvailable(code) && !wasPublishedForTest(code)) {
            Axonator.log("-- Publish for test (single) INIT App: " + code + " -- \n");
            notificationForPublished.add(app);
        } else {
            deleteOldAppAndCreateNewEntry(app);
            Axonator.log("-- Publish for test (single) Delete old and create one: " + code + " -- \n");
        }

        return code;
    }


    /**
     * Updates the stored entry of the given application in the DataStore
     *
     * @param app application summary DB model entity
     */
    private void updateAppEntry(FormSummary app) {

        final DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();

        dataStore.getAddressCountFor(app);
        dataStore.countForState(app.getId());
        dataStore.reset();

    }

    public void handleForm(FormField formField) {

        Axonator.log("-- FORM SAVE START -- \n");
        formField.save(Axonator.getContext());
        Axonator.log("-- FORM SAVE END -- \n");
    }

    /**
     * Handles new apps from sync and stores into local DB
     *
     * @param app application summary which is getting saved into local DB
     * @return list of existing application ids which we got as NEW in this sync
     */
    public ArrayList<Integer> handleNewApp(FormSummary app) {

        // Always returns a list. It is empty for a null app or one that was not test-published;
        // otherwise it holds the single id deleted before storing.
        Axonator.log("-- Saving Single application at a time -- \n");

        final ArrayList<Integer> existingAppIds = new ArrayList<>();
        if (app != null) {

            final DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            final int code = app.getId();

            Axonator.log("-- Store new Applications App Id: " + code + " -- \n");

            final boolean wasPublishedForTest = wasPublishedForTest(code);

            if (wasPublishedForTest) {
                Axonator.log("-- Store new Applications - Deleting existing application - App Id: " + code + " -- \n");
                // The delete runs before the isStoredLocally check below, so that check sees the
                // state after removal.
                dataStore.getTotalCount(code);
                dataStore.deleteByCode(code);
                existingAppIds.add(code);
            }

            dataStore.reset();

            // An existing entry is updated instead of a second one being created.
            if (FormSummary.isStoredLocally(app.getId())) {
                AppUtils.logMessage("========== Updating application in pagination ==========");
                updateAppEntry(app);
            } else
                createAppEntry(app);

            // This is logged as added even when an existing entry was updated.
            AppLogEntry appLogEntry = new AppLogEntry();
            appLogEntry.setAppVersionId(app.getId());
            appLogEntry.setVersionStatus(app.getAccountId());
            appLogEntry.setAppVersion(app.getVersion());
            appLogEntry.setAccountName(app.getAvatarStyle());
            appLogEntry.setAppName(app.getName());
            DorsaTiaRepository.getInstance().logAppAdded(Axonator.getContext(), appLogEntry);
        }
        return existingAppIds;
    }


    /**
     * Checks if the given app is test published in local DB or not
     *
     * @param code application global id
     * @return true if the app is published for test in local DB, false otherwise
     */
    private boolean wasPublishedForTest(int code) {
        // Hits the database on every call.
        return getPublishedForTestAppIds().contains(code);
    }

    /**
     * Sets the app status (PUBLISHED_FOR_TEST) to DataStore and creates notification
     *
     * @param app              application summary DB model entity
     * @param notificationApps list of applications which will be notified to the user as
     *                         PUBLISHED_FOR_TEST
     */
    public int handlePublishedForTestApp(FormSummary app, ArrayList<FormSummary> notificationApps) {
        return storePublishedForTestAppsAndNotificationsForSingleAppInLocalDB(app, notificationApps);
    }

    /**
     * Sets the app status (UPDATED) to DataStore
     *
     * @param app          application summary DB model entity
     * @param appIds       list of application ids
     * @param notification list of applications which will be notified to the user as
     *                     UPDATED
     */
    public int handleUpdatedApp(FormSummary app, ArrayList<Integer> appIds, ArrayList<FormSummary> notification) {
        return storeAppAndNotificationsForSingleUpdatedApp(app, appIds, notification);
    }
}
