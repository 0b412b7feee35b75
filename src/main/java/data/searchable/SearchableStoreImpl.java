/*
 * Lazily created singleton store that reads object names for an asset from DataStore and hands
 * saves to SearchableIndexer, but only when the is63Api flag is set.
 */
package data.searchable;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.db2.DataStore;
import data.indexer.SearchableIndexer;

public class SearchableStoreImpl implements SearchableStore {

    private static SearchableStoreImpl instance;

    public static SearchableStoreImpl getInstance(){
        if(instance == null)
            instance = new SearchableStoreImpl();
        return instance;
    }

    public String[] getObjectUids(long assetId) {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        // The DataStore helper is reset after the single lookup, before the names are returned.
        String[] names = dataStore.getNames(assetId);
        dataStore.reset();
        return names;
    }

    public void save(boolean is63Api, long assetId, String objectUid, String guid, String value){
        // With the flag off the call does nothing, and nothing is indexed or reported.
        if(!is63Api)
            return;
        SearchableIndexer.getInstance().index(assetId, objectUid, guid, value);
    }



}
