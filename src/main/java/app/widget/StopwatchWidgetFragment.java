/*
 * Stopwatch form widget. Its start, pause and stop buttons drive a Handler loop that repaints the
 * Chronometer text from SystemClock.uptimeMillis. Stopping copies the shown time into valueText,
 * which onValueChanged reports to valueListener. Timing is split into the current run
 * (segmentStart, segmentElapsed) and earlier runs (accumulatedElapsed). refreshWidget resets the
 * display and replaces the Handler, and onDestroyView removes the pending tick so the loop cannot
 * outlive the view.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretix.digitalclipboard.R;

import app.form.StopwatchElement;
import app.form.TextSizeUtils;

public class StopwatchWidgetFragment extends BaseWidgetFragment<StopwatchElement> implements View.OnClickListener, Chronometer.OnChronometerTickListener {

    /**
     * Replaced on every refreshWidget; the no-argument constructor binds it to the calling
     * thread's looper, so ticks run on that thread.
     */
    Handler handler;
    long segmentElapsed;
    long segmentStart;
    /**
     * Sum of all earlier run segments, added to on each pause and cleared on stop.
     */
    long accumulatedElapsed;
    long displayedElapsed = 0;
    private Chronometer chronometer;
    private ImageButton startButton, stopButton, pauseButton;
    private TextView valueText;
    /**
     * True after a refresh or a stop, false once started or paused; start uses it to tell a fresh
     * start from a resume.
     */
    private boolean stopped;

    /** Refresh interval of the running time, fine enough for the millisecond display. */
    private static final long TICK_MS = 10;

    public Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {
            // uptimeMillis does not advance in deep sleep, so time spent asleep is not counted in
            // the segment.
            segmentElapsed = SystemClock.uptimeMillis() - segmentStart;
            displayedElapsed = accumulatedElapsed + segmentElapsed;
            chronometer.setText(formatElapsed(displayedElapsed));
            // Reposts itself every TICK_MS, so the text refreshes until removeCallbacks stops it.
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Example: 3723456 ms gives seconds 3723, minutes 62, hours 1, remainders 3 s and 2 min,
     * millis 456, shown as "01:02:03:456", or "01:02:03" without millis.
     */
    @SuppressLint("DefaultLocale")
    private String formatElapsed(long milis) {
        int seconds = (int) (milis / 1000);
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long remainderSeconds = seconds % 60;
        long remainderMinutes = minutes % 60;

        if (hasMillis()) {
            int remainderMilis = (int) (milis % 1000);
            return String.format("%02d:%02d:%02d:%03d", hours, remainderMinutes, remainderSeconds, remainderMilis);
        } else {
            return String.format("%02d:%02d:%02d", hours, remainderMinutes, remainderSeconds);
        }
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applySecondarySize(widget, valueText, chronometer);
        // Removing the tick from the old Handler first stops a running loop from continuing after
        // the handler field is replaced.
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        stopped = true;
        chronometer.setText(R.string.stopwatch_initial_value);
        handler = new Handler();
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            String val = widget.getValue();
            valueText.setText(val);
        }
        // Click and tick listeners are attached only for a valid widget, so an invalid one has
        // inert buttons.
        if (isValid()) {
            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            chronometer.setVisibility(View.VISIBLE);
            chronometer.setOnChronometerTickListener(this);
            startButton.setOnClickListener(this);
            pauseButton.setOnClickListener(this);
            stopButton.setOnClickListener(this);
        } else {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            chronometer.setVisibility(View.GONE);
            valueText.setText(R.string.widget_no_data_available_text);
        }
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // A running or paused watch is stopped first, so its current time is written into
        // valueText before that text is reported.
        if (!stopped) {
            stopButton.performClick();
        }
        valueListener.onValueChanged(valueText.getText().toString(), currentWidgetIndex);
        forceValidation();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_stopwatch;
    }

    @Override
    protected void bindViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        chronometer = view.findViewById(R.id.chronometerWidgetStopwatchFrag);
        startButton = view.findViewById(R.id.btnStartWidgetStopwatchFrag);
        pauseButton = view.findViewById(R.id.btnPausetWidgetStopwatchFrag);
        stopButton = view.findViewById(R.id.btnStopWidgetStopwatchFrag);
        valueText = view.findViewById(R.id.tvValueWidgetStopwatchFrag);
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        super.onDestroyView();
    }

    /**
     * Only affects whether the pause button appears when starting from the stopped state.
     */
    public boolean isCountdown() {
        return widget.getAllowPause() != null && widget.getAllowPause().equals("2");
    }

    /**
     * Selects the format with a millisecond field in formatElapsed.
     */
    public boolean hasMillis() {
        return widget.getPauseLabel() != null && widget.getPauseLabel().equals("1");
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {

        // Derives the time from the chronometer's base and elapsedRealtime, independently of the
        // Handler loop and its counters.
        chronometer.setText(formatElapsed(SystemClock.elapsedRealtime() - chronometer.getBase()));

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnStartWidgetStopwatchFrag) {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            // On a fresh start the display is reset and the pause button shown unless isCountdown;
            // on resume the pause button always returns.
            if (stopped) {
                if (isCountdown()) {
                    pauseButton.setVisibility(View.GONE);
                } else {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                chronometer.setText(R.string.stopwatch_initial_value);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
            // Each start begins a new segment; earlier time survives in accumulatedElapsed.
            // Example: run 3000 ms, pause (accumulated 3000), resume, and 1500 ms later the
            // display shows 4500 ms.
            segmentStart = SystemClock.uptimeMillis();
            handler.postDelayed(tickRunnable, 0);
            stopped = false;
        } else if (id == R.id.btnPausetWidgetStopwatchFrag) {
            pauseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            startButton.setBackgroundResource(R.drawable.ic_stopwatch_start);
            stopped = false;
            // segmentElapsed holds the last tick's value, so the time between that tick and the
            // pause press is not added.
            accumulatedElapsed += segmentElapsed;
            handler.removeCallbacks(tickRunnable);
        } else if (id == R.id.btnStopWidgetStopwatchFrag) {
            valueText.setText(chronometer.getText().toString());
            pauseButton.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            startButton.setBackgroundResource(R.drawable.ic_stopwatch_start);
            stopButton.setVisibility(View.GONE);
            handler.removeCallbacks(tickRunnable);
            stopped = true;
            chronometer.setText(R.string.stopwatch_initial_value);
            // All counters are zeroed so the next start counts from zero.
            segmentElapsed = 0L;
            segmentStart = 0L;
            accumulatedElapsed = 0L;
            displayedElapsed = 0L;
            // The toast text is the widget prompt followed by a fixed suffix.
            Toast.makeText(getContext(),  widget.getPrompt() + " timer is stopped.", Toast.LENGTH_LONG).show();
        } else {
            Log.d("MainActivity", "Invalid Id");
        }
    }
}
