package contracts;

import android.content.Intent;

/**
 * What the host of an AssetListFragment tells the list: search changes, refresh, clearing the
 * selection, and results of the screens opened from it.
 */
public interface AssetListDataCallback {

    void onFilterChanged(String data);

    void onClearSelection();

    boolean hasItems();

    void onRefresh();

    /** action: 3 removed, 1 or 2 changed; data carries the record. */
    void onResult(int action, Intent data);
}
