/*
 * In-memory ArrayCache kept as one shared instance. Each array is stored as a single comma-joined
 * string in an LRU cache.
 */
package app.forms;

import android.text.TextUtils;
import android.util.LruCache;

public class MemoryCache implements ArrayCache {

    protected LruCache<String, String> cache;
    public static MemoryCache instance;

    private MemoryCache() {
        // LruCache counts each entry as size 1 by default, so this limit is 1048576 entries, not
        // bytes.
        cache = new LruCache<>(1024*1024);
    }

    public static MemoryCache getInstance() {
        if (instance == null) {
            instance = new MemoryCache();
        }
        return instance;
    }

    @Override
    public void putArray(String key, String[] strValues) {
        // A null array is ignored and leaves any earlier value for the key in place.
        if (strValues == null) return;
        String valStr = TextUtils.join(",", strValues);
        cache.put(key, valStr);
    }

    @Override
    public void evict(String key) {
        // Evicts every entry; the key argument is not used.
        cache.evictAll();
    }
}
