/*
 * Records microphone audio as AAC in an MPEG-4 container at 44100 Hz, writing to the path set
 * through setOutputFile. setOutputFile must be called before start, because start reads the path
 * while setting up. start creates, prepares and starts a new MediaRecorder, and stop stops it,
 * releases it and clears the field. Calls should alternate between the two, because start
 * overwrites the field without releasing an earlier recorder. The listener is stored but never
 * used here.
 */
package audio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

import app.widget.AudioCaptureWidget;

public class AudioRecorder {
    private MediaRecorder recorder;
    String outputFile;
    AudioCaptureWidget listener;

    public AudioRecorder(AudioCaptureWidget listener) {
        this.listener = listener;
    }

    public void start()
    {
        try
        {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputFile);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // This gives 16 × 44100 = 705600 bits per second.
            recorder.setAudioEncodingBitRate(16*44100);
            recorder.setAudioSamplingRate(44100);
            recorder.prepare();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("AudioCapture", "prepare() failed");
            // An unprepared recorder cannot start; it is released so stop() finds nothing to stop.
            releaseRecorder();
            return;
        }
        catch (Throwable e) {
            e.printStackTrace();
            releaseRecorder();
            return;
        }
        recorder.start();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    public void stop()
    {
        if(recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }
}
