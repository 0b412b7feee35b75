/*
 * Declares get and set operations for per-element properties, each keyed by a long reference and
 * an element id. They cover type, subtype, default value, the compute, visibility and validity
 * scripts, their dependency lists and cached dependency lists, and header elements with their
 * expand state. ElementPropertyCache implements it over a key-value store. The bundle methods
 * return a dependency list together with its cached list.
 */
package app.jobs;

import app.form.OptionSelection;

/**
 * Cache of element properties (scripts, dependencies, types and header state),
 * keyed by a reference and an element id.
 */
public interface PropertyCache {

    abstract void setComputeJs(long additionalFormId, String id, String computeJs);

    abstract String getHeaderElementExpandCollapseState(long reference, String id);

    abstract void setHeaderElements(long reference,String id, String[] headerElements);

    /**
     * Pairs the validity dependencies, as options, with the cached validity dependencies, as
     * selections.
     */
    abstract OptionSelection getValidityDepsBundle(long reference,String id);

    abstract String getType(long additionalFormId, String id);

    abstract String getDefaultValue(long additionalFormId, String id);

    String[] getComputeDeps(long reference, String id);

    void setSubtype(long reference, String id, String type);

    String getComputeJs(long reference, String id);

     void setComputeDepsCache(long reference, String id, String[] computeDeps);

    String[] getVisibilityDeps(long reference, String id);

     void setValidityDeps(long reference, String id, String[] validityDeps);

     String[] getVisibilityDepsCache(long reference, String id);

    void setHeaderElementExpandCollapseState(long reference, String id, String state);

     String[] getHeaderElements(long reference, String id);

     String getSubtype(long reference, String id);

     void setVisibilityJs(long reference, String id, String visibilityJs);

    String[] getComputeDepsCache(long reference, String id);

    void setVisibilityDeps(long reference, String id, String[] visibilityDeps);

     void setValidityJs(long reference, String id, String validityJs);

     String getValidityJs(long reference, String id);

     String[] getValidityDepsCache(long reference, String id);

    // setters for setting cache value of elements
    void setType(long reference, String id, String val);

    void setDefaultValue(long reference, String id, String val);

    String getVisibilityJs(long reference, String id);

    void setValidityDepsCache(long reference, String id, String[] validityDepsCache);

    /**
     * In ElementPropertyCache this deletes the key "<reference>:<id>", where the long argument is
     * the reference.
     */
    void remove(long namespace, String id);

    void setVisibilityDepsCache(long reference, String id, String[] visibilityDepsCache);

    void setComputeDeps(long reference, String id, String[] computeDeps);

    OptionSelection getComputeDepsBundle(long reference, String id);

    OptionSelection getVisibilityDepsBundle(long reference, String id);

     /**
      * In ElementPropertyCache, destroy evicts the namespace from both stores, while free releases
      * the store and clears the shared instance.
      */
     void destroy();

     void free();

}
