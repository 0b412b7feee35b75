/*
 * Reads an app-sync HTTP response into a Jackson-mapped Root and passes each section to
 * AppSyncResponseHandler. New, published-for-test and updated apps are stored, deleted ids are
 * looked up for notifications, and form fields are saved. Apps whose forms hit SQLite errors are
 * tracked as failed, and their later forms are skipped. Counts, id lists and notification lists
 * build up in instance fields, then post-processing copies them into the SyncResponse and sends
 * notifications. A failed status is handed to ApplicationApiErrors and an IOException becomes a
 * network error. The store transaction is ended with the sync token in a finally block on every
 * exit.
 */
package com.zalretix.Utilities.apiparser.parser;

import android.database.sqlite.SQLiteException;

import com.zalretix.Utilities.apiparser.parser.pojo.Root;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import sync2.SyncResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import notifications.NotificationCreator;

import app.api.ApiException;
import app.api.ApiClient2;
import app.api.errors.ApplicationApiErrors;
import app.api.ErrorFactory;

import app.db2.DataStore;

import app.model.FormField;
import app.model.FormSummary;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

import app.util.AppUtils;
import app.util.AppUtils2;

/**
 * Parses application specific response from the sync JSON response
 */
public class AppSyncResponseParser {

    /**
     * Filled during post-processing; every parse call on this instance returns this same object.
     */
    private SyncResponse syncResponse = new SyncResponse();

    /**
     * Gets ids of new apps that had been published for test, plus the id returned for each
     * published-for-test and updated app.
     */
    private final ArrayList<Integer> updatedAppIds = new ArrayList<>();
    /**
     * Ids of apps whose form save threw SQLiteException. Unlike the other fields it is cleared at
     * the start of each parse, and as a set it holds one entry per app however many of its forms
     * fail.
     */
    private final Set<Integer> failedAppIds = new HashSet<>();
    /**
     * Kept per parser instance like the id and app lists above, so the pages of one sync add up
     * while a later sync by a new SyncService starts again from zero.
     */
    private int newAppCount = 0, publishedForTestAppCount = 0, updatedAppCount = 0, deletedAppCount = 0;
    /**
     * Apps from the test section that are stored locally but were not already published for test;
     * these are passed to notifyTestPublished.
     */
    private final ArrayList<FormSummary> publishedForTestNotifications = new ArrayList<>();
    /**
     * Only updated apps that were not already published for test; the others are replaced in the
     * store and not notified.
     */
    private final ArrayList<FormSummary> updatedApps = new ArrayList<>();
    /**
     * Summaries found by deleted id; findForm can return null for an id that is not stored, so
     * entries may be null.
     */
    private final ArrayList<FormSummary> deletedApps = new ArrayList<>();


    /**
     * Only records the stored summary for the delete notification; this method removes no row.
     */
    private void storeNotificationsForSingleDeletedApp(Integer appId) {

        if (appId > 0) {
            Axonator.log("-- Delete single Application started -- \n");
            final int code = appId;

            Axonator.log("-- Deleted App Id: " + code + " -- \n");
            AppUtils.logMessage("-- Deleted App Id: " + code + " -- \n");
            final DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            FormSummary app = dataStore.findForm(code);
            dataStore.reset();
            deletedApps.add(app);
        }
    }


    /**
     * Writes the stream to sync_file.json in the sync directory. Each I/O failure is printed and
     * the remaining steps continue, so a failed open skips the copy, but the final log line is
     * still written.
     */
    private void createResponseFile(InputStream responseStream) {

        final String path = Axonator.getSyncDirectory() + File.separator + "sync_file.json";
        final File file = new File(path);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fos != null) {
            try {
                copyStream(responseStream, fos);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        AppUtils.logMessage("=========== Response file created! ===========");
    }


    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so the caller owns both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int read;
        byte[] bytes = new byte[1024];
        while ((read = inputStream.read(bytes)) != -1) {
            outputStream.write(bytes, 0, read);
        }
    }


    /**
     * Only the sync logs and the failed-app set are reset; counts and lists from earlier parse
     * calls on this instance carry over.
     */
    public SyncResponse parse(Response httpResponse) {
        Axonator.clearSyncLogs();
        clearAllFailedAppForNow();
        Axonator.log("*************************** Application Sync Logs Started ***************************");
        // Needs a response with a body; the stream is closed in the finally block of
        // processViaJackson.
        InputStream inputStream = httpResponse.body().source().inputStream();

        Axonator.log("-------------------- Started Streaming --------------------");
        processViaJackson(inputStream, httpResponse);
        return syncResponse;
    }

