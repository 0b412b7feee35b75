/*
 * Runs one HTTP request off the main thread and hands the parsed JSONObject to a caller's Handler.
 * onPreExecute builds the dialogs, doInBackground chooses how to fetch by comparing url with
 * AppUtils.loginUrl, and onPostExecute dismisses the dialogs and posts the result as Message.obj.
 * For three home and notification screens it also shows a sync dialog whose progress bar a helper
 * thread advances on a timer, apart from the real request.
 */
package app.sync4;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActHome;
import com.zalretix.Acts.ActNotifications;
import com.zalretix.digitalclipboard.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpRequestHelper;
import app.http.JsonParser;
import app.util.AppUtils;

public class SyncTask extends AsyncTask<String, String, JSONObject> {
    List<NameValuePair> params;
    String url;
    Context context;
    ProgressDialog progressDialog;
    Dialog dialog;
    ProgressBar progressBar;
    private int progress = 0;
    /**
     * Created with the task, so it posts to the looper of the thread that constructs it; every
     * progress-bar update goes through it.
     */
    private Handler handler = new Handler();
    /**
     * Receives the one result message from onPostExecute.
     */
    Handler resultHandler;
    String message;

    public SyncTask(List<NameValuePair> params, String url, Context context, Handler handler, String message) {
        this.params = params;
        this.url = url;
        this.context = context;
        resultHandler = handler;
        this.message = message;
    }

    @Override
    protected JSONObject doInBackground(String... f_url) {
        AppUtils.logMessage("in do in background :"+message);
        // Only the login URL goes through HttpRequestHelper and parseResponse; every other URL
        // uses getJsonFromUrl.
        if(url.equals(AppUtils.loginUrl)) {
            try {
                HttpRequestHelper jsonParser = new HttpRequestHelper(context);
                // getting JSON string from URL
                HttpResponse response = jsonParser.execute(url, params);

                // Getting JSON from URL
                JsonParser jParser = new JsonParser();
                return jParser.parseResponse(response);
            } catch (IOException e) {
                // IO and JSON failures are printed and fall through to return null, so the handler
                // then gets a message whose obj is null.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            // Getting JSON from URL
            JsonParser jParser = new JsonParser();
            return jParser.getJsonFromUrl(url, params,context);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... args){
        super.onProgressUpdate(args);
    }

    @Override
    protected void onPostExecute(JSONObject file_url) {
        super.onPostExecute(file_url);
        // dialog is built in onPreExecute for every context, so it is non-null here, but it is
        // only shown for the three home screens.
        if(dialog.isShowing()){
            dialog.dismiss();
        }
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        Log.d("------on post execute :", "download successful");
        // Only obj is set, so what stays 0 and the handler can't tell results apart by it.
        Message message = new Message();
        message.obj=file_url;
        resultHandler.sendMessage(message);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        dialog = new Dialog(context, R.style.Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_app_sync);
        // Other contexts get the dialogs built but nothing shown and no progress thread.
        if(context instanceof ActHome || context instanceof ActAppHome || context instanceof ActNotifications){
            progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            // Update the progress bar
            new Thread(new Runnable() {
                public void run() {
                    while (progress < 100) {
                        progress ++;
                        try {
                            Thread.sleep(50); // Simulate progress with a delay
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                progressBar.setProgress(progress);
                            }
                        });
                    }
                }
            }).start();

            // Shown after the progress thread starts and dismissed in onPostExecute.
            dialog.show();
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // this dialog can't be canceled by pressing the back key
            progressDialog.setCancelable(false);

        }
    }

}
