/*
 * Lazily created store, shared by the whole process, that maps string keys to LanguageWidget
 * objects. A lookup returns only the matching widget's language code. Callers get the single
 * instance through getInstance, then put, get and remove entries by key.
 */
package app.cache;

import java.util.HashMap;

import app.form.LanguageWidget;

public class ResultCache {
    private static ResultCache instance;

    private HashMap<String, LanguageWidget> entries;

    private ResultCache() {
        entries = new HashMap<>();
    }

    public static ResultCache getInstance() {
        if (instance == null) {
            instance = new ResultCache();
        }
        return instance;
    }

    /**
     * Returns null both when the key is absent and when it was stored with a null widget.
     */
    public String get(String key) {
        LanguageWidget widget = entries.get(key);
        if (widget == null) return null;
        return widget.getLanguageCode();
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void put(String key, LanguageWidget widget) {
        entries.put(key, widget);
    }
}
