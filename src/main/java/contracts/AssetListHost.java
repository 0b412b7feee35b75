package contracts;

import app.model.FormField;
import app.model.FormSummary;

/**
 * The activity that shows an AssetListFragment: it owns the app, the workflow, the search text
 * and the progress indicator, and relays its search and result events to the fragment through the
 * registered AssetListDataCallback.
 */
public interface AssetListHost {

    /** The app whose records are listed. */
    FormSummary getApp();

    /** The workflow (asset or tracking form) whose records are listed. */
    FormField getWorkflow();

    /** The current search text; empty for no filter. */
    String getAssetKey();

    Network getNetwork();

    User getListUser();

    void hideProgress();

    /** Called once the fragment has registered its callbacks. */
    void notifyListenersReady();

    /** A file job failed for lack of storage permission. */
    void onPermissionDenied();

    void setDataCallback(AssetListDataCallback callback, int key);

    /** The list changed (e.g. after a delete): counts and menus are brought up to date. */
    void refreshData();

    /** Network state as the host sees it. */
    interface Network {
        boolean isAvailable();
    }

    /**
     * The signed-in user in the role of this list: "A" lists the records of an asset form, "T"
     * the tracking tasks of a task form.
     */
    interface User {
        String getRole();

        long getUserId();

        String getUserName();
    }
}
