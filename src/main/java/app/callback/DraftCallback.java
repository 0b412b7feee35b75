package app.callback;

import org.json.JSONObject;

/**
 * Told when a draft upload started by DraftSaver has finished.
 */
public interface DraftCallback {

    /**
     * @param response the server's parsed reply, or null when the request failed
     */
    void onDraftSaved(JSONObject response);
}
