package app.api;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.ClientPrefs;
import app.util.AppUtils;

import ue.b0_2;
import ue.d0_2;
import ue.w_2;

public class AuthHeaderInterceptor implements w_2 {

    private ClientPrefs session;

    public AuthHeaderInterceptor() {
        this.session = new ClientPrefs(Axonator.getContext());
    }

    @Override
    public d0_2 a(w_2.a_2 chain) {

        b0_2.a_2 builder = chain.b().i();

        // Yields e.g. csrftoken=abc;sessionid=xyz;ishoutToken=t1; with a trailing semicolon.
        builder.a("Cookie", "csrftoken=" + session.getCsrf()
                + ";sessionid=" + session.getSessionId()
                + ";ishoutToken=" + session.getIshout() + ";");
        // The CSRF value appears twice, in the cookie and in X-CSRFToken.
        builder.a("X-CSRFToken", session.getCsrf());
        builder.a("Referer", AppUtils.baseUrl);
        return chain.a(builder.b());
    }
}
