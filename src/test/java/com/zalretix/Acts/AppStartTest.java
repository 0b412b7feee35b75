/*
 * Starts the app as the launcher does and checks where each saved user state leads. launch builds
 * SplashScreen from a MAIN/LAUNCHER intent and runs the main looper for a second, so the screen it
 * moves to is queued on its shadow. Each test sets UserPrefs first and then reads the started
 * activity. The last test walks from release notes through login to home against a local
 * AppServer, runs the sync service by hand and reads the app names the home grid shows.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Sync.SyncService;
import com.zalretix.digitalclipboard.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.db2.DataStore;
import app.prefs.UserPrefs;
import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start Android makes: the manifest's Application class, then SplashScreen from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Returns the splash screen's shadow, whose queue of started activities each test reads to
     * learn where the splash screen sent the user.
     */
    private ShadowActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        // Runs main-looper work posted up to a second ahead, so navigation the splash screen posts
        // with a delay has happened by the time the shadow is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash);
    }

    @Test
    public void freshInstallCreatesTheDatabaseAndShowsReleaseNotes() {
        ShadowActivity splash = launch();

        assertEquals(ActReleaseNotes.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        // With no preferences set, the first start is expected to create the database at schema
        // version 32.
        SQLiteDatabase db = DataStore.DatabaseHelper.getInstance().getReadableDatabase();
        assertEquals(32, db.getVersion());
        // sqlite_master lists the schema objects, so a count of 1 for this name shows the table
        // exists after the first start.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?", new String[]{"GlobalTaskCountsTable"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void seenReleaseNotesGoStraightToLogin() {
        // With the release-notes flag already set, the splash screen is expected to skip them and
        // go to login.
        new UserPrefs(RuntimeEnvironment.getApplication()).setReleaseNote(true);

        assertEquals(ActLogin.class.getName(), launch().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUserReachesHomeOnce() {
        new UserPrefs(RuntimeEnvironment.getApplication()).setLoggedIn(true);

        ShadowActivity splash = launch();

        assertEquals(ActHome.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        // A second null read shows the splash screen started only the one home screen and no other
        // activity.
        assertNull(splash.getNextStartedActivity());
    }

    @Test
    public void loginFromTheLauncherAgainstTheServerStandInListsItsAppsAfterTheFirstSync() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // running for later tests.
        AppServer server = StartTour.startServer();
        try {
            // Each screen is built from the intent its predecessor started, following the path
            // splash, release notes, login, home.
            ActReleaseNotes notes = Robolectric.buildActivity(ActReleaseNotes.class,
                    launch().getNextStartedActivity()).setup().get();
            notes.findViewById(R.id.release_btn_dialog).performClick();
            ActLogin login = Robolectric.buildActivity(ActLogin.class,
                    shadowOf(notes).getNextStartedActivity()).setup().get();
            ((EditText) login.findViewById(R.id.edtUsernameActLogin)).setText("ann@harbour.test");
            ((EditText) login.findViewById(R.id.edtPasswordActLogin)).setText("ann-pass-1");
            login.findViewById(R.id.btnLoginLogin).performClick();
            // Login is expected to finish on its own once the server answers, so the test waits
            // rather than idling once.
            waitFor(login::isFinishing);

            Intent next = shadowOf(login).getNextStartedActivity();
            // The message makes a login that finished without starting a next screen fail clearly
            // here, rather than as a null-pointer error below.
            assertNotNull("login did not go on", next);
            ActHome home = Robolectric.buildActivity(ActHome.class, next).setup().get();
            // Home is expected to start a service after it is set up. The test waits until one is
            // queued on the application shadow.
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
            // Robolectric only records started services, so the test creates SyncService and
            // delivers the recorded intent itself, with flags 0 and start id 1.
            Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
            RecyclerView grid = home.findViewById(R.id.GridViewActHome).findViewById(R.id.ax_custom_recycler_view);
            // Both conditions are needed: two apps in the adapter, and no sync still running that
            // could change the grid while its rows are read.
            waitFor(() -> grid.getAdapter().getItemCount() == 2 && !SyncService.isRunning());

            // A RecyclerView binds view holders only during layout. Without this measure and
            // layout at 1080 by 1920, findViewHolderForAdapterPosition would return null.
            grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                names.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView
                        .findViewById(R.id.tvGridMyApp)).getText().toString());
            }
            // The expected names are compared as a list, so their order in the grid matters as
            // well as the names themselves.
            assertEquals(List.of("Equipment Log", "Site Inspections"), names);
        } finally {
            server.stop();
        }
    }
}
