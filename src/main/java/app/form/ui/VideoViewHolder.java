/*
 * Binds a video-capture widget into a list row. A stored value starts a download through the
 * overlay, and on completion the local file is loaded into the VideoView and revealed. An empty
 * value hides the player and play button and paints a placeholder bitmap as the container
 * background. The widget must be a VideoCaptureWidget whenever it has a value.
 */
package app.form.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.image.ImageLoader;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.DownloadOverlay;
import com.zalretix.digitalclipboard.R;

import java.io.File;

import app.form.VideoCaptureWidget;
import app.form.Widget;

public class VideoViewHolder extends WidgetViewHolder {
    private VideoView videoView;
    private View videoContainer;
    private ImageView playButton;
    private DownloadOverlay downloadOverlay;
    
    public VideoViewHolder(View v, boolean editable) {
        super(v, editable);
        this.statusIcon = (ImageView) v.findViewById(R.id.mandatoryIcon);
        this.videoContainer = v.findViewById(R.id.videoWidgetContainer);
        this.downloadOverlay = (DownloadOverlay) v.findViewById(R.id.downloadOverlay);
        this.videoView = (VideoView) v.findViewById(R.id.videoWidgetVideoView);
        this.playButton = (ImageView) v.findViewById(R.id.videoWidgetPlay);
    }

    /**
     * The path is the storage directory, a separator and the widget value. Seeking to 1 ms cues
     * the clip without starting playback.
     */
    private void playVideo(VideoCaptureWidget widget) {
        String filePath = Axonator.getStorageDirectory() + File.separator + widget.getValue();
        Uri uri = Uri.parse(filePath);
        videoView.setVideoPath(uri.toString());
        videoView.seekTo( 1 );
        
        // Black behind the clip replaces the white that bind set while the download was pending,
        // and the view itself turns transparent so the video shows.
        videoContainer.setBackgroundColor(Color.BLACK);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setVisibility(View.VISIBLE);
        downloadOverlay.dismiss();
    }

    /**
     * Focus requests do nothing for video rows; unlike the other holders, no click is forwarded.
     */
    @Override
    public void requestFocus() {

    }

    @Override
    public void bind(final Widget w) {
        super.bind(w);
        // The required marker is set here and again by setStatusIcon at the end of bind, so that
        // later call decides its final state.
        if ( w.isRequired() )
            statusIcon.setVisibility(View.VISIBLE);
        else
            statusIcon.setVisibility(View.INVISIBLE);
        final String value = w.getValue();
        // A null value and an empty string both count as no video.
        if ( value != null && value.length() > 0 ) {
            VideoCaptureWidget widget = (VideoCaptureWidget)w;
            videoView.setBackgroundColor(Color.WHITE);
            videoContainer.setBackgroundColor(Color.WHITE);
            // The lambda captures this bind's widget, so completion plays the file for the widget
            // bound at the time of the query.
            downloadOverlay.setDownloadCompletionListener(() -> playVideo(widget));
            downloadOverlay.queryDownload(AppUtils.baseUrl + widget.getValues(), value);
            downloadOverlay.startProgressPolling();
            playButton.setVisibility(View.VISIBLE);
        }
        else {
            // Replacing the completion listener with a no-op stops a download started by an
            // earlier bind of this recycled row from calling playVideo for the old widget.
            downloadOverlay.setDownloadCompletionListener(() -> { });
            playButton.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            // no video yet: show a placeholder image as the container background
            ImageLoader.getInstance().loadResource(R.drawable.errorplay, R.drawable.videoicon, new ImageLoader.ImageTarget() {
                @Override
                public void onBitmapReady(Bitmap bm) {
                    // The bitmap arrives through a callback. It is wrapped with the container's
                    // resources so the drawable is scaled for the screen density.
                    Drawable d = new BitmapDrawable(videoContainer.getResources(), bm);
                    ViewUtils.setBackground(videoContainer, d);
                }
            });
        }
        setStatusIcon(w.isRequired(), w.isValueEmpty());
    }
}
