/*
 * Holds the shared state of one sync: the names to download, the name-to-id map that SyncTask
 * fills in, and a done flag. SyncTask polls the done flag and stops rescheduling once it is set.
 * SyncManager sets it on cancel, and SyncTask sets it when progress completes.
 */
package sync;

import java.util.List;
import java.util.Map;

public class SyncJob {
    private String name;
    /**
     * Download ids keyed by name, set by the SyncTask constructor from the keys.
     */
    private Map<String, Long> values;
    private List<String> keys;
    private boolean done;


    public Map<String, Long> getValues() {
        return values;
    }

    public List<String> getKeys() {
        return keys;
    }

    public String getName() {
        return name;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setValues(Map<String, Long> values) {
        this.values = values;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public void setName(String name) {
        this.name = name;
    }
}
