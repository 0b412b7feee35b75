package app.util;

import android.content.Context;

import app.db2.DataStore;
import app.forms.CacheProvider;

/**
 * Class to provide methods to clean application's data for different purposes.
 */
public class AppCleaner {

    /**
     * Deletes downloaded files, clears all database tables and destroys the form object and form caches.
     * @param applicationContext Instance of application's {@link Context}.
     */
    public static void clearAppData(Context applicationContext) {
        // Downloaded files go first, then every table is cleared between useHelper and reset.
        AppUtils2.deleteDownloadedFiles();
        DataStore dataStore = new DataStore(applicationContext);
        dataStore.useHelper();
        dataStore.clearAllTables();
        dataStore.reset();

        // Both caches are destroyed here, not only in clearAllData.
        CacheProvider.getFormObjectCache().destroy();
        CacheProvider.getFormCache().destroy();
    }

    /**
     * Clears app data and destroys the form object and form caches.
     * @param applicationContext Instance of application's {@link Context}.
     */
    public static void clearAllData(Context applicationContext) {
        // Clear app data.
        clearAppData(applicationContext);

        // Destroy form object and form caches.
        CacheProvider.getFormObjectCache().destroy();
        // clearAppData has already destroyed both caches, so destroy runs a second time on each.
        CacheProvider.getFormCache().destroy();
    }

    /**
     * Deletes downloaded files and clears the task tables.
     * @param applicationContext Instance of application's {@link Context}.
     */
    public static void clearSessionData(Context applicationContext) {
        // Unlike clearAppData, only the task tables are cleared. The other tables and both caches
        // stay, although all downloaded files are still deleted.
        AppUtils2.deleteDownloadedFiles();
        DataStore dataStore = new DataStore(applicationContext);
        dataStore.useHelper();
        dataStore.clearTaskTables();
        dataStore.reset();
    }

    /**
     * Clears session data and destroys the form object cache.
     * @param applicationContext Instance of application's {@link Context}.
     */
    public static void clearSessionDataAndDestroy(Context applicationContext) {
        // Clear session data.
        clearSessionData(applicationContext);

        // Destroy cache.
        CacheProvider.getFormObjectCache().destroy();
    }
}
