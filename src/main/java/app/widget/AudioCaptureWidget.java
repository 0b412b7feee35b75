/*
 * Records audio into a file under the app storage directory, shows its duration on a chronometer,
 * and plays it through an external app. refreshWidget() sets up all state: the file path, the
 * recorder, the permission guard and a download overlay that fetches an existing recording named
 * by the widget value. Button clicks then move between recording, stopped and playable states
 * through the hasRecording and recordingStopped flags. The file name is reported through
 * onValueChanged(), and refreshWidget() must run before any click, because onClick() and
 * playRecording() use the permission guard it creates.
 */
package app.widget;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import features.MicrophonePermission;
import app.util.AppUtils;
import audio.AudioRecorder;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.Utilities.file.AxonatorFileProvider;
import com.zalretix.digitalclipboard.R;
import app.form.TextSizeUtils;

import java.io.File;

public class AudioCaptureWidget extends BaseWidgetFragment<app.form.AudioCaptureWidget> implements Chronometer.OnChronometerTickListener, View.OnClickListener, MediaPlayer.OnCompletionListener {

    private ImageButton recordButton, stopButton, playButton;
    private Chronometer recordTimer;
    /**
     * Full path used both as the recorder output and as the source for playback and duration
     * lookup; it is rebuilt on every refresh and after each finished download.
     */
    private String filePath;
    private AudioRecorder audioRecorder;
    /**
     * hasRecording gates the play button's action, and recordingStopped is true whenever no
     * recording is in progress, so stop and onValueChanged() know whether the recorder still needs
     * stopping.
     */
    boolean hasRecording, recordingStopped;
    /**
     * Set only when the widget had no value at refresh; after a stop it is preferred over the
     * widget value as the label text.
     */
    private String defaultFileName;

    private TextView stateText;

    private MicrophonePermission permissionGuard;
    private DownloadOverlay downloadOverlay;

