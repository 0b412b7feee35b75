package com.zalretix.Utilities.downloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;

import app.download.DownloadHelper;
import app.download.DownloadInfo;
import app.logging.Logger;

/**
 * Based on View Flipper
 * <p/>
 * This is a custom View that can/should be used to monitor/start/stop
 * downloads. It automatically hides and shows itself, if there is an
 * existing download.
 */
public class DownloadOverlay extends FrameLayout implements View.OnClickListener {
    //Flipper view that controls the state of DownloadOverlay View
    private ViewFlipper stateFlipper;

    //Progress Bar that shows current progress of Download Manager
    private ProgressBar progressBar;

    //Start button that initiates file download using Android Download Manager
    private ImageView startButton;

    //Cancel button allows user to cancel ongoing download
    private ImageView cancelButton;

    //Button that allows user to navigate to Application Details Panel
    private Button permissionButton;

    //View indicating that Downloading cannot be performed since permission is missing
    private View permissionMissingView;

    //download url of the file to be downloaded
    private String downloadUrl;

    //id of the download
    private long downloadId;

    //name of the file to be stored
    private String fileName;

    /**
     * Polling reposts itself only while this is true. stopProgressPolling clears it and removes
     * any pending run.
     */
    private boolean subscribed;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable progressPoller = new ProgressUpdater();
    private DownloadCompletionListener completionListener;

    /**
     * The alpha byte B3 is 179/255, roughly 70% opaque black behind the overlay's controls.
     */
    private static final int scrimColor = Color.parseColor("#B3000000");

