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

import kd.f_2;
import kd.g_2;

import ld.c_2;

import rd.e_2;
import rd.i_2;
import rd.j_2;
import rd.k_2;

/**
 * Capture image using Fotoapparat library
 */

public class ActCameraFoto extends AppCompatActivity {
    private FocusView focusView;
    private CameraView cameraView;
    private mc.a_2 fotoapparat;
    private View captureButton;
    boolean isBackCamera = true;

    // configuration applied when switching between cameras
    private rc.a_2 cameraConfiguration = rc.a_2
            .i()
            .e(rd.b_2.c(i_2.a()))
            .c(j_2.d(e_2.b(),
                    e_2.a(),
                    e_2.c())
            )
            .b(j_2.d(rd.d_2.b(), rd.d_2.a(),
                    rd.d_2.d(), rd.d_2.c())
            )
            .f(rd.h_2.b())
            .g(k_2.a())
            .d(new EmptyCallback())
            .a();

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_act_camera_foto);

        cameraView = (CameraView) findViewById(R.id.cameraView);
        focusView = (FocusView) findViewById(R.id.focusView);
        captureButton = findViewById(R.id.capture);

        fotoapparat = createFotoapparat();
        setupCaptureButton();
        setupSwitchCameraButton();
        setupTorchSwitch();
        setupZoomSeekBar();

        // The extras are checked only after all views and listeners are set up, so they exist even
        // when the activity finishes here. capturePhoto reads the same two extras again.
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
        // Deferred 200 ms through a Handler bound to the main thread's looper. fotoapparat.i() in
        // onStop is its counterpart.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                fotoapparat.h();
            }
        }, 200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fotoapparat.i();
    }

    private void setupTorchSwitch() {
        ToggleButton torchSwitch = (ToggleButton) findViewById(R.id.torchSwitch);
        torchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                fotoapparat.l(rc.c_2
                        .i()
                        .b((b ? rd.d_2.d(): rd.d_2.c()))
                        .a());
            }
        });
    }

    private void setupZoomSeekBar() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.zoomSeekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar position to a fraction of its range, e.g. progress 25 with max 100
                // gives 0.25.
                float zoomLevel = (float) progress / (float) seekBar.getMax();
                fotoapparat.g(zoomLevel);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    private void setupSwitchCameraButton() {
        View switchCameraButton = findViewById(R.id.switchCamera);
        // The switch button is shown, and its listener attached, only when fotoapparat.f reports
        // rd.g_2.c() available. Otherwise it is GONE and clicks never reach the toggle.
        boolean isCameraAvailable = fotoapparat.f(rd.g_2.c());

        switchCameraButton.setVisibility(
                isCameraAvailable ? View.VISIBLE : View.GONE
        );

        if (isCameraAvailable) {
            setupSwitchCameraListener(switchCameraButton);
        }
    }

    private void setupSwitchCameraListener(View switchCameraButton) {
        switchCameraButton.setOnClickListener((v) -> {
            // The flag is flipped before choosing the selector, so it always describes the camera
            // just requested. The same cameraConfiguration is applied on every switch.
            isBackCamera = !isBackCamera;
            fotoapparat.j((isBackCamera ?
                            rd.g_2.a() :
                            rd.g_2.c()),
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
        f_2 captor = fotoapparat.k();

        String fileName = getIntent().getStringExtra("temp_file");
        String sourcePath = getIntent().getStringExtra("source_path");
        // The target file is sourcePath + "/" + fileName, e.g. "dir" and "a.jpg" give "dir/a.jpg".
        captor.a(new File(sourcePath + "/" +fileName));

        captor.b(c_2.a(0.25f))
                .g(new g_2<kd.a_2>() {
                    @Override public void a(kd.a_2 bitmap) {
                        // A null result only logs. The activity stays open and no result is set.
                        if (bitmap == null) {
                            Log.e("ActCameraFoto", "Couldn't capture photo.");
                            return;
                        }
                        ImageView imageView = (ImageView) findViewById(R.id.result);
                        imageView.setImageBitmap(bitmap.a);
                        imageView.setRotation(-bitmap.b);
                        // Portrait is locked before the pause so the shown image is not redrawn by
                        // a rotation before finishing.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that sleep cleared, so later code on
                            // this thread can still see it.
                            Thread.currentThread().interrupt();
                        }
                        // The caller must check for the custom code 111, not RESULT_OK.
                        setResult(111);
                        finish();
                    }
                });
    }

    private mc.a_2 createFotoapparat() {
        return mc.a_2.m(this)
                .e(cameraView)
                .d(focusView)
                .h(dd.g_2.CenterCrop)
                .f(rd.g_2.a())
                .g(cd.g_2.d(
                        cd.g_2.c(),
                        cd.g_2.a(this)
                ))
                .c(new tc.a_2() {
                    @Override public void a(vc.a_2 error) {
                        Toast.makeText(ActCameraFoto.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                })
                .a();
    }

    /**
     * Accepts every frame and does nothing with it. It is passed to the configuration through
     * .d().
     */
    private class EmptyCallback implements jd.b_2 {
        @Override public void a(jd.a_2 frame) {

        }
    }
}
