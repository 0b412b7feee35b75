package app.jobs;

import app.form.Widget;

/**
 *
 * A stored element state handler which provides operations for setting, fetching, removing properties of UI elements
 * within a bounded context.
 *
 *
 */
public interface ElementState {

    /**
     * Evaluate if a field is required or not
     */
    boolean isRequired(String id,String property);

    /**
     * Store the value and visibility of the supplied widget
     */
    void applyState(String namespace,String id,Widget widget);

    /**
     * Destroy all elements in the store's namespace such that data becomes unrecoverable
     */
    void destroy();

    /**
     * Unset visibility counts as visible.
     */
    boolean isVisible(String namespace,String id);

    void setRequired(String id,String namespace,String isRequired);

    void free();

    String getValue(String namespace, String id);

    void setVisible(String namespace, String id,boolean isVisible);

    void setValue(String namespace, String id, String value);

    /**
     * Lookups that miss in a namespace fall back to this parent.
     */
    void setParent(String namespace, String parentId);

    /**
     * A null argument is ignored.
     */
    void removeElements(String... ids);

    /**
     * Removes the key exactly as given.
     */
    void removeElement(String id);
}
