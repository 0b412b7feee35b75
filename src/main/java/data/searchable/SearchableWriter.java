/*
 * Stores one field value of an object in an asset's searchable table.
 */
package data.searchable;

public interface SearchableWriter {
    void write(long assetId, String objectUid, String guid, String value);
}