    private void processViaJackson(InputStream inputStream, Response httpResponse2) {

        // Reassigned only once the apps block is reached; otherwise this initial value is what the
        // finally block passes to endTransaction.
        String token = "";
        final ObjectMapper objectMapper = new ObjectMapper();
        // Jackson closes the input when it finishes reading; the finally block closes it again,
        // which an already-closed stream ignores.
        objectMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
        try {
            // Maps the whole body in one call; malformed JSON arrives as a
            // JsonProcessingException, which is an IOException and is caught below.
            Root root = objectMapper.readValue(inputStream, Root.class);

            if (root != null) {

                Axonator.log("-------------------- Root not null --------------------");

                if (root.status.equals("failed")) {

                    ObjectMapper objectMapper2 = new ObjectMapper();
                    try {

                        // The mapped Root is written back to JSON text so that checkStatus and
                        // throwSyncFailure can inspect it as a JSONObject.
                        JSONObject jsonObject = new JSONObject(objectMapper2.writeValueAsString(root));

                        ApiClient2.checkStatus(jsonObject.toString(), httpResponse2);
                        ApplicationApiErrors.throwSyncFailure(jsonObject);

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }


                } else {
                    if (root.getApps_resp() == null) {
                        ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
                    } else if (root.getApps_resp().status.equals("success")) {

                        Axonator.log("-------------------- Status is success --------------------");

                        final AppSyncResponseHandler handler = new AppSyncResponseHandler();

                        // Sections run in a fixed order: new, published for test, updated,
                        // deleted, then forms. Each handler call queries the local store, so an
                        // app listed in several sections sees the changes made by earlier ones.
                        if (root.getApps_resp().apps != null) {

                            // NEW apps
                            if (root.getApps_resp().apps.a != null) {
                                for (FormSummary apps : root.getApps_resp().apps.a) {
                                    if (apps != null) {
                                        AppUtils.logMessage("======= Saving Application ===========" + apps.getId());
                                        // The returned list holds the id only if the app had been
                                        // published for test and was deleted before being stored
                                        // again; otherwise it is empty.
                                        updatedAppIds.addAll(handler.handleNewApp(apps));
                                        newAppCount++;
                                        AppUtils.logMessage("======= Saving Application FINISHED ===========" + apps.getId());
                                    }
                                }
                            }


                            // PUBLISHED FOR TEST apps
                            if (root.getApps_resp().apps.t != null) {

                                for (FormSummary apps : root.getApps_resp().apps.t) {
                                    if (apps != null) {
                                        AppUtils.logMessage("======= Saving Published for test application ===========" + apps.getId());
                                        // The returned id is added for every non-null app, whether
                                        // it was queued for notification or replaced in the store.
                                        updatedAppIds.add(handler.handlePublishedForTestApp(apps, publishedForTestNotifications));
                                        publishedForTestAppCount++;
                                        AppUtils.logMessage("======= Saving Published for test FINISHED ===========" + apps.getId());
                                    }
                                }
                            }

                            // UPDATED apps
                            if (root.getApps_resp().apps.u != null) {
                                for (FormSummary app : root.getApps_resp().apps.u) {
                                    if (app != null) {
                                        AppUtils.logMessage("======= Updated application ===========" + app.getId());
                                        // This list is itself passed to the handler, which appends
                                        // the id directly when the app had been published for
                                        // test; the returned id is then added here.
                                        updatedAppIds.add(handler.handleUpdatedApp(app, updatedAppIds, updatedApps));
                                        updatedAppCount++;
                                    }
                                }
                            }

                            // DELETED apps
                            if (root.getApps_resp().apps.d != null) {
                                for (Integer appId : root.getApps_resp().apps.d) {
                                    // Ids of zero or less are neither processed nor counted; for
                                    // example [12, 0, -3] counts one deletion.
                                    if (appId > 0) {
                                        AppUtils.logMessage("======= Deleted application ===========" + appId);
                                        Axonator.log("-- Parsing for Deleted applications started -- \n");
                                        storeNotificationsForSingleDeletedApp(appId);
                                        deletedAppCount++;
                                    }
                                }
                            }


                            final DataStore dataStore = new DataStore(Axonator.getContext());
                            dataStore.useHelper();
                            // Read before the forms are saved; the same token ends the transaction
                            // after the forms and again in the finally block.
                            token = dataStore.getSyncToken();


                            if (root.getApps_resp().apps.f != null && root.getApps_resp().apps.f != null) {
                                for (FormField formField : root.getApps_resp().apps.f) {
                                    // If app with given id is already failed on this layer then we can skip everything
                                    try {
                                        // Only this form is skipped. Remaining forms, organisation
                                        // details, the more-data flag and all post-processing
                                        // still run.
                                        if (isAppFailedEarlier(formField.getTargetId())) {
                                            continue;
                                        }
                                        // An SQLiteException marks the target app as failed, so
                                        // later forms with the same target id in this response are
                                        // skipped; other exception types propagate out.
                                        handler.handleForm(formField);
                                    } catch (SQLiteException ex) {
                                        addFailedApp(formField.getTargetId());
                                    }
                                }
                            }

                            dataStore.endTransaction(token);
                            dataStore.reset();
                        }

                        UserOrgJSONParser userOrgJSONParser = new UserOrgJSONParser();
                        try {
                            // Organisation details arrive as a JSON string inside the mapped model
                            // and are parsed only when not blank. This runs even when there is no
                            // apps object, and a JSONException is logged without stopping the
                            // sync.
                            if (!AppUtils2.isBlank(root.apps_resp.user_organization_details)) {
                                userOrgJSONParser.parseResponse(new JSONObject(root.apps_resp.user_organization_details.trim()));
                            }
                        } catch (JSONException e) {
                            AppUtils.logMessage("========== Error while parsing Organization ========== " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }

                    } else if (root.getApps_resp().status.equals("failed")) {

                        ObjectMapper objectMapper2 = new ObjectMapper();
                        try {
                            ApplicationApiErrors.throwSyncFailure(new JSONObject(objectMapper2.writeValueAsString(root.apps_resp)));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    } else {
                        // Reached for any apps status other than success or failed.
                        ErrorFactory.throwUnknownError();
                    }
                }
                AppUtils.logMessage("All the parsing is done");
                // More data presence
                syncResponse.setHasMore(root.apps_resp.isMoreDataPresent);

                Axonator.log("--------------------  Post processing started --------------------");

                // Post processings
                postProcessingForNewApps();
                postProcessingForAppsPublishedForTest();
                postProcessingForUpdatedApps();
                postProcessingForDeletedApps();
                postProcessingForAppsFailedWhileFormSaving();

                Axonator.log("--------------------  Post processing FINISHED --------------------");
                Axonator.log("-------------------- Application Sync Finished --------------------");

            } else {
                ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
            }
        } catch (IOException e) {
            // Post-processing is skipped on this path, because the only IOException sources in the
            // try block come before it.
            Axonator.log("-------------------- Root parsing error: --------------------" + e.getLocalizedMessage());
            e.printStackTrace();
            ApiException apiException = new ApiException();
            apiException.setTitle("Application sync failed");
            apiException.setDetailMessage("Error while parsing response!");
            ErrorFactory.throwNetworkError(apiException);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A new DataStore ends the transaction on every exit, including exceptions, so on the
            // success path endTransaction runs twice with the same token.
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            dataStore.endTransaction(token);
            dataStore.reset();
        }

    }

    /**
     * Runs after the form loop, so it sees the failures recorded during this parse.
     */
    private void postProcessingForAppsFailedWhileFormSaving() {
        syncResponse.setIdSet(failedAppIds);
    }

    public void addFailedApp(int appId) {
        failedAppIds.add(appId);
    }

    public void removeFailedApp(int appId) {
        failedAppIds.remove(appId);
    }

    public void clearAllFailedAppForNow() {
        failedAppIds.clear();
    }

    /**
     * Checked before each form save in this parse.
     */
    public boolean isAppFailedEarlier(int appId) {
        return failedAppIds.contains(appId);
    }

    public void postProcessingForNewApps() {
        syncResponse.setInserted(newAppCount);
    }

    /**
     * The published-for-test count is reported through setSkipped, and only the apps collected for
     * notification are notified, not every one counted.
     */
    public void postProcessingForAppsPublishedForTest() {
        NotificationCreator.getInstance(Axonator.getContext()).notifyTestPublished(publishedForTestNotifications);
        syncResponse.setSkipped(publishedForTestAppCount);

    }

    /**
     * updatedAppCount counts every non-null updated app, while updatedApps holds only those that
     * were not already published for test.
     */
    public void postProcessingForUpdatedApps() {
        syncResponse.setUpdated(updatedAppCount);
        syncResponse.setIds(updatedAppIds);
        NotificationCreator.getInstance(Axonator.getContext()).notifyAppsUpdated(updatedApps);
    }

    private void postProcessingForDeletedApps() {
        syncResponse.setDeleted(deletedAppCount);
        NotificationCreator.getInstance(Axonator.getContext()).notifyAppsDeleted(deletedApps);
    }

}
