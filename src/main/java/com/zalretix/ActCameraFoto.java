/*
 * Shows a Fotoapparat camera preview and saves one photo to a path the caller passes as intent
 * extras. The preview has controls for torch, zoom and lens switching. onCreate builds the camera
 * object and wires the controls. onStart starts the camera after a short delay, and onStop cancels
 * that start and stops the camera. On capture, the full photo is written to source_path/temp_file
 * and a quarter-scale copy is shown. Half a second later the activity finishes with result code
 * 111.
 */
package com.zalretix;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zalretix.digitalclipboard.R;

import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;

/**
 * Capture image using Fotoapparat library
 */

public class ActCameraFoto extends AppCompatActivity {
    private FocusView focusView;
    private CameraView cameraView;
    private Fotoapparat fotoapparat;
    private View captureButton;
    /**
     * Tracks which lens is active. It starts true to match the back lens chosen in
     * createFotoapparat and is flipped on each click of the switch button.
     */
    boolean isBackCamera = true;
    private final Handler handler = new Handler();
    /**
     * Posted from onStart and removed in onStop, so a stop that arrives within the delay cancels
     * the pending start and the camera is not started after it was stopped.
     */
    private final Runnable startCamera = new Runnable() {
        @Override public void run() {
            fotoapparat.start();
        }
    };

    // configuration applied when switching between cameras
    private CameraConfiguration cameraConfiguration = CameraConfiguration
            .builder()
            .photoResolution(AspectRatioSelectorsKt.standardRatio(ResolutionSelectorsKt.highestResolution()))
            .focusMode(SelectorsKt.firstAvailable(FocusModeSelectorsKt.continuousFocusPicture(),
                    FocusModeSelectorsKt.autoFocus(),
                    FocusModeSelectorsKt.fixed())
            )
            .flash(SelectorsKt.firstAvailable(FlashSelectorsKt.autoRedEye(), FlashSelectorsKt.autoFlash(),
                    FlashSelectorsKt.torch(), FlashSelectorsKt.off())
            )
            .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())
            .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity())
            .frameProcessor(new EmptyCallback())
            .build();

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_act_camera_foto);

        cameraView = (CameraView) findViewById(R.id.cameraView);
        focusView = (FocusView) findViewById(R.id.focusView);
        captureButton = findViewById(R.id.capture);

        // Must run before the setup calls, because setupSwitchCameraButton asks fotoapparat
        // whether a front lens exists and every listener calls into it.
        fotoapparat = createFotoapparat();
        setupCaptureButton();
        setupSwitchCameraButton();
        setupTorchSwitch();
        setupZoomSeekBar();

        // Both extras are read again in capturePhoto to build the output path; when either is
        // missing the user is told and finish is requested.
        String fileName = getIntent().getStringExtra("temp_file");
        String sourcePath = getIntent().getStringExtra("source_path");
        if (fileName == null || sourcePath == null) {
            Toast.makeText(this, "Please provide file path", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Deferred 200 ms through a Handler bound to the main thread's looper. fotoapparat.stop()
        // in onStop is its counterpart.
        handler.postDelayed(startCamera, 200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes a start still waiting in the queue, so an activity stopped within 200 ms does
        // not start the camera after stopping it.
        handler.removeCallbacks(startCamera);
        fotoapparat.stop();
    }

    private void setupTorchSwitch() {
        ToggleButton torchSwitch = (ToggleButton) findViewById(R.id.torchSwitch);
        torchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the flash selector is sent: checked selects the torch, unchecked selects
                // off.
                fotoapparat.updateConfiguration(UpdateConfiguration
                        .builder()
                        .flash((b ? FlashSelectorsKt.torch(): FlashSelectorsKt.off()))
                        .build());
            }
        });
    }

    private void setupZoomSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.zoomSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a fraction of the bar's maximum, e.g. progress 30 on a bar with
                // max 100 gives zoom 0.3, and max itself gives 1.
                float zoomLevel = (float) progress / (float) seekBar.getMax();
                fotoapparat.setZoom(zoomLevel);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    private void setupSwitchCameraButton() {
        View switchCameraButton = findViewById(R.id.switchCamera);
        // The switch button is shown, and its listener attached, only when a front camera is
        // available. Otherwise it is GONE and clicks never reach the toggle.
        boolean isCameraAvailable = fotoapparat.isAvailable(LensPositionSelectorsKt.front());

        switchCameraButton.setVisibility(
                isCameraAvailable ? View.VISIBLE : View.GONE
        );

        if (isCameraAvailable) {
            setupSwitchCameraListener(switchCameraButton);
        }
    }

    private void setupSwitchCameraListener(View switchCameraButton) {
        switchCameraButton.setOnClickListener((v) -> {
            // Flips before choosing, so the first click (true to false) selects the front lens and
            // the next returns to the back one; cameraConfiguration is applied to whichever lens
            // is chosen.
            isBackCamera = !isBackCamera;
            fotoapparat.switchTo((isBackCamera ?
                            LensPositionSelectorsKt.back() :
                            LensPositionSelectorsKt.front()),
                    cameraConfiguration
            );
        });
    }

    private void setupCaptureButton() {
        captureButton.setOnClickListener((v) -> {
            capturePhoto();
        });
    }

    private void capturePhoto() {
        // Saving to file and converting to a bitmap below both work from this same PhotoResult.
        PhotoResult captor = fotoapparat.takePicture();

        String fileName = getIntent().getStringExtra("temp_file");
        String sourcePath = getIntent().getStringExtra("source_path");
        // The path is folder and name joined by a slash, e.g. source_path /sdcard/x and temp_file
        // a.jpg give /sdcard/x/a.jpg.
        captor.saveToFile(new File(sourcePath + "/" +fileName));

        // Scales the photo to a quarter of its resolution for the on-screen result image; the file
        // is written by the separate saveToFile call above.
        captor.toBitmap(ResolutionTransformersKt.scaled(0.25f))
                .whenDone(new WhenDoneListener<BitmapPhoto>() {
                    @Override public void whenDone(BitmapPhoto bitmap) {
                        // A null bitmap means the capture failed; the error is logged and the
                        // activity stays open with no result set.
                        if (bitmap == null) {
                            Log.e("ActCameraFoto", "Couldn't capture photo.");
                            return;
                        }
                        ImageView imageView = (ImageView) findViewById(R.id.result);
                        imageView.setImageBitmap(bitmap.bitmap);
                        // Rotates the view by the negative of the photo's reported rotation so the
                        // thumbnail shows upright.
                        imageView.setRotation(-bitmap.rotationDegrees);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        // The 500 ms delay keeps the captured image on screen briefly before the
                        // activity finishes with result code 111.
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                setResult(111);
                                finish();
                            }
                        }, 500);
                    }
                });
    }

    private Fotoapparat createFotoapparat() {
        // Starts on the back lens to match isBackCamera's initial value. Logs go to both logcat
        // and a file, and any camera error is shown as a long toast with the exception text.
        return Fotoapparat.with(this)
                .into(cameraView)
                .focusView(focusView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.back())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(new CameraErrorListener() {
                    @Override public void onError(CameraException error) {
                        Toast.makeText(ActCameraFoto.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .build();
    }

    /**
     * Accepts every frame and does nothing with it. It is passed to the configuration through
     * frameProcessor().
     */
    private class EmptyCallback implements FrameProcessor {
        @Override public void process(Frame frame) {

        }
    }
}
