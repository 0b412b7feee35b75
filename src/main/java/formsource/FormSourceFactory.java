/*
 * Decides whether forms load from the local store or the server. resolveSource reads the locally
 * saved record for afid and checks its field JSON. defaultSource depends only on connectivity and
 * the online-mode preference.
 */
package formsource;

import com.zalretix.Utilities.audiorecorder.Axonator;

import org.json.JSONArray;
import org.json.JSONException;

import app.db2.DataStore;
import app.model.FormRecord;
import app.prefs.AppPrefs;
import app.util.AppUtils;
import app.util.AppUtils2;

public class FormSourceFactory {

    /**
     * Remote is used when service data is forced or no draft is saved. A saved draft whose fields
     * form a non-empty JSON array loads locally. An empty array "[]" goes remote if a network is
     * available and local if not. Fields that are not a JSON array go remote.
     */
    public FormSource resolveSource(String afid ,boolean loadServiceData) {
        if (!loadServiceData && FormRecord.isDraftSaved(afid)) {
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            FormRecord savedFormRecord = dataStore.findItemByName(afid);
            dataStore.reset();
            boolean isJsonArray = AppUtils2.isJsonArray(savedFormRecord.getFieldsJson());
            if (isJsonArray) {
                try {
                    JSONArray jsonArray = new JSONArray(savedFormRecord.getFieldsJson());
                    if (jsonArray.length() > 0) {
                        return new LocalFormSource();
                    } else {
                        if(AppUtils.isNetworkAvailable()) return new RemoteFormSource();
                        else return new LocalFormSource();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return new RemoteFormSource();
            }
        } else {
            return new RemoteFormSource();

        }
        // Reached only when parsing the field JSON throws, so the caller gets null.
        return null;
    }

    /**
     * Remote only when a network is available and online mode is on; otherwise local.
     */
    public FormSource defaultSource() {
        AppPrefs appPrefs = new AppPrefs(Axonator.getContext());
        if (AppUtils.isNetworkAvailable() && appPrefs.isOnlineMode())
            return new RemoteFormSource();
        else return new LocalFormSource();
    }
}
