package app.http;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;

/**
 * Reads the JSON object body of a legacy Apache HTTP response (app.sync4.SyncTask).
 */
public class JsonParser {

    private static final String TAG = "JsonParser";

    /**
     * The body as a JSON object. A response without a body, or one that is not a JSON object,
     * throws JSONException.
     */
    public JSONObject parseResponse(HttpResponse response) throws IOException, JSONException {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            throw new JSONException("Empty response body, HTTP status " + response.getStatusLine().getStatusCode());
        }
        String body = EntityUtils.toString(entity, "UTF-8");
        return new JSONObject(body);
    }

    /**
     * Posts params to url and parses the reply. Any transport or parse failure is logged and gives
     * null, so the caller can treat null as "request failed".
     */
    public JSONObject getJsonFromUrl(String url, List<NameValuePair> params, Context context) {
        try {
            HttpResponse response = new HttpRequestHelper(context).execute(url, params);
            return parseResponse(response);
        } catch (IOException | JSONException e) {
            Logger.errorWithThrowable(TAG, "Request to " + url + " failed", e);
            return null;
        }
    }
}
