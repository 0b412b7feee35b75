/*
 * Stores per-element form properties in a StoredKeyValueCache opened for one namespace. Keys are
 * built as the reference, a colon, then the element id with a property suffix, so reference 7 and
 * id "age" keep the type at "7:age:type". Single values go through readValue and writeValue, and
 * arrays go through readArray and writeArray; each typed getter or setter only chooses a suffix.
 * Every array read is also copied into the shared MemoryCache. The three bundle methods pair a
 * dependency list with its ":cache" list as options and selections, and one instance is shared
 * through getInstance until free clears it.
 */
package app.jobs;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.form.OptionSelection;

import app.forms.ArrayCache;
import app.forms.KeyValueCache;
import app.forms.MemoryCache;
import app.forms.StoredKeyValueCache;

import java.util.Arrays;
import java.util.HashSet;

/**
 *
 * Provides a PropertyCache
 *
 *
 */
public class ElementPropertyCache implements PropertyCache {


    /**
     * Shared instance made by the first getInstance call; free sets it back to null so the next
     * getInstance builds a new one.
     */
    private static PropertyCache instance;
    /**
     * Shared MemoryCache that readArray copies every array read into; destroy evicts this
     * namespace from it.
     */
    private ArrayCache depStore;
    private String namespace;
    /**
     * Persistent store for this namespace; all property keys reach it through readValue,
     * readArray, writeValue, writeArray or removeValue.
     */
    private KeyValueCache cache;

    /**
     * Each construction opens its own StoredKeyValueCache with the context returned by
     * Axonator.getContext() and the given namespace.
     */
    public ElementPropertyCache(String namespace) {
        depStore = MemoryCache.getInstance();
        this.namespace = namespace;
        cache = new StoredKeyValueCache(Axonator.getContext(),this.namespace);
    }

    /**
     * Once an instance exists the namespace argument is ignored, so getInstance("b") after
     * getInstance("a") still works on namespace "a"; calling the constructor directly does not
     * touch the shared instance.
     */
    public static  PropertyCache  getInstance(String namespace) {
        if (instance == null) {
            instance = new ElementPropertyCache(namespace);
        }

        return instance;
    }

    /**
     * Options are the element's validity dependencies and selections the cached ones, each turned
     * into a set, so a stored list ["x","x","y"] becomes {x, y} and its order is lost.
     */
    @Override
    public OptionSelection getValidityDepsBundle(long additionalFormId,String id){

        OptionSelection bundle = new OptionSelection();
        bundle.setOptions(
                new HashSet<String>(
                        Arrays.asList(
                                readValidityDeps(additionalFormId,id)
                        )
                )
        );

        bundle.setSelections(
                new HashSet<String>(
                        Arrays.asList(
                                getValidityDepsCache(additionalFormId,id)
                        )
                )
        );

        return bundle;
    }


    /**
     * Synchronized on this object, as are writeValue, removeValue and destroy, so these calls do
     * not interleave on one instance.
     */
    public synchronized String readValue(long reference, String id){
        return cache.get(reference + ":" + id);
    }

    public String[] readArray(long reference, String id) {

        String[] arr = cache.getArray(reference + ":" + id);

        // The depStore key is the suffixed id without the reference, for example
        // "age:compute:deps" for reference 7, so reads under different references share that key
        // and the latest read replaces the earlier array.
        depStore.putArray(id,arr);

        return arr;
    }


    /**
     * Reads the same key that setValidityDeps writes; getValidityDepsBundle uses this list as its
     * options.
     */
    public String[] readValidityDeps(long reference, String id){
        return readArray(reference,id + ":validity:deps");
    }

    // Helpers for persisting data

    public synchronized void writeValue(long reference, String id, String val){
        cache.put(reference + ":" +  id, val);
    }

    public void writeArray(long reference, String id, String[] arr) {

        cache.putArray(reference + ":" + id, arr);
    }

    /**
     * Removes the key and the keys stored under it (its ":type", ":js"... entries); other
     * elements and other references are untouched.
     */
    public synchronized void removeValue(long reference, String id) {
        cache.remove(reference + ":" + id);
    }

    /**
     * Fetch the default value of element associated with the supplied reference ID
     */
    public String getDefaultValue(long reference, String id){
        return readValue(reference, id + ":defaultValue");
    }

    // getters
    public String[] getComputeDeps(long reference, String id) {
        return readArray(reference, id + ":compute:deps");
    }

    @Override
    public void setSubtype(long reference, String id, String type) {
        writeValue(reference,id + ":subtype",type);
    }

    @Override
    public void setComputeJs(long reference, String id, String computeJs) {
        writeValue(reference, id + ":computeJs", computeJs);
    }

    public String getComputeJs(long reference,String id) {
        return readValue(reference, id + ":computeJs");
    }

    /**
     * Kept apart from the ":compute:deps" list written by setComputeDeps; getComputeDepsBundle
     * returns this cached list as the selections.
     */
    public void setComputeDepsCache(long reference, String id, String[] computeDeps) {

        writeArray(reference, id + ":compute:deps:cache", computeDeps);
    }

