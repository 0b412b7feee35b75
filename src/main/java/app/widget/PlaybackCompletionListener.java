/*
 * Completion callback for the video widget's player that resets its controls when playback ends.
 * It shows the fragment's start button and hides the stop button.
 */
package app.widget;

import android.media.MediaPlayer;
import android.view.View;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    PlaybackCompletionListener(VideoCaptureWidgetFragment videoCaptureWidgetFragment) {
        fragment = videoCaptureWidgetFragment;
    }

    final VideoCaptureWidgetFragment fragment;


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        fragment.startButton.setVisibility(View.VISIBLE);
        fragment.stopButton.setVisibility(View.GONE);

    }
}
