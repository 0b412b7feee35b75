package com.zalretix.Acts;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.zalretix.digitalclipboard.R;

import app.scanner.DefaultScannerConfig;
import app.scanner.ScannerConfig;

/**
 * The capture screen that ScannerActivity starts through IntentIntegrator. It shapes the scanner
 * from the ScannerConfig under "scanner_config" in the "bundle_config" extra: the framing size in
 * dp, scan mode 1 (decode as soon as the camera runs) or 2 (decode when the user taps the scan
 * button), and flash mode 2 to start with the torch on. The scanned text goes back to
 * ScannerActivity the way zxing's own capture activity returns it.
 */
public class CustomScannerActivity extends AppCompatActivity {

    static final int SCAN_MODE_ON_TAP = 2;
    static final int FLASH_MODE_ON = 2;

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        barcodeView = findViewById(R.id.custom_scanner_view);
        Button scanButton = findViewById(R.id.custom_scanner_tap_to_scan);

        ScannerConfig config = readConfig();
        barcodeView.getBarcodeView().setFramingRectSize(new Size(dp(config.getWidth()), dp(config.getHeight())));

        capture = new CaptureManager(this, barcodeView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        if (config.getFlashMode() == FLASH_MODE_ON) {
            barcodeView.setTorchOn();
        }
        if (config.getScanMode() == SCAN_MODE_ON_TAP) {
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setOnClickListener(v -> capture.decode());
        } else {
            scanButton.setVisibility(View.GONE);
            capture.decode();
        }
    }

    /**
     * The config from the launch intent, or the default one when the caller sent none.
     */
    private ScannerConfig readConfig() {
        Bundle bundle = getIntent().getBundleExtra("bundle_config");
        Object config = bundle == null ? null : bundle.getSerializable("scanner_config");
        return config instanceof ScannerConfig ? (ScannerConfig) config : new DefaultScannerConfig();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
