/*
 * Shows a full-screen splash, runs the database migration, then after a 500 ms delay routes the
 * user onward and finishes itself. A logged-in user reaches ActHome once the notification data in
 * the launch extras has been processed, and everyone else sees release notes or the login screen.
 * The delayed step is posted on a main-thread Handler and removed in onDestroy, so navigation does
 * not start for a destroyed splash.
 */
package com.zalretix.Acts;

import android.content.Intent;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.notifications.AssignedTaskNotification;
import app.notifications.BaseNotification;
import app.prefs.UserPrefs;
import app.util.AppUtils;

import com.zalretix.digitalclipboard.R;

import notifications.NotificationProcessor;

import app.database.DatabaseMigrator;

import java.util.HashMap;
import java.util.Set;

import app.analytics.AnalyticsTracker;

public class SplashScreen extends AppCompatActivity
{

  /**
   * Kept in a field so the same instance can be both posted to the handler and removed from it.
   */
  private final Runnable splashRunnable = this::checkSessionAndNavigate;

  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The launch extras are copied onto the login intent so they reach ActLogin.
   */
  private void openLogin() {
    Bundle extras = getIntent().getExtras();
    Intent login = new Intent(SplashScreen.this, ActLogin.class);
    if (extras != null) {
      login.putExtras(extras);
    }
    startActivity(login);
    finish();
  }

  private void checkSessionAndNavigate() {
    UserPrefs prefs = new UserPrefs(SplashScreen.this);
    // A logged-in user goes to ActHome once, through dispatching; release notes and login are
    // only for a user who is not logged in.
    if (prefs.isLoggedIn()) {
      dispatchNotificationExtras();
      return;
    }
    // Release notes open only while prefs.isReleaseNote() is false and AppUtils does not ask to
    // skip them; otherwise login opens.
    if (!prefs.isReleaseNote() && !AppUtils.shouldSkipReleaseNotes()) {
      openReleaseNotes();
    } else {
      openLogin();
    }
  }

  private void openReleaseNotes() {
    Intent intent = new Intent(this, ActReleaseNotes.class);
    startActivity(intent);
    finish();
  }

  /**
   * Only an AssignedTaskNotification is displayed here, attached to this activity, and the method
   * returns false for every notification.
   */
  private boolean handleNotification(BaseNotification notification) {
    if (notification instanceof AssignedTaskNotification)
      ((AssignedTaskNotification) notification).attach(this).display();
    return false;
  }

  private void dispatchNotificationExtras() {
    Intent i = getIntent();
    Bundle extras = i.getExtras();
    if (extras == null) {
      i = new Intent(this, ActHome.class);
      startActivity(i);
      finish();
      return;
    }
    NotificationProcessor processor = new NotificationProcessor();
    HashMap<String, String> data = new HashMap<>();
    Set<String> keys = extras.keySet();
    // Every extra is read with getString, so a value stored under another type goes into the map
    // as null.
    for (String key : keys)
      data.put(key, extras.getString(key));
    processor.process(getApplicationContext(), data, notification -> handleNotification(notification));
    startActivity(new Intent(this, ActHome.class));
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The title feature and the fullscreen flag are requested before setContentView, as the window
    // requires.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    enableNavigationBar();

    // A failed migration is only logged, and the splash still schedules navigation.
    try {
      DatabaseMigrator dbMigrate = new DatabaseMigrator(this);
      dbMigrate.migrate();
    } catch (SQLiteCantOpenDatabaseException e1) {
      e1.printStackTrace();
    } catch (Exception e2) {
      e2.printStackTrace();
    }

    handler.postDelayed(splashRunnable, 500);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    handler.removeCallbacks(splashRunnable);
  }

  /**
   * Sends a broadcast with this action string and logs the same string to analytics. Any exception
   * is printed and ignored.
   */
  public void enableNavigationBar() {
    try {
      Intent NavigationBar = new Intent();
      NavigationBar.setAction("dm700.systembar.navbar.enable");
      sendBroadcast(NavigationBar);
      AnalyticsTracker.getInstance().trackNavbarEvent("dm700.systembar.navbar.enable");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
