/*
 * Contract for caches that store a string array under a key and can evict entries.
 */
package app.forms;

public interface ArrayCache {
    void putArray(String key, String[] strValues);
    void evict(String key);
}
