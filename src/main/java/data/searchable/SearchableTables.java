/*
 * Builds the per-asset table name, e.g. asset id 42 gives tbl_searchable_42.
 */
package data.searchable;

public class SearchableTables {
    public static String getTableName(long assetId){
        return "tbl_searchable_" + assetId;
    }
}
