/*
 * Keeps UI element state (value, visibility and required flag) in a StoredKeyValueCache opened for
 * one namespace, under keys "<namespace>:<id>:<property>". Reads go through getProperty, which
 * follows the chain of parent namespaces recorded by setParent, and writes go through
 * writeProperty. As a result, a child namespace inherits every property it has not set itself. One
 * instance is shared through getInstance until free clears it.
 */
package app.jobs;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.form.Widget;

import app.forms.ArrayCache;
import app.forms.KeyValueCache;
import app.forms.MemoryCache;
import app.forms.StoredKeyValueCache;

import app.util.AppUtils2;

public class ElementStateStore implements ElementState {

    private static ElementStateStore instance;


    private ArrayCache depStore;
    private String namespace;
    private KeyValueCache cache;

    public ElementStateStore(String namespace) {
        depStore = MemoryCache.getInstance();

        this.namespace = namespace;

        cache = new StoredKeyValueCache(Axonator.getContext(),this.namespace);
    }

    /**
     * As in ElementPropertyCache, the namespace argument only matters for the first call; later
     * calls get the existing instance.
     */
    public static ElementStateStore getInstance(String namespace) {
        if (instance == null) {
            instance = new ElementStateStore(namespace);
        }
        return instance;
    }

    @Override
    public boolean isRequired(String namespace,String id) {
        // getProperty never returns null, because a property missing along the whole parent chain
        // comes back as "". Only "1", an empty value or an unset property give true; any other
        // text, such as "0" or "true", gives false.
        String req = getProperty(namespace,id + ":isRequired");
        if (req != null && req.equalsIgnoreCase("1")) {
            return true;
        } else if (req.isEmpty()) {
            return true;
        }

        return false;
    }

    @Override
    public void applyState(String namespace,String id, Widget widget) {
        // The widget's enabled state is what gets stored as the element's visibility.
        setValue(namespace, id, widget.getValue());
        setVisible(namespace, id,widget.isEnabled());
    }

    @Override
    public synchronized void destroy() {
        // Only the stored cache is evicted; depStore is not touched here.
        cache.evict(namespace);
    }

    @Override
    public boolean isVisible(String namespace, String id) {
        String visible = getProperty(namespace,id + ":isVisible");
        // Unset or blank counts as visible; otherwise Boolean.parseBoolean treats only "true" in
        // any letter case as visible, so "1" reads as hidden.
        if (AppUtils2.isBlank(visible)) {
            return true;
        }
        return Boolean.parseBoolean(visible);
    }

    @Override
    public void free() {

        if (instance != null) {
            cache.free();
            instance = null;
        }
    }

    @Override
    public void setParent(String namespace, String parentId) {
        writeProperty(namespace,"parent", parentId);
    }

    @Override
    public void removeElements(String... ids) {
        if (ids == null) {
            return;
        }

        for (String id : ids) {
            removeElement(id);
        }
    }


    // Falls back to the parent namespace when the property is not set in this one
    public synchronized String getProperty(String namespace, String id){
        // Example: with "child:parent" set to "root", getValue("child","f") reads "child:f:value"
        // and, if that is null, "root:f:value"; if root has no parent the result is "".
        String p = cache.get(namespace + ":" + id);
        if (p == null) {
            String parent = getParent(namespace);
            if (AppUtils2.isBlank(parent)) {
                return "";
            } else {
                 return getProperty(parent, id);
            }
        }

        return p;
    }

    public synchronized void writeProperty(String namespace, String id, String val){
        cache.put(namespace + ":" + id, val);
    }

    @Override
    public void removeElement(String namespace) {
        // Removes the single key exactly as passed, with no ":" suffix added, so it only matches a
        // full key such as "ns:f:value".
        cache.remove(namespace);
    }

    @Override
    public void setValue(String namespace,String id, String value) {
        writeProperty(namespace, id + ":value", value);
    }

    @Override
    public void setRequired(String namespace,String id, String isRequired) {
        writeProperty(namespace, id + ":isRequired", isRequired);
    }

    @Override
    public String getValue(String namespace,String id) {
        return getProperty(namespace, id + ":value");
    }

    @Override
    public void setVisible(String namespace,String id, boolean isVisible) {
        writeProperty(namespace, id + ":isVisible", String.valueOf(isVisible));
    }

    public String getParent(String namespace) {
        return cache.get(namespace + ":parent");
    }




}
