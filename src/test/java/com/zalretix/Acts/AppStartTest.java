package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;

import app.db2.DataStore;
import app.prefs.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start Android makes: the manifest's Application class, then SplashScreen from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private ShadowActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash);
    }

    @Test
    public void freshInstallCreatesTheDatabaseAndShowsReleaseNotes() {
        ShadowActivity splash = launch();

        assertEquals(ActReleaseNotes.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        SQLiteDatabase db = DataStore.DatabaseHelper.getInstance().getReadableDatabase();
        assertEquals(32, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE name = ?", new String[]{"GlobalTaskCountsTable"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void seenReleaseNotesGoStraightToLogin() {
        new UserPrefs(RuntimeEnvironment.getApplication()).setReleaseNote(true);

        assertEquals(ActLogin.class.getName(), launch().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInUserReachesHomeOnce() {
        new UserPrefs(RuntimeEnvironment.getApplication()).setLoggedIn(true);

        ShadowActivity splash = launch();

        assertEquals(ActHome.class.getName(), splash.getNextStartedActivity().getComponent().getClassName());
        assertNull(splash.getNextStartedActivity());
    }
}
