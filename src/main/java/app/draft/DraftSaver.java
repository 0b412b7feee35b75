package app.draft;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.json.JSONObject;

import org.apache.http.NameValuePair;

import app.callback.DraftCallback;
import app.sync4.SyncTask;
import app.util.AppUtils;

/**
 * Uploads an onboarding draft; the callback given to saveDraft receives the upload result.
 */
public class DraftSaver {

    private DraftCallback callback;
    private Context context;


    public DraftSaver (Context context) {
        this.context = context;
    }

    class DraftHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // SyncTask hands over the parsed reply, or null when the request failed.
            if (callback != null) {
                callback.onDraftSaved((JSONObject) message.obj);
            }
        }
    }

    public void saveDraft(List<NameValuePair> params, DraftCallback callback) {
        this.callback = callback;

        SyncTask syncTask = new SyncTask(params, AppUtils.draftedInOnboardingUrl,
                context, new DraftHandler(), "Saved as draft");
        syncTask.execute();

    }
}
