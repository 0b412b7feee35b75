/*
 * A list-row overlay that switches among checking, offline, idle, downloading, completed and
 * failed looks by changing the visibility of its inflated children and the flipper's displayed
 * child. It performs no download work: start, cancel and retry clicks go to an ItemActionListener,
 * and callers push counts and progress in through the update and setter methods. Child views are
 * bound in onFinishInflate, so the state methods need inflation to have finished.
 */
package com.zalretix.Utilities.downloader.FileGroupExistanceChecking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalretix.digitalclipboard.R;

public class ListItemFIleDownloadOverlay extends FrameLayout implements View.OnClickListener {

    private ViewFlipper stateFlipper;
    private ProgressBar progressBar;
    private Button startButton;
    private LinearLayout makeOfflineContainer;
    private ImageView cancelButton;
    private TextView statusText;
    private Button offlineTextButton;
    private TextView checkingText;
    private Button retryButton;

    /**
     * Inflating into this view triggers onFinishInflate, which fills in the child fields used by
     * every state method.
     */
    public ListItemFIleDownloadOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.custom_download_overlay_circular, this);
    }

    /**
     * Hides every other part and shows only the checking text. The retry button keeps whatever
     * visibility it had.
     */
    public void showCheckingState() {
        progressBar.setVisibility(GONE);
        statusText.setVisibility(GONE);
        stateFlipper.setVisibility(GONE);
        makeOfflineContainer.setVisibility(GONE);
        offlineTextButton.setVisibility(GONE);
        checkingText.setVisibility(VISIBLE);
    }

    /**
     * Like the checking state, but the offline button is the only visible part.
     */
    public void showOfflineState() {
        progressBar.setVisibility(GONE);
        statusText.setVisibility(GONE);
        stateFlipper.setVisibility(GONE);
        makeOfflineContainer.setVisibility(GONE);
        offlineTextButton.setVisibility(VISIBLE);
        checkingText.setVisibility(GONE);
    }
    /**
     * Leaves the offline container and the flipper's displayed child as they were, so it shows
     * whichever child was last chosen.
     */
    public void showDownloadingState() {
        progressBar.setVisibility(VISIBLE);
        statusText.setVisibility(VISIBLE);
        stateFlipper.setVisibility(VISIBLE);
        offlineTextButton.setVisibility(GONE);
        checkingText.setVisibility(GONE);
    }
    /**
     * Builds the status text from the counts. For example, 3, 10 and 2 give "3/10(2 failed) " and
     * show retry, while a failed count of 0 gives "3/10" and hides retry.
     */
    public void updateProgress(int attempted, int total, int failed) {
        String st = attempted + "/" + total;
        if (failed > 0) {
            st = st + "(" + failed + " failed) ";
        }
        statusText.setText(st);
        if(failed > 0) {
            retryButton.setVisibility(VISIBLE);
        } else {
            retryButton.setVisibility(GONE);
        }
    }

    /**
     * Same text as updateProgress, but it also forces the status visible and never touches the
     * retry button.
     */
    public void updateProgressText(int attempted, int total, int failed) {
        String st = attempted + "/" + total;
        if(failed > 0) {
            st = st + "(" + failed +" failed) ";
        }
        statusText.setText(st);
        statusText.setVisibility(VISIBLE);
    }
    /**
     * Child 1 of the flipper is the completed look; the progress bar keeps its earlier visibility.
     */
    public void showCompletedState() {
        stateFlipper.setDisplayedChild(1);
        statusText.setVisibility(VISIBLE);
        stateFlipper.setVisibility(VISIBLE);
        makeOfflineContainer.setVisibility(VISIBLE);
        offlineTextButton.setVisibility(GONE);
        checkingText.setVisibility(GONE);
    }

    /**
     * Starts from the idle layout, keeps the status text visible with its last counts, hides retry
     * and relabels the start button.
     */
    public void showFailedState() {
        showIdleState();
        statusText.setVisibility(VISIBLE);
        retryButton.setVisibility(GONE);
        startButton.setText("Re-Download");
    }

    /**
     * Child 0 of the flipper is the start look. Resetting the label undoes the relabel made by
     * showFailedState.
     */
    public void showIdleState() {
        stateFlipper.setDisplayedChild(0);
        startButton.setText("Download");
        progressBar.setVisibility(GONE);
        statusText.setVisibility(GONE);
        stateFlipper.setVisibility(VISIBLE);
        makeOfflineContainer.setVisibility(VISIBLE);
        offlineTextButton.setVisibility(GONE);
        checkingText.setVisibility(GONE);
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.startDownloadImageView:
                if(listener != null) {
                    listener.onStart();
                }
                break;
            case R.id.cancelDownloadImageView:
                if(listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.retryFailed:
                if(listener != null) {
                    listener.onRetry();
                }
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stateFlipper = (ViewFlipper) this.findViewById(R.id.downloadStateFlipper);
        startButton = (Button) this.findViewById(R.id.startDownloadImageView);
        cancelButton = (ImageView) this.findViewById(R.id.cancelDownloadImageView);
        retryButton = (Button) this.findViewById(R.id.retryFailed);
        progressBar = (ProgressBar) this.findViewById(R.id.downloadProgressBar);
        makeOfflineContainer = (LinearLayout) this.findViewById(R.id.makeOfflineContainer);
        statusText = (TextView) this.findViewById(R.id.fileStatus);
        offlineTextButton = (Button) this.findViewById(R.id.offlineText);
        checkingText = (TextView) this.findViewById(R.id.checkingText);

        startButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Retry stays hidden until updateProgress reports a failed count above zero.
        retryButton.setVisibility(GONE);
    }

    private ItemActionListener listener;

    public ItemActionListener getListener() {
        return listener;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public interface ItemActionListener {
        public void onRetry();
        public void onStart();
        public void onCancel();
    }

    /**
     * Sets the scale that later setProgress values are measured against. For example, with a max
     * of 10, a progress of 4 fills four tenths of the bar.
     */
    public void setMaxProgress(int max) {
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
