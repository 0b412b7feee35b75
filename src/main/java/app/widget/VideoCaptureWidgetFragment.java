/*
 * Lets a form user record or pick a video, compress it, store it in the storage directory under a
 * generated name, preview it, and report that name as the widget value. refreshWidget downloads an
 * existing value through the DownloadOverlay, wires play and pause, and asks for permission
 * through VideoCapturePrompt. onClick opens the source chooser once permission is granted, and
 * onActivityResult handles request code 1 (camera) and 2 (gallery). Both paths compress with
 * VideoCompressor, copy the output over the file named by capturedFileName, reject files above the
 * preferred size, then call onValueChanged. capturedFileName is the state shared across these
 * steps.
 */
package app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.Utilities.file.AxonatorFileProvider;
import com.zalretix.digitalclipboard.R;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.AppSpecificStorageConfiguration;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import app.permission2.VideoCapturePrompt;
import app.prefs.AppPrefs;
import app.logging.Logger;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.form.TextSizeUtils;
import app.form.VideoCaptureWidget;
import com.zalretix.Utilities.apiparser.parser.AppSyncResponseParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class VideoCaptureWidgetFragment extends BaseWidgetFragment<VideoCaptureWidget> implements View.OnClickListener {

    private TextView promptText;
    private ImageButton captureButton;
    /**
     * Package-private so PlaybackCompletionListener can toggle these two buttons when playback
     * ends.
     */
    ImageButton startButton;
    ImageButton stopButton;
    private VideoView videoView;
    private DownloadOverlay downloadOverlay;
    private View videoContainer;
    private VideoCapturePrompt permissionRequester;
    /**
     * Name of the local file for the current capture; set when recording or picking starts,
     * cleared on a cancelled result, a non-video pick, an oversized file and in several error
     * branches.
     */
    private String capturedFileName;
    /**
     * Created afresh by each showProgress and closed by dismissProgress.
     */
    ProgressDialog progressDialog;

    /**
     * The choice is matched by its label text, so the labels in items and the comparisons below
     * must stay identical. Request codes 1 and 2 select the branches in onActivityResult.
     */
    private void showSourceChooser() {
        final CharSequence[] items = {"Record Video", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add Video!");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Record Video")) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // The name is generated before the camera opens, because the camera writes to this
                // file through the Uri in EXTRA_OUTPUT and onActivityResult finds the file by the
                // same name.
                capturedFileName = AppUtils.buildFileName("VIDEO");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AxonatorFileProvider.getUriForFile((new File(Axonator.getStorageDirectory(), capturedFileName))));
                intent.putExtra("android.intent.extra.screenOrientation", 2);
                startActivityForResult(intent, 1);
            } else if (items[item].equals("Choose from Gallery")) {
                // From API 33 the system photo picker is used; without EXTRA_PICK_IMAGES_MAX it
                // picks one item (a maximum of 1 is refused with a cancelled result). It is not
                // filtered to video, so the MIME check in onActivityResult rejects other picks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                        startActivityForResult(intent, 2);
                } else {
                    Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent2.setType("video/*");
                    startActivityForResult(intent2, 2);

                }
            } else if (items[item].equals("Cancel")) {
                // Cancel only closes the dialog and leaves capturedFileName unchanged.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Identical to showVideo except that the container ends up GONE.
     */
    private void hideVideo() {
        videoContainer.setBackgroundColor(Color.BLACK);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoContainer.setVisibility(View.GONE);
    }

    /**
     * A fresh completion listener is set on every play, so the buttons reset whenever playback
     * ends.
     */
    private void playVideo(View v) {

        videoView.start();
        if (videoView.isPlaying()) {
            videoView.resume();
        }

        stopButton.setVisibility(View.VISIBLE);
        videoView.setOnCompletionListener(new PlaybackCompletionListener(this));

    }

    private void pauseVideo(View v) {

        videoView.pause();
        // INVISIBLE keeps the button's layout space, unlike GONE.
        stopButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Called from the compressor's onStart; any failure to show the dialog is swallowed.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    private void showVideo() {
        videoContainer.setBackgroundColor(Color.BLACK);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Polling is paired with onResume, so progress is only polled while the fragment is resumed.
     */
    @Override
    public void onPause() {
        downloadOverlay.stopProgressPolling();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 118 is the request code given to VideoCapturePrompt in refreshWidget; after a grant the
        // chooser opens without a second tap.
        if (requestCode == 118 && permissionRequester.isGranted()) {
            showSourceChooser();
        }
    }

    @Override
    public void onResume() {
        downloadOverlay.startProgressPolling();
        super.onResume();
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyHintSize(promptText, widget);
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            // A stored value is fetched from AppUtils.baseUrl + getValues() into a local file
            // named by getValue(). The play button stays hidden until the download finishes.
            startButton.setVisibility(View.INVISIBLE);
            hideVideo();
            downloadOverlay.setDownloadCompletionListener(() -> {

                // getValue() is both the download target and the local file name, so the path is
                // rebuilt from it once the download completes.
                videoView.setVideoPath(Uri.parse(Axonator.getStorageDirectory() + File.separator + widget.getValue()).toString());
                // Seeking to 1 ms makes the view show the first frame as a preview.
                videoView.seekTo(1);
                startButton.setVisibility(View.VISIBLE);

                downloadOverlay.dismiss();

                showVideo();

            });
            downloadOverlay.queryDownload(AppUtils.baseUrl + widget.getValues(), widget.getValue());
            downloadOverlay.startProgressPolling();

        } else {
            hideVideo();
        }
        // Only a valid widget gets a visible capture button with a click handler; an invalid one
        // keeps the layout state.
        if (isValid()) {
            captureButton.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            captureButton.setOnClickListener(this);
        }

        startButton.setOnClickListener(v -> playVideo(v));

        stopButton.setOnClickListener(v -> pauseVideo(v));
        // A new prompt is created and requested on every refresh; onValueChanged dismisses it.
        permissionRequester = new VideoCapturePrompt(getActivity(), promptMessage, 118);
        permissionRequester.requestPermission();
    }

    /**
     * Nothing is reported while capturedFileName is null, but validation is forced either way.
     */
    @Override
    public void onValueChanged() {
        super.onValueChanged();
        permissionRequester.dismissPrompt();
        if (capturedFileName != null) {
            valueListener.onValueChanged(capturedFileName, currentWidgetIndex);
        }
        forceValidation();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_video_capture;
    }

    @Override
    protected void bindViews() {
        View view = getView();
        // Without a view, the fields stay null and later refresh code would fail on them.
        if (view == null) {
            return;
        }
        promptText = view.findViewById(R.id.tvPromptMainWidgetCaptureVideoFrag);
        captureButton = view.findViewById(R.id.btnWidgetCaptureVideoFrag);
        startButton = view.findViewById(R.id.btnStartVideoWidgetCaptureVideoFrag);
        stopButton = view.findViewById(R.id.btnStopVideoWidgetCaptureVideoFrag);
        videoView = view.findViewById(R.id.vvWidgetCaptureVideoFrag);
        downloadOverlay = view.findViewById(R.id.downloadOverlay);
        videoContainer = view.findViewById(R.id.videoWidgetContainer);
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result skips both branches and clears the name at the end.
        if (resultCode == Activity.RESULT_OK) {

            // Camera branch: the recording already sits at capturedFileName.
            if (requestCode == 1) {
                try {
                    Uri picUri = AxonatorFileProvider.getUriForFile((new File(Axonator.getStorageDirectory() + File.separator + capturedFileName)));
                    List<Uri> inputUris = new ArrayList<>();
                    inputUris.add(picUri);
                    // A null Uri ends handling before compression starts.
                    if (picUri == null) {
                        return;
                    }
                    // Output goes to app-specific storage under a fresh COMPRESSED_VIDEO name; the
                    // listener callbacks open and close the progress dialog.
                    VideoCompressor.start(context, inputUris, false, null, new AppSpecificStorageConfiguration(AppUtils.buildFileName("COMPRESSED_VIDEO"), null), new Configuration(VideoQuality.LOW, false, 5, false, false, null ,null), new CompressionListener() {
                        @Override
                        public void onCancelled(int taskPosition) {
                            Logger.debug("Compressed Video", " onCancelled");
                            dismissProgress();
                        }

                        @Override
                        public void onProgress(int taskPosition, float conversionProgress) {
                            Logger.debug("Compressed Video", "onProgress");
                        }

                        @Override
                        public void onStart(int taskPosition) {
                            Logger.debug("Compressed Video", "onStart");
                            showProgress();
                        }

                        @Override
                        public void onSuccess(int taskPosition, long convertedFileSize, String convertedFilePath) {
                            Logger.debug("Compressed Video", "onSuccess: " + convertedFilePath);
                            dismissProgress();
                            File result = new File(convertedFilePath);
                            try {
                                File to = new File(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                                if (result.exists()) {
                                    // The compressed output overwrites the original recording, so
                                    // the stored file keeps capturedFileName. If no output exists,
                                    // the original is checked as is.
                                    try (FileChannel src = new FileInputStream(result).getChannel();
                                         FileChannel dst = new FileOutputStream(to).getChannel()) {
                                        dst.transferFrom(src, 0, src.size());
                                    }
                                }
                                // Size is compared in KB against the preference times 1000.
                                // Example: preference 20 gives a 20000 KB limit; a 25,600,000-byte
                                // file is 25000 KB and is rejected.
                                long check = to.length() / 1024;
                                int prefSize = new AppPrefs(context).getVideoSize();
                                if (check > (prefSize * 1000)) {
                                    DialogUtils.showMessage(context, getString(R.string.title_exceed_size), getString(R.string.msg_video_file_size, prefSize) , getString(R.string.ok), false);
                                    capturedFileName = null;
                                    return;
                                }
                                // The compressed copy is deleted only after the size check passes;
                                // the rejection return skips this.
                                result.delete();

                                videoView.setVideoPath(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                                videoView.seekTo(1);
                                // Reports capturedFileName and forces validation before the play
                                // button and preview are shown.
                                onValueChanged();
                                showStartButton();
                                showVideo();
                            } catch (Exception e) {
                                Logger.debug("Compressed Video", " Error onSuccess: ");
                                e.printStackTrace();
                                dismissProgress();
                                capturedFileName = null;
                            }
                        }

                        @Override
                        public void onFailure(int taskPosition, String errorMessage) {
                            Logger.debug("Compressed Video", "onFailure " + errorMessage);
                            dismissProgress();
                        }
                    });
                } catch (Exception e) {

                    Logger.debug("Compressed Video", " Error: ");
                    e.printStackTrace();
                    File result = new File(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                    try {
                        if (result.exists()) {

                            long check = result.length() / 1024;
                            int prefSize = new AppPrefs(context).getVideoSize();
                            if (check > (prefSize * 1000)) {
                                DialogUtils.showMessage(context, getString(R.string.title_exceed_size), getString(R.string.msg_video_file_size, prefSize) , getString(R.string.ok), false);
                                capturedFileName = null;

                                return;
                            }
                            videoView.setVideoPath(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                            videoView.seekTo(1);
                            onValueChanged();
                            showStartButton();
                            showVideo();
                        }
                    } catch (Exception ex) {
                        Logger.debug("Original Video", " Error : ");
                        ex.printStackTrace();
                        dismissProgress();
                        capturedFileName = null;
                    }
                }
            } else if (requestCode == 2) {
                // The picked video is read through the content resolver (the photo picker's Uris
                // have no file path in the DATA column) and copied into the storage directory
                // under capturedFileName.
                Uri videoUri = data.getData();
                // A new name is generated for every pick, replacing any earlier capture's name.
                capturedFileName = AppUtils.buildFileName("VIDEO");
                File destinationFile = new File(Axonator.getStorageDirectory(), capturedFileName);
                try {
                    String type = context.getContentResolver().getType(videoUri);
                    // A Uri with no type or a non-video type is rejected by clearing the name;
                    // nothing is copied.
                    if (type != null && type.startsWith("video/")) {
                            InputStream source = context.getContentResolver().openInputStream(videoUri);
                            if (source != null) {
                                // try-with-resources closes both streams even when the copy
                                // throws.
                                try (InputStream src = source; OutputStream dst = new FileOutputStream(destinationFile)) {
                                    AppSyncResponseParser.copyStream(src, dst);
                                }
                                List<Uri> inputUris = new ArrayList<>();
                                // Compression reads from the picked URI, not from the copy; its
                                // output then overwrites the copy.
                                inputUris.add(videoUri);
                                // Same compression settings and callbacks as the camera branch; on
                                // success the output replaces the copy made above.
                                VideoCompressor.start(context, inputUris, false, null, new AppSpecificStorageConfiguration(AppUtils.buildFileName("COMPRESSED_VIDEO"), null), new Configuration(VideoQuality.LOW, false, 5, false, false, null, null), new CompressionListener() {
                                    @Override
                                    public void onCancelled(int taskPosition) {
                                        Logger.debug("Compressed Video", " onCancelled");
                                        dismissProgress();
                                    }

                                    @Override
                                    public void onProgress(int taskPosition, float conversionProgress) {
                                        Logger.debug("Compressed Video", "onProgress");
                                    }

                                    @Override
                                    public void onStart(int taskPosition) {
                                        Logger.debug("Compressed Video", "onStart");
                                        showProgress();
                                    }

                                    @Override
                                    public void onSuccess(int taskPosition, long convertedFileSize, String convertedFilePath) {
                                        Logger.debug("Compressed Video", "onSuccess: " + convertedFilePath);
                                        dismissProgress();

                                        File result = new File(convertedFilePath);
                                        try {
                                            File to = new File(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                                            if (result.exists()) {
                                                try (FileChannel src = new FileInputStream(result).getChannel();
                                                     FileChannel dst = new FileOutputStream(to).getChannel()) {
                                                    dst.transferFrom(src, 0, src.size());
                                                }
                                            }
                                            long check = to.length() / 1024;
                                            int prefSize = new AppPrefs(context).getVideoSize();
                                            if (check > (prefSize * 1000)) {
                                                DialogUtils.showMessage(context, getString(R.string.title_exceed_size), getString(R.string.msg_video_file_size, prefSize) , getString(R.string.ok), false);
                                                capturedFileName = null;
                                                return;
                                            }
                                            result.delete();
                                            videoView.setVideoPath(Axonator.getStorageDirectory() + File.separator + capturedFileName);

                                            videoView.seekTo(1);
                                            onValueChanged();
                                            showStartButton();

                                            showVideo();

                                        } catch (Exception e) {
                                            // dismissProgress already ran at the top of onSuccess,
                                            // so only the name is cleared here.
                                            capturedFileName = null;
                                        }
                                    }

                                    @Override
                                    public void onFailure(int taskPosition, String errorMessage) {
                                        Logger.debug("Compressed Video", "onFailure " + errorMessage);
                                        dismissProgress();

                                    }


                                });

                            }

                    } else {
                        capturedFileName = null;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    Logger.debug("Compressed Video", " Error: ");
                    dismissProgress();
                    try {


                        File copiedFile = new File(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                        if (copiedFile.exists()) {
                            long check = copiedFile.length() / 1024;
                            int prefSize = new AppPrefs(context).getVideoSize();
                            if (check > (prefSize * 1000)) {
                                DialogUtils.showMessage(context, getString(R.string.title_exceed_size), getString(R.string.msg_video_file_size, prefSize) , getString(R.string.ok), false);
                                capturedFileName = null;
                                return;
                            }
                            videoView.setVideoPath(Axonator.getStorageDirectory() + File.separator + capturedFileName);
                            videoView.seekTo(1);
                            onValueChanged();
                            showStartButton();
                            showVideo();
                        } else {
                            // No copy exists, so there is no file to report.
                            capturedFileName = null;
                        }
                    } catch (Exception ex) {
                        Logger.debug("Original Video", " Error : ");
                        ex.printStackTrace();
                        dismissProgress();
                        capturedFileName = null;
                    }
                }
            }
        } else {
            // Clearing the name means a later onValueChanged reports nothing for a cancelled
            // capture.
            capturedFileName = null;
        }

    }

    /**
     * Only the capture button uses this listener; the play and pause buttons have their own
     * lambdas. Without permission it only requests it, and the chooser then opens from
     * onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {

        if (!permissionRequester.isGranted()) {
            permissionRequester.requestPermission();
            return;
        }
        showSourceChooser();
    }

    /**
     * A null dialog or one already dismissed throws, and that exception is swallowed.
     */
    private void dismissProgress() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    private void showStartButton() {

        startButton.setVisibility(View.VISIBLE);

    }

    @Override
    protected void registerCallbacks() {

    }

}
