/*
 * KeyValueCache backed by a named KeyValueCache2 store. Arrays are saved as comma-joined strings
 * and split back on read, and plain values pass straight through. Removal goes by key pattern, and
 * eviction clears the whole store.
 */
package app.forms;

import android.content.Context;
import android.text.TextUtils;

public class StoredKeyValueCache implements KeyValueCache {

    protected KeyValueCache2 store;
    protected Context context;
    protected String name;

    public StoredKeyValueCache(Context context, String name) {
        this.context = context;
        this.name = name;
        store = KeyValueCache2.getInstance(name);
    }

    private void storeArray(String key, String[] strValues) {
        // Example: ["a", "b"] is stored as "a,b". An element that contains a comma reads back as
        // two elements.
        String valStr = TextUtils.join(",", strValues);
        store.put(key, valStr);
    }

    @Override
    public String[] getArray(String selectorCacheId) {
        String val = store.get(selectorCacheId);

        // A missing or empty value gives an empty array. So a stored [""] joins to "" and reads
        // back as no elements.
        if (val == null || val.isEmpty()) {
            return new String[0];
        } else {
            // String.split drops trailing empty strings, so ["a", ""] is stored as "a," and reads
            // back as ["a"].
            return val.split(",");
        }
    }

    @Override
    public String get(String requestKey) {
        String value = store.get(requestKey);
        // Both null and empty come back as "", so callers cannot tell a missing key from an empty
        // value.
        return value == null || value.isEmpty() ? "" : value;
    }

    private void removeEntry(String key) {
        // Removes the key together with the keys under it ("key:...").
        store.removeByKeyPattern(key);
    }

    private void storeValue(String key, String val) {
        store.put(key, val);
    }

    @Override
    public void putArray(String key, String[] strValues) {
        storeArray(key, strValues);
    }

    @Override
    public void evict(String key) {
        // Clears the whole store; the key argument is not used.
        store.clear();
    }

    @Override
    public void put(String requestKey, String string) {
        storeValue(requestKey, string);
    }

    @Override
    public void remove(String itemId) {
        removeEntry(itemId);
    }

    /**
     * Holds nothing to release.
     */
    @Override
    public void free() {

    }
}
