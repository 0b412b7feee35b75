/*
 * Robolectric tests of the onboarding tap-target prompts on the app home and records screens, with
 * a MockWebServer as the backend. Seed points the app at the server and stores app 7 with the
 * given forms. The home activity is then opened for app 7, its list laid out and the main looper
 * idled, so rows bind and any prompt or automatic opening runs. promptShown walks the window's
 * view tree for a prompt view. The tests compare the onboarding flags in UserPrefs, whether a
 * prompt is present and the next started activity, with onboarding turned on by prefs, by a login
 * response, or not at all.
 */
package app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActLogin;
import com.zalretix.Acts.FinalAFOTabActivity;
import com.zalretix.digitalclipboard.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.afo.Seed;
import app.prefs.UserPrefs;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowTest {
    /**
     * As a rule the server is started before each test and shut down after it.
     */
    @Rule public final MockWebServer server = new MockWebServer();

    private ActAppHome openHomeWithOneWorkflow() {
        Seed.pointAt(server);
        // Seeds a single type A form, fid 71, in app 7; the same JSON shape is used in the
        // two-form test.
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        ActAppHome home = Robolectric.buildActivity(ActAppHome.class,
                new Intent().putExtra("com.axonator.extras.APP_ID", 7)).setup().get();
        View rows = home.findViewById(com.zalretix.digitalclipboard.R.id.recyclerViewAssetsActAppHome);
        // Without a measure and a 1000x2000 layout the list creates no rows, so nothing could be
        // prompted or opened.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        // Runs work posted to the main thread, such as the prompt or the automatic opening of the
        // only form.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static boolean promptShown(View view) {
        // The prompt is found by a class name substring, so any view whose class name contains it
        // counts.
        if (view.getClass().getName().contains("MaterialTapTargetPrompt")) return true;
        // Depth-first search through every child, returning as soon as one match is found.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (promptShown(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Test
    public void duringOnboardingTheFirstWorkflowIsPointedOutOnceInsteadOfOpened() {
        UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
        prefs.setOnboardingEnabled(true);

        ActAppHome home = openHomeWithOneWorkflow();

        assertTrue(promptShown(home.getWindow().getDecorView()));
        // Showing the prompt uses up the form onboarding flag, so it appears only once.
        assertFalse(new UserPrefs(home).isFormOnboardingEnabled());
        // The workflow is only pointed out, so no activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aLoginThatAsksForOnboardingTurnsItsPromptsOn() {
        // The login reply marks the user as eligible for onboarding with it not yet completed,
        // which is what turns the prompts on.
        Seed.serve(server, "/api/v2/login/", "{\"login\":{\"status\":\"success\",\"delete_apps_on_logout\":false,"
                + "\"uobs\":{\"eligible\":true,\"completed\":false},\"u\":{\"email\":\"ann@example.com\"}}}");
        testsupport.AppTestSupport.pointAt(server);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsernameActLogin)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.edtPasswordActLogin)).setText("secret");
        login.findViewById(R.id.btnLoginLogin).performClick();
        // Waits until the login screen finishes, which it does after handling the reply.
        assertTrue(Seed.await(login::isFinishing));

        // Onboarding was never set in prefs here, so any prompt must come from the login reply.
        ActAppHome home = openHomeWithOneWorkflow();

        assertTrue(promptShown(home.getWindow().getDecorView()));
    }

    @Test
    public void duringOnboardingTheRecordsScreenOfATappedWorkflowPointsOutItsNewRecordButton() {
        new UserPrefs(RuntimeEnvironment.getApplication()).setOnboardingEnabled(true);
        Seed.pointAt(server);
        Seed.app7("[{\"fid\":71,\"fn\":\"Pump inspection\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"},"
                + "{\"fid\":72,\"fn\":\"Valve service\",\"ft\":\"A\",\"faid\":7,\"ff\":\"[]\"}]");
        ActAppHome home = Robolectric.buildActivity(ActAppHome.class,
                new Intent().putExtra("com.axonator.extras.APP_ID", 7)).setup().get();
        // The id names a wrapper view; its inner RecyclerView is needed to look up view holders by
        // position.
        androidx.recyclerview.widget.RecyclerView rows = ((com.zalretix.custom.AxListWithEmptyView)
                home.findViewById(R.id.recyclerViewAssetsActAppHome)).getRecyclerView();
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        // Taps the second row, Valve service, fid 72.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();

        // The records screen is built from the intent the home screen started, so it gets the same
        // extras.
        FinalAFOTabActivity records = Robolectric.buildActivity(FinalAFOTabActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, records.findViewById(R.id.fab_new_afo).getVisibility());
        assertTrue(promptShown(records.getWindow().getDecorView()));
        // Pointing out the new record button uses up its own onboarding flag.
        assertFalse(new UserPrefs(records).isCreateNewFormOnboardingEnabled());
    }

    @Test
    public void withoutOnboardingTheOnlyWorkflowOpensAtOnce() {
        ActAppHome home = openHomeWithOneWorkflow();

        assertFalse(promptShown(home.getWindow().getDecorView()));
        // Without onboarding the form flag is left untouched rather than used up.
        assertTrue(new UserPrefs(home).isFormOnboardingEnabled());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FinalAFOTabActivity.class.getName(), next.getComponent().getClassName());
        // The records screen is opened for the only form, fid 71.
        assertEquals(71, next.getIntExtra(FinalAFOTabActivity.EXTRA_AFO_ID, 0));
    }
}
