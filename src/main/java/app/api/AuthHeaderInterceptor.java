/*
 * OkHttp interceptor that adds session credentials from ClientPrefs to every outgoing request: a
 * Cookie header with the CSRF token, session id and ishoutToken, an X-CSRFToken header, and a
 * Referer set to the base URL.
 */
package app.api;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.ClientPrefs;
import app.util.AppUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthHeaderInterceptor implements Interceptor {

    private ClientPrefs session;

    public AuthHeaderInterceptor() {
        this.session = new ClientPrefs(Axonator.getContext());
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request.Builder builder = chain.request().newBuilder();

        // addHeader appends rather than replaces, so any Cookie already on the request is sent
        // alongside this one.
        builder.addHeader("Cookie", "csrftoken=" + session.getCsrf()
                + ";sessionid=" + session.getSessionId()
                + ";ishoutToken=" + session.getIshout() + ";");
        builder.addHeader("X-CSRFToken", session.getCsrf());
        // header() replaces the Referer ApiClient2 already added, so only one is sent.
        builder.header("Referer", AppUtils.baseUrl);
        return chain.proceed(builder.build());
    }
}
