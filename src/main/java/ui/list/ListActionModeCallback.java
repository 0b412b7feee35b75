package ui.list;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list item ActionMode callback provides common actions specified by the programmer.
 */
public abstract class ListActionModeCallback<MODEL> implements ActionMode.Callback {

    /**
     * The actionMode if one is in progress; null otherwise. Action mode
     * provides the menu bar for item actions in an action mode.
     */
    private ActionMode actionMode;
    /**
     * The items selected in the current batch operation
     */
    private List<MODEL> selectedItems = new ArrayList<MODEL>();

    /**
     * The resource Id of the menu
     */
    private int menuResId;

    /**
     * Keyed by menu item id; adding a second action for the same id replaces the first.
     */
    private Map<Integer, ItemAction> actionListeners = new HashMap<Integer, ItemAction>();

    private Activity activity;

    private List<MODEL> items;


    public ListActionModeCallback(Activity activity, List<MODEL> items,
                                  int menuResId) {
        this.items = items;
        this.activity = activity;
        this.menuResId = menuResId;

    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Items with no registered action return false, so other handlers can take the click.
        ItemAction action = actionListeners.get(item.getItemId());
        if (action != null) {
            // The action receives the live selection list; finishing the mode later clears it.
            action.execute(this.selectedItems);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

        // Selection is cleared and actionMode nulled before the hook runs, so isActive is false
        // inside onSelectionCleared.
        this.selectedItems.clear();
        actionMode = null;
        onSelectionCleared();
    }


    public void finish() {
        // Does nothing until setActionMode has supplied a mode.
        if (actionMode != null)
            actionMode.finish();
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(menuResId, menu);

        return true;
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu is not changed after creation.
        return false;
    }


    public void addAction(int menuId, ItemAction action) {
        actionListeners.put(menuId, action);
    }


    public void select(MODEL model) {
        // There is no duplicate check: selecting an item twice stores it twice, and deselect
        // removes one copy.
        selectedItems.add(model);
    }


    public boolean isSelectionEmpty() {
        return selectedItems.isEmpty();
    }


    public boolean isSelected(MODEL model) {
        return selectedItems.contains(model);
    }

    public boolean isActive() {
        return actionMode != null;
    }


    protected abstract void onSelectionCleared();


    public void deselect(MODEL model) {
        selectedItems.remove(model);
    }

    /**
     * Instead of creating the action mode within the constructor, the activity
     * or fragment can create it and then forward the reference to this action
     * mode callback.
     */
    public void setActionMode(ActionMode actionMode) {
        this.actionMode = actionMode;
    }


    public static abstract class ItemAction<MODEL> {

        /**
         * Executes the action on the selected items
         */
        protected abstract void execute(List<MODEL> items);
    }
}
