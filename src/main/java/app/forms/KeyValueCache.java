/*
 * Contract for a string key-value cache that can also hold string arrays, with removal of one key,
 * eviction and release.
 */
package app.forms;

public interface KeyValueCache {
    void putArray(String key, String[] strValues);

    String[] getArray(String selectorCacheId);
    void evict(String key);
    void put(String requestKey, String string);
    String get(String requestKey);
    void remove(String itemId);
    void free();
}