    public String[] getVisibilityDeps(long reference,String id) {
        return readArray(reference, id + ":visibility:deps");
    }

    public void setValidityDeps(long reference,String id, String[] validityDeps) {
        writeArray(reference, id + ":validity:deps", validityDeps);
    }

    public String[] getVisibilityDepsCache(long reference, String id){
        return readArray(reference ,id + ":visibility:deps:cache");
    }


    public void setHeaderElementExpandCollapseState(long reference, String id, String state){
        writeValue(reference,id + ":headerelement_expand_collapse_state",state);
    }

    public String[] getHeaderElements(long reference, String id) {
        return readArray(reference,id + ":headerelements");
    }

    @Override
    public String getSubtype(long reference, String id) {
        return readValue(reference,id + ":subtype");
    }

    @Override
    public void setVisibilityJs(long reference, String id, String visibilityJs) {
        writeValue(reference, id + ":visibilityJs", visibilityJs);
    }

    @Override
    public String[] getComputeDepsCache(long reference, String id) {
        return readArray(reference, id + ":compute:deps:cache");
    }

    @Override
    public void setVisibilityDeps(long reference, String id, String[] visibilityDeps) {
        writeArray(reference, id + ":visibility:deps", visibilityDeps);
    }

    @Override
    public void setValidityJs(long reference, String id, String validityJs) {
        writeValue(reference, id + ":validityJs", validityJs);
    }

    public  String getValidityJs(long reference,String id) {
        return readValue(reference, id + ":validityJs");
    }

    @Override
    public String[] getValidityDepsCache(long reference, String id) {
        return readArray(reference, id + ":validity:deps:cache");
    }

    public void setType(long reference, String id, String val){
        writeValue(reference, id + ":type", val);
    }

    @Override
    public void setDefaultValue(long reference, String id, String val) {
        writeValue(reference, id + ":defaultValue", val);
    }

    public String getVisibilityJs(long reference, String id) {
        return readValue(reference, id + ":visibilityJs");
    }

    public void setValidityDepsCache(long reference, String id, String[] validityDepsCache) {
        writeArray(reference, id + ":validity:deps:cache", validityDepsCache);
    }

    /**
     * The long argument is used as the reference, so this deletes the key "<reference>:<id>"
     * through the synchronized removeValue.
     */
    @Override
    public void remove(long namespace, String id) {
        removeValue(namespace, id);
    }

    public void setVisibilityDepsCache(long reference, String id, String[] visibilityDepsCache){
        writeArray(reference, id + ":visibility:deps:cache", visibilityDepsCache);
    }

    public void setComputeDeps(long reference, String id, String[] computeDeps){
        writeArray(reference, id + ":compute:deps", computeDeps);
    }

    /**
     * Same pairing as getValidityDepsBundle: ":compute:deps" gives the options and
     * ":compute:deps:cache" the selections, and both reads also update depStore through readArray.
     */
    public OptionSelection getComputeDepsBundle(long reference, String id) {

        OptionSelection bundle = new OptionSelection();
        bundle.setOptions(
                new HashSet<String>(
                        Arrays.asList(
                                getComputeDeps(reference, id)
                        )
                )
        );

        bundle.setSelections(
                new HashSet<String>(
                        Arrays.asList(
                                getComputeDepsCache(reference, id)
                        )
                )
        );

        return bundle;
    }

    /**
     * Options come from ":visibility:deps" and selections from ":visibility:deps:cache", each
     * collapsed into a set.
     */
    public OptionSelection getVisibilityDepsBundle(long reference, String id){

        OptionSelection bundle = new OptionSelection();
        bundle.setOptions(
                new HashSet<String>(
                        Arrays.asList(
                                getVisibilityDeps(reference, id)
                        )
                )
        );

        bundle.setSelections(
                new HashSet<String>(
                        Arrays.asList(
                                getVisibilityDepsCache(reference, id)
                        )
                )
        );

        return bundle;
    }

    public String getHeaderElementExpandCollapseState(long reference, String id) {
        return readValue(reference,id + ":headerelement_expand_collapse_state");
    }

    public void setHeaderElements(long reference, String id, String[] headerElements) {
        writeArray(reference, id + ":headerelements", headerElements);
    }

    public String getType(long reference, String id){
        return readValue(reference,id + ":type");
    }


    /**
     * Evicts this cache's namespace from both the dependency store and the stored cache
     */
    public synchronized void destroy() {
        // depStore is evicted before the stored cache; the static instance stays set, so
        // getInstance keeps returning this object afterwards.
        depStore.evict(namespace);
        cache.evict(namespace);
    }

    @Override
    public void free() {

        // The check is on the static field, not on this object: while any shared instance exists
        // this object's cache is freed and the shared reference cleared, otherwise nothing
        // happens.
        if (instance != null) {
            cache.free();
            instance = null;
        }
    }


}
