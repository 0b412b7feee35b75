/*
 * Reads the object uids stored for an asset and saves one searchable field value of an object.
 */
package data.searchable;

public interface SearchableStore {
    String[] getObjectUids(long assetId);
    void save(boolean is63Api, long assetId, String objectUid, String guid, String value);
}