    /**
     * Constructor
     * Standard method for creating View from XML or other sources
     * This method inflates Layout for displaying Download Progress,
     * Start and stop downloading
     *
     * @param context Context in which view is defined
     * @param attrs properties of the view as specified in the XML
     */
    public DownloadOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Get LayoutInflater from Context of the view
     * Inflate layout to the DownloadOverlay View
     */
    private void inflateLayout() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.custom_download_overlay, this);
    }

    private static String logTag = "DownloadOverlay";

    private void notifyCompletion() {
        if(completionListener != null) {
            completionListener.onDownloadComplete();
        }
    }
    /**
     * The overlay stays visible after cancelling, so the user can start again. The bar is reset
     * because polling no longer updates it.
     */
    private void cancelDownload() {
        DownloadHelper.removeDownload(downloadId);
        show();
        stopProgressPolling();
        progressBar.setProgress(0);
        Logger.debug(logTag, "Cancelled download");
    }

    /**
     * queryDownload reuses an existing download or a file already on disk for fileName instead of
     * always enqueueing a new one.
     */
    private void startDownload() {
        queryDownload(downloadUrl, fileName);
        if (getVisibility() != VISIBLE) {
            return;
        }
        show();
        startProgressPolling();

        Logger.debug(logTag, "Starting download");
    }

    /**
     * Action listener on Start and Cancel buttons
     * Action CANCEL Download and START Download is performed and the DownloadOverlay is updated
     * to reflect current state of the file download
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startDownloadImageView:
                startDownload();
                showDownloadingState();
                break;
            case R.id.cancelDownloadImageView:
                cancelDownload();
                showStartState();
                break;
            case R.id.btnNavPermission:
                // Opens this app's details settings so the user can grant the permission whose
                // absence made enqueueing throw SecurityException.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", permissionButton.getContext().getPackageName(), null);
                intent.setData(uri);
                permissionButton.getContext().startActivity(intent);
                break;
        }
    }

    /**
     * Method is called when we have finished inflating the XML layout associated
     * with this view
     * This function maps buttons that need custom event listener
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist in custom_download_overlay. A missing view leaves a null field, and
        // the listener setup below would throw.
        stateFlipper = (ViewFlipper) this.findViewById(R.id.downloadStateFlipper);
        startButton = (ImageView) this.findViewById(R.id.startDownloadImageView);
        cancelButton = (ImageView) this.findViewById(R.id.cancelDownloadImageView);
        progressBar = (ProgressBar) this.findViewById(R.id.downloadProgressBar);
        permissionButton = (Button) this.findViewById(R.id.btnNavPermission);
        permissionMissingView = this.findViewById(R.id.llPermissionMissing);

        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        permissionButton.setOnClickListener(this);

        setBackgroundColor(scrimColor);
    }

    /**
     * Query status of the Download with known download Id
     * If download has already been initiated then it will update existing Download else it
     * will initiate a new download.
     *
     * @param downloadUrl the URL to download from
     */
    public void queryDownload(String downloadUrl, String fileName) {
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        File file;

        file = new File(Axonator.getStorageDirectory(), fileName);
        long existingId = DownloadHelper.findIdByUri(downloadUrl);

        if (existingId == -1 && !file.exists()) {
            Logger.debug(logTag, "(Download Not found and File Not Found) Starting Download");
            enqueue();
        } else {
            DownloadInfo info = DownloadHelper.getDownloadInfo(existingId);
            if(info.status == DownloadManager.STATUS_SUCCESSFUL && !file.exists()) {
                Logger.debug(logTag, "(Download found with=SUCCESS and File Not Found) Starting Download");
                DownloadHelper.removeDownload(existingId);
                enqueue();
            } else if(file.exists() && info.status == DownloadManager.STATUS_RUNNING) {
                Logger.debug(logTag, "(Download found and File Found) Query existing download");
                downloadId = existingId;
            } else {
                Logger.debug(logTag, "Query existing download");
                downloadId = existingId;
            }
        }

        // Visibility is decided from downloadId after the branches above. A file present with no
        // download record hides the overlay and counts as complete.
        DownloadInfo info = DownloadHelper.getDownloadInfo(downloadId);
        if (downloadId == -1 && file.exists()) {
            Logger.debug(logTag, "(Download NOT found and File Found) hide overlay");
            hide();
            notifyCompletion();
            return;
        } else if(info.status == DownloadManager.STATUS_SUCCESSFUL && file.exists()) {
            Logger.debug(logTag, "(Download found with=SUCCESS and File Found) hide overlay and notify complete");
            notifyCompletion();
            hide();
        } else {
            Logger.debug(logTag, "Download Running");
            show();
        }
    }

    /**
     * This method checks the Download manager every second to get the updated status of
     * downloading progress
     */
    public void startProgressPolling() {
        subscribed = true;
        mainHandler.post(progressPoller);
        Logger.debug(logTag, "Subscribed to download progress of " + downloadId);
    }

    /**
     * This method terminate the polling of Download Manager for monitoring status
     */
    public void stopProgressPolling() {
        subscribed = false;
        mainHandler.removeCallbacks(progressPoller);
        Logger.debug(logTag, "Unsubscribed to download progress of " + downloadId);
    }

    /**
     * This Class is a Runnable which is responsible for updating downloading progress of View
     * FUNCTION run is executed every second while the download is in progress and polling is subscribed
     */
    private class ProgressUpdater implements Runnable {
        /**
         * On every poll the bar is updated first. Only running, paused and pending statuses
         * repost, every 1000 ms. Success, failure or any other status ends polling.
         */
        @Override
        public void run() {
            DownloadInfo info = DownloadHelper.getDownloadInfo(downloadId);
            progressBar.setProgress(info.progress);
            if (info.status == DownloadManager.STATUS_SUCCESSFUL) {
                stopProgressPolling();
                notifyCompletion();
                Logger.debug(logTag, "Download Completed " + downloadId);
            } else if (info.status == DownloadManager.STATUS_FAILED) {
                showStartState();
                // The failed record is removed, so the next queryDownload finds -1 and enqueues
                // again if the file is absent.
                DownloadHelper.removeDownload(downloadId);
                Logger.debug(logTag, "Download Failed");
            } else if (info.status == DownloadManager.STATUS_RUNNING ||
                    info.status == DownloadManager.STATUS_PAUSED ||
                    info.status == DownloadManager.STATUS_PENDING
            ) {
                showDownloadingState();
                if (subscribed) {
                    mainHandler.postDelayed(progressPoller, 1000);
                }
            }
        }
    }

    public long getDownloadId() {
        return downloadId;
    }


    /**
     * Hide the Download Overlay View and make it invisible to user
     * This function is called when we need to hide the DownloadOverlay
     */
    private void hide() {
        // INVISIBLE keeps the overlay's layout space, unlike GONE used for the permission view.
        setVisibility(INVISIBLE);
    }

    /**
     * Enqueues this overlay's file; DownloadManager refuses a destination the app may not write to
     * with a SecurityException, which shows the permission notice.
     */
    private void enqueue() {
        try {
            downloadId = DownloadHelper.enqueueDownload(
                    Uri.parse(this.downloadUrl),
                    Axonator.getStorageDirectory(),
                    this.fileName
            );
            hidePermissionMissing();
        } catch(SecurityException ex) {
            showPermissionMissing();
        }
    }

    private void hidePermissionMissing() {
        permissionMissingView.setVisibility(GONE);
    }

    /**
     * Show the Download Overlay View associated with DownloadOverlay View Class
     * This function is called when we need to show the DownloadOverlay
     */
    private void show() {
        setVisibility(VISIBLE);
    }

    private void showPermissionMissing() {
        permissionMissingView.setVisibility(VISIBLE);
    }

    /**
     * Show the Downloading State that is associated with DownloadOverlay View Class
     * This function is called when state of DownloadOverlay needs to be changed to
     * show Downloading State
     */
    private void showDownloadingState() {
        // Child 1 is the downloading state and child 0 the start state. These must match the child
        // order of downloadStateFlipper in the layout.
        stateFlipper.setDisplayedChild(1);
    }


    /**
     * Show the Start State that is associated with DownloadOverlay View Class
     * This function is called when state of DownloadOverlay needs to be changed to
     * show Start State
     */
    private void showStartState() {
        stateFlipper.setDisplayedChild(0);
    }


    public void dismiss() {
        hide();
    }

    public void setDownloadCompletionListener(DownloadCompletionListener listener) {
        this.completionListener = listener;
    }

    /**
     * Download Completion Listener Interface
     */
    public interface DownloadCompletionListener {
        /**
         * This method is called every time when downloading of a file from Download Manager
         * is completed
         */
        void onDownloadComplete();
    }
}
