package app.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the current values of searchable widgets, per form record (submission id and form id),
 * so records can be matched by what was entered in those widgets. Held in memory for the app's
 * lifetime.
 */
public class SearchIndexer {

    private static SearchIndexer instance;

    /** "submissionId/formId" -> widget identifier -> value. */
    private final Map<String, Map<String, String>> index = new HashMap<>();

    private SearchIndexer() {
    }

    public static synchronized SearchIndexer getInstance() {
        if (instance == null) {
            instance = new SearchIndexer();
        }
        return instance;
    }

    /**
     * Records the value of a searchable widget of a record; a widget that is no longer searchable,
     * or has no value, is dropped from the record's entry.
     */
    public synchronized void updateIndex(boolean searchable, long formSubmissionId, String formId, String identifier, String value) {
        String key = formSubmissionId + "/" + formId;
        Map<String, String> values = index.get(key);
        if (searchable && value != null && !value.isEmpty()) {
            if (values == null) {
                values = new HashMap<>();
                index.put(key, values);
            }
            values.put(identifier, value);
        } else if (values != null) {
            values.remove(identifier);
            if (values.isEmpty()) {
                index.remove(key);
            }
        }
    }
}
