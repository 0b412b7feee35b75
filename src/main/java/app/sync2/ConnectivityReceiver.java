/*
 * On each broadcast it compares network availability with the last value seen. Only on a change to
 * connected, and only while the isLoggedIn flag in user_prefs is true, does it show the notifier
 * that NotifierSelector picks.
 */
package app.sync2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.sync.reminder.NotifierSelector;
import app.util.AppUtils;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Starts false and lives only as long as this receiver instance.
     */
    private boolean wasConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = AppUtils.isNetworkAvailable();
        if (wasConnected == connected) return;
        wasConnected = connected;

        if (!connected) return;


        SharedPreferences sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        boolean isLogin = sharedPreferences.getBoolean("isLoggedIn", false);

        if (!isLogin) return;

        new NotifierSelector().select().show();
    }
}
