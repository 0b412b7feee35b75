/*
 * Hands out the form code's two shared stores, a property cache and an element state store, each
 * looked up by its own fixed name.
 */
package app.forms;

import app.jobs.ElementPropertyCache;
import app.jobs.ElementState;
import app.jobs.ElementStateStore;
import app.jobs.PropertyCache;

public class CacheProvider {

    public static PropertyCache getFormCache() {
        return ElementPropertyCache.getInstance("formCache");
    }

    public static ElementState getFormObjectCache() {
        return ElementStateStore.getInstance("formObjectCache");

    }
}
