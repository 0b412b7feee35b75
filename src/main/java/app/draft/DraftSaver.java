package app.draft;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import org.apache.http.NameValuePair;

import app.callback.DraftCallback;
import app.sync4.SyncTask;
import app.util.AppUtils;

/**
 * The callback is stored but never invoked here, and the handler discards the upload result, so
 * callers get no completion signal.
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
            // The result of the draft upload is ignored.
        }
    }

    public void saveDraft(List<NameValuePair> params, DraftCallback callback) {
        this.callback = callback;

        SyncTask syncTask = new SyncTask(params, AppUtils.draftedInOnboardingUrl,
                context, new DraftHandler(), "Saved as draft");
        syncTask.execute();

    }
}
