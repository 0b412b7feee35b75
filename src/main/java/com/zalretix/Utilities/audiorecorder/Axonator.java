/*
 * Application class that sets up shared app state at start-up and tracks whether the app is in the
 * foreground through the process lifecycle. onCreate stores the application context and a SysPrefs
 * instance in static fields, which the static getters and directory helpers depend on, so they
 * need onCreate to have run. It also registers a connectivity receiver, which onDestroy
 * unregisters. Helper methods build app-specific folders under external storage, and log appends
 * timestamped lines to a sync log file there only while storeLogs is true.
 */
package com.zalretix.Utilities.audiorecorder;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zalretix.digitalclipboard.R;

import app.prefs.SysPrefs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.sync2.ConnectivityReceiver;

import app.api.ApiClient;
import app.api.ApiClient2;

import app.logging.Logger;

import app.util.AppUtils;
import util.FontOverride;

import app.image.ImageLoader;

public class Axonator extends Application implements DefaultLifecycleObserver {

    /**
     * False by default, which makes log() return at once until some caller sets it.
     */
    public static boolean storeLogs;
    private static Context sContext;
    private ConnectivityReceiver networkStateChangeReceiver = new ConnectivityReceiver();
    private static SysPrefs sSystemPreference;

    /**
     * Synchronized on the class like log(), so a delete cannot interleave with an append to the
     * same file.
     */
    public synchronized static void clearSyncLogs(){
        String filePath = getSyncDirectory() + "/sync_logs.txt";
        File logsFile = new File(filePath);
        if(logsFile.exists()){
            try {
                logsFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getCSVStorageDirectory() {
        // Resolves to the app-specific Downloads folder plus "csvreports", creating it on first
        // use; the result of mkdirs is not checked.
        String filename = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator +"csvreports";
        File file = new File(filename);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    public static String getLegacyStorageDirectory(){
        // Points into the shared external storage root rather than the app-specific folder, and
        // unlike the other helpers it does not create the directory.
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getContext().getString(R.string.base_directory_name) + "/media";
        return filename;
    }

    public static String getStorageDirectory() {
        // Same "media" subfolder name as getSyncDirectory, but under Downloads rather than DCIM,
        // so the two are separate folders.
        String filename = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "media";

        File file = new File(filename);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    public static String getSyncDirectory() {
        String filename = getContext().getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "media";

        File file = new File(filename);
        if (!file.exists()) {
            file.mkdirs();
        }

        return file.getAbsolutePath();
    }

    public synchronized static void log(String log)
    {
        if (!storeLogs)
            return;
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

        String fileName = getSyncDirectory() +"/sync_logs.txt";
        File logsFile = new File(fileName);
        if(!logsFile.exists()) {
            try {
                logsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileWriter fileWriter = null;
        try{
            // Opened in append mode; each entry is the timestamp, ": ", the message and a blank
            // line, and it is mirrored to Logcat at error level with the timestamp as tag.
            fileWriter = new FileWriter(fileName, true);
            String date = df.format(new Date());
            fileWriter.append(date + ": " + log + "\n\n");
            android.util.Log.e(date,log);
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // Closed in finally so the file handle is released even when the write fails.
            if(fileWriter != null){
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void overrideFonts() {
        FontOverride.setDefaultFont(this, "DEFAULT", "opensans-bold.ttf");
        FontOverride.setDefaultFont(this, "MONOSPACE", "opensans-regular.ttf");
        FontOverride.setDefaultFont(this, "SERIF", "opensans-bolditalic.ttf");
        FontOverride.setDefaultFont(this, "SANS_SERIF", "opensans-regular.ttf");
    }

    public static void setDefaultPreferences(Context context) {
        // Writes to the same "user_prefs" file that UserOrgJSONParser uses; commit() writes
        // synchronously and its result is ignored.
        SharedPreferences preferences = context.getSharedPreferences("user_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ONLINE_MODE", true);
        editor.putBoolean("AUTO_SYNC", true);
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the observer is added, because onResume and onStop write through it.
        sSystemPreference = new SysPrefs(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Must be set before getStorageDirectory() below, which reads getContext().
        sContext = getApplicationContext();
        Logger.initLogger();
        ImageLoader.initialize(this);
        // Called only for its side effect of creating the media folder.
        getStorageDirectory();

        //To override default font by any font.
        overrideFonts();

        /*
         * register network state listener dynamically in app class
         */
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From Android O onward the overload with an export flag is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(networkStateChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(networkStateChangeReceiver, intentFilter);

        if (AppUtils.isNotReleaseBuild()) {
            initLeakCanary();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static ApiClient getWebClient(){
        // Hands out the ApiClient2 singleton through the ApiClient type.
        return ApiClient2.getInstance();
    }

    private void initLeakCanary() {
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Log.d(this.getClass().getSimpleName(), "ON_DESTROY");
        // Releases the receiver that onCreate registered.
        unregisterReceiver(networkStateChangeReceiver);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Log.d(this.getClass().getSimpleName(), "ON_RESUME");
        // Paired with setAppBackground in onStop; isAppForeground and isAppBackground read these
        // saved states.
        sSystemPreference.setAppForeground();
    }

    public static boolean isAppBackground(){
        return  sSystemPreference.isAppBackground();
    }

    public static boolean isAppForeground(){
        return  sSystemPreference.isAppForeground();
    }

    public void onLogout(){
        // Rebuilds the image loader with this context when a logout happens.
        ImageLoader.getInstance().reinitialize(this);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Log.d(this.getClass().getSimpleName(), "ON_PAUSE");
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        Log.d(this.getClass().getSimpleName(), "ON_START");
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        Log.d(this.getClass().getSimpleName(), "ON_STOP");
        sSystemPreference.setAppBackground();
    }
}
