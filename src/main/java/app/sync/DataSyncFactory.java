/*
 * Builds the sync API, as a new DataSyncClient on each call.
 */
package app.sync;

public class DataSyncFactory {
    public DataSyncApi createSyncApi() {
        return new DataSyncClient();
    }
}