    /**
     * Splits milliseconds into h:mm:ss without a day wrap, e.g. 3,725,000 ms gives 3725 s, so
     * seconds 5, minutes 62 % 60 = 2, hours 1, which formats as "1:02:05".
     */
    private String formatDuration(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60)) % 60;
        long hours = millis / (1000 * 60 * 60);
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Without the permission it only asks for it and returns, so the user must tap play again
     * after granting.
     */
    private void playRecording() {
        if (!permissionGuard.isGranted()) {
            permissionGuard.requestPermission();
            return;
        }

        File file = new File(filePath);
        if (file.exists()) {
            Intent i = new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);

            // The file is handed to the viewer as a provider URI with a read grant, so the
            // receiving app can open it without direct file access.
            Uri uri = AxonatorFileProvider.getUriForFile(file);

            i.setDataAndType(uri, "audio/*");
            //set the flag
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } else {
            AppUtils.showToastIfAttached(getActivity(), "There is not file to play");
        }
    }

    /**
     * Polling is stopped before the base pause and restarted in onResume(), so the overlay only
     * polls progress while the fragment is in the foreground.
     */
    @Override
    public void onPause() {
        downloadOverlay.stopProgressPolling();
        super.onPause();
    }

    @Override
    public void onResume() {
        downloadOverlay.startProgressPolling();

        super.onResume();
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();


        // The hint text size from the widget is applied to the chronometer.
        TextSizeUtils.applyHintSize(recordTimer, widget);

        // This is the starting text; an existing file replaces it with its real duration below.
        recordTimer.setText("0:00:00");

        // When isValid() is true, record and stop are shown, with stop disabled until recording
        // starts. Otherwise only play stays visible.
        if (isValid()) {
            recordButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);

            recordButton.setEnabled(true);
            stopButton.setEnabled(false);

        } else {
            recordButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            playButton.setEnabled(true);
        }
        if (isValid()) {
            // With no stored value, a new file name is generated for the next recording and play
            // is disabled, because nothing exists yet at that path.
            if (widget.getValue() == null || widget.getValue().equals("")) {
                defaultFileName = AppUtils.buildFileName("AUDIO");
                filePath = Axonator.getStorageDirectory() + File.separator + defaultFileName;
                playButton.setEnabled(false);
                hasRecording = false;
                hideDownloadOverlay();
            } else {

                filePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
                // If the file has not been downloaded yet, getDurationText() catches the failure
                // and returns "0:00:00".
                recordTimer.setText(getDurationText(filePath));
                stateText.setText(widget.getValue());
                playButton.setEnabled(true);
                hasRecording = true;
                showDownloadOverlay();

                // Runs once the overlay finishes fetching the file, re-pointing filePath at it and
                // enabling play.
                downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {

                    @Override
                    public void onDownloadComplete() {
                        filePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
                        playButton.setEnabled(true);
                        hasRecording = true;
                        downloadOverlay.dismiss();
                    }
                });
                // The editable state downloads from baseUrl and the read-only state from mediaUrl.
                // Both append getValues() and save under the getValue() name.
                downloadOverlay.queryDownload(AppUtils.baseUrl  + widget.getValues(), widget.getValue());
                downloadOverlay.startProgressPolling();

            }

        } else {
            // With no value and isValid() false, there is nothing to play or record, so play is
            // hidden and a no-data message is shown.
            if (widget.getValue() == null || widget.getValue().equals("")) {
                stateText.setText(R.string.widget_no_data_available_text);
                playButton.setVisibility(View.GONE);
                hideDownloadOverlay();
            } else {
                filePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
                recordTimer.setText(getDurationText(filePath));
                stateText.setText(widget.getValue());
                playButton.setEnabled(true);
                hasRecording = true;

                downloadOverlay.setDownloadCompletionListener(new DownloadOverlay.DownloadCompletionListener() {

                    @Override
                    public void onDownloadComplete() {
                        filePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
                        playButton.setEnabled(true);
                        hasRecording = true;
                        downloadOverlay.dismiss();
                    }
                });
                // Same flow as the other branch, but the file is fetched from mediaUrl, and here
                // the overlay is shown after the query is started.
                downloadOverlay.queryDownload(AppUtils.mediaUrl + widget.getValues(), widget.getValue());
                downloadOverlay.startProgressPolling();

                showDownloadOverlay();
            }
        }

        // A fresh recorder on each refresh has no output file, so onValueChanged() reports nothing
        // until record is pressed. recordingStopped starts true because nothing is recording.
        audioRecorder = new AudioRecorder(this);
        recordingStopped = true;

        // Request code 120 identifies this guard's permission request, and the prompt is raised as
        // soon as the widget refreshes.
        permissionGuard = new MicrophonePermission(getActivity(), recordTimer, 120);

        permissionGuard.requestPermission();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_capture_audio_frag;
    }

    @Override
    protected void bindListeners() {
    }

    /**
     * Reports a value only after the recorder has been given an output file, stopping an active
     * recording first so the file is finalized before its name is reported.
     */
    @Override
    public void onValueChanged() {
        super.onValueChanged();
        permissionGuard.dismissPrompt();
        if (audioRecorder.getOutputFile() != null) {
            if (!recordingStopped) {
                audioRecorder.stop();
            }

            // Takes the text after the last '/' as the stored value, e.g. "dir/clip" gives "clip".
            // The index comes from the output file path, which was set from filePath, so both
            // strings match.
            String filePrefix = filePath.substring(audioRecorder.getOutputFile().lastIndexOf("/") + 1);
            valueListener.onValueChanged(filePrefix, currentWidgetIndex);
            AppUtils.logMessage("Audio file :" + filePrefix);
        }
        // Validation is forced whether or not a file name was reported.
        forceValidation();
    }

    @Override
    protected void registerCallbacks() {
        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        recordTimer.setOnChronometerTickListener(this);
    }

    @Override
    protected void bindViews() {
        View v = getView();

        if (v == null) {
            return;
        }

        recordButton = v.findViewById(R.id.btnRecordWidgetCaptureAudio);
        playButton = v.findViewById(R.id.btnPlayWidgetCaptureAudio);
        stopButton = v.findViewById(R.id.btnStopWidgetCaptureAudio);
        downloadOverlay = v.findViewById(R.id.downloadOverlay);

        stateText = v.findViewById(R.id.recording_state);
        recordTimer = v.findViewById(R.id.chronometerWidgetCaptureAudio);

    }

    /**
     * Reads the duration metadata in milliseconds and formats it. Any failure, such as a missing
     * file, gives "0:00:00", and the retriever is released in every case.
     */
    public String getDurationText(String path) {
        MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();
        try {
            mMetadataRetriever.setDataSource(path);
            String duration = mMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // An empty or missing duration is treated as "0", so it formats as "0:00:00" instead
            // of throwing on parse.
            return formatDuration(Long.parseLong(TextUtils.isEmpty(duration) ? "0"
                    : duration));

        } catch (Exception e) {
            e.printStackTrace();
            return "0:00:00";
        } finally {
            try {
                mMetadataRetriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Elapsed time is measured from the base set when recording started, which replaces the
        // chronometer's default text with the h:mm:ss form from formatDuration().
        long timerInMilliseconds = SystemClock.elapsedRealtime()
                - chronometer.getBase();
        String text = formatDuration(timerInMilliseconds);
        chronometer.setText(text);
    }

    @Override
    public void onClick(View v) {

        // All three buttons are blocked until the microphone permission is granted; a tap only
        // raises the request.
        if (!permissionGuard.isGranted()) {
            permissionGuard.requestPermission();
            return;
        }
        switch (v.getId()) {
            case R.id.btnStopWidgetCaptureAudio:
                // Stopping while recording finalizes the file, freezes the timer and enables play
                // and record, then labels the state with the new file name or the stored value.
                if (!recordingStopped) {
                    recordButton.setEnabled(true);
                    playButton.setEnabled(true);
                    audioRecorder.stop();
                    recordTimer.stop();
                    hasRecording = true;
                    recordingStopped = true;

                    if (!TextUtils.isEmpty(defaultFileName)) {
                        stateText.setText(defaultFileName);
                    } else if (!TextUtils.isEmpty(widget.getValue())) {
                        stateText.setText(widget.getValue());
                    }

                } else if (!hasRecording) {
                    recordButton.setEnabled(true);
                    stopButton.setEnabled(false);
                    hasRecording = true;
                }
                break;
            case R.id.btnPlayWidgetCaptureAudio:
                // Play acts only once a recording exists, then leaves record enabled and stop
                // disabled.
                if (hasRecording) {
                    playRecording();
                    hasRecording = true;
                    recordButton.setEnabled(false);
                    recordButton.setEnabled(true);
                    stopButton.setEnabled(false);
                }
                break;
            case R.id.btnRecordWidgetCaptureAudio:
                // Each new recording writes to the same filePath, so recording again replaces the
                // previous file.
                audioRecorder.setOutputFile(filePath);
                recordButton.setEnabled(false);
                stopButton.setEnabled(true);
                playButton.setEnabled(false);
                recordingStopped = false;
                audioRecorder.start();
                // Resetting the base to now makes the tick listener count up from "0:00:00".
                recordTimer.setBase(SystemClock.elapsedRealtime());
                recordTimer.start();
                stateText.setText(R.string.audio_state_recording_text);

                break;
            default:
                Log.d("AudioCaptureWdiget", "Invalid Id .");
                break;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // audio playing complete
        stopButton.setEnabled(false);
        recordButton.setEnabled(true);
        hasRecording = true;
    }

    private void hideDownloadOverlay() {
        downloadOverlay.setVisibility(View.GONE);
    }

    private void showDownloadOverlay() {
        downloadOverlay.setVisibility(View.VISIBLE);
    }
}
