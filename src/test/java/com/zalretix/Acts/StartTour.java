package com.zalretix.Acts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalretix.Sync.SyncService;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.time.Duration;

import app.prefs.ApiPrefs;
import app.util.AppUtils;
import appserver.AppServer;

import testsupport.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. It starts the server stand-in (stubs/server), points the
 * app at it through its server setting, does the host's part of a start (the manifest's
 * Application class, then SplashScreen from the launcher), follows each activity a screen starts
 * by itself, and prints each screen's title and its visible texts and controls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTour {

    /** Starts the server stand-in on its data files and points the app at it, as the login screen's server field does. */
    static AppServer startServer() throws Exception {
        AppServer server = new AppServer(new File("stubs/server/data"));
        String url = server.start(0);
        new ApiPrefs(RuntimeEnvironment.getApplication()).setApiBaseUrl(url);
        AppUtils.updateBaseUrl(url);
        return server;
    }

    @Test
    public void showFirstScreens() throws Exception {
        AppServer server = startServer();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
        for (int shown = 0; screen != null && shown < 10; shown++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
            print(screen.getWindow().getDecorView(), "  ");
            if (System.getProperty("login") != null) {
                goOn(screen, System.getProperty("login").split(":", 2));
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            System.out.println("-> starts " + next.getComponent().getShortClassName());
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        server.stop();
    }

    /**
     * With -Dlogin=email:password: taps OK on the release notes, types the login into the login
     * screen and taps Login, and on home runs the sync it starts, as Android would, then shows home.
     */
    private static void goOn(Activity screen, String[] login) throws Exception {
        if (screen instanceof ActReleaseNotes) {
            screen.findViewById(R.id.release_btn_dialog).performClick();
        } else if (screen instanceof ActLogin) {
            ((EditText) screen.findViewById(R.id.edtUsernameActLogin)).setText(login[0]);
            ((EditText) screen.findViewById(R.id.edtPasswordActLogin)).setText(login[1]);
            screen.findViewById(R.id.btnLoginLogin).performClick();
            AppTestSupport.waitFor(screen::isFinishing);
        } else if (screen instanceof ActHome) {
            Intent sync = shadowOf(screen.getApplication()).getNextStartedService();
            if (sync != null && SyncService.class.getName().equals(sync.getComponent().getClassName())) {
                Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
                for (int i = 0; i < 1000 && (i < 50 || SyncService.isRunning()); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                System.out.println("== " + screen.getClass().getSimpleName() + " after its sync");
                print(screen.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        String line = null;
        if (view instanceof EditText) {
            line = "[field] " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")";
        } else if (view instanceof CompoundButton) {
            line = "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((TextView) view).getText();
        } else if (view instanceof Button) {
            line = "[button] " + ((Button) view).getText();
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = ((TextView) view).getText().toString();
        } else if (view instanceof ImageButton || (view.isClickable() && view.getContentDescription() != null)) {
            line = "[icon] " + view.getContentDescription();
        }
        if (line != null) {
            System.out.println(indent + line.replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
