package app.http;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import app.prefs.ClientPrefs;
import app.util.AppUtils;

/**
 * Legacy Apache HTTP transport of app.sync4.SyncTask: posts the parameters form-encoded, with the
 * session cookies ApiClient2 saved, and hands back the raw response.
 */
public class HttpRequestHelper {

    private final ClientPrefs session;

    public HttpRequestHelper(Context context) {
        this.session = new ClientPrefs(context);
    }

    /**
     * Posts params to url as application/x-www-form-urlencoded (UTF-8). Transport failures throw
     * IOException; the HTTP status is left to the caller.
     */
    public HttpResponse execute(String url, List<NameValuePair> params) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();

        HttpPost post = new HttpPost(url);
        post.setHeader("X-Requested-With", "XMLHttpRequest");
        post.setHeader("Referer", AppUtils.baseUrl);
        post.setHeader("Cookie", "csrftoken=" + session.getCsrf()
                + ";sessionid=" + session.getSessionId()
                + ";ishoutToken=" + session.getIshout() + ";");
        post.setHeader("X-CSRFToken", session.getCsrf());
        if (params != null) {
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }
        return client.execute(post);
    }
}
