/*
 * Runs a time-limited LE scan tied to the activity's visible period. onResume starts the scan once
 * Bluetooth permissions are held, and onPause or a timer stops it. The permission result either
 * starts the scan or closes the screen. Scan results fill two parallel lists, devices and labels,
 * that the ArrayAdapter shows, so a tapped row's position indexes its device. The result defaults
 * to RESULT_CANCELED, so any exit other than a tap reports a cancel.
 */
package com.zalretix.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import app.permissions.PermissionUtils;

/**
 * Scans for Bluetooth LE gauges for ten seconds and lists them by name and address. Tapping one
 * returns RESULT_OK with DEVICE_NAME and DEVICE_ADDRESS, and hands back the caller's
 * "com.axonator.extras.POSITION" and "com.axonator.extras.IS_TEMP" (a thermometer rather than a
 * caliper is wanted).
 */
public class DeviceScanActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String EXTRA_POSITION = "com.axonator.extras.POSITION";
    private static final String EXTRA_IS_TEMP = "com.axonator.extras.IS_TEMP";
    /**
     * In milliseconds.
     */
    private static final long SCAN_PERIOD = 10000L;
    private static final int REQUEST_PERMISSIONS = 1;

    private final List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Kept in the same order as devices; each added device gets one label.
     */
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private BluetoothLeScanner scanner;
    /**
     * Posts the scan timeout on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only after startScan succeeded; it prevents a second start and a stop for a scan that is
     * not running.
     */
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addDevice(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                addDevice(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clears the flag so a later onResume can try again.
            scanning = false;
            Toast.makeText(DeviceScanActivity.this, "Scan failed (" + errorCode + ")", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the title depends on IS_TEMP here; the flag is passed back unchanged.
        setTitle(getIntent().getBooleanExtra(EXTRA_IS_TEMP, false) ? "Select thermometer" : "Select device");
        ListView list = new ListView(this);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> returnDevice(devices.get(position)));
        setContentView(list);
        // Stays the result until a device is tapped.
        setResult(Activity.RESULT_CANCELED);

        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Finishing here leaves scanner null, which onResume and the scan methods check.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner == null) {
            return;
        }
        // The permission dialog pauses this activity. When permission is granted,
        // onRequestPermissionsResult starts the scan, and the scanning flag then keeps the next
        // onResume from starting a second one.
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS, REQUEST_PERMISSIONS);
            return;
        }
        // Each return to the foreground scans for another period, and devices found earlier stay
        // listed.
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        if (!PermissionUtils.allGranted(grantResults)) {
            Toast.makeText(this, "Bluetooth permission is needed to find devices", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    private void startScan() {
        if (scanning || scanner == null) {
            return;
        }
        try {
            scanner.startScan(scanCallback);
            scanning = true;
            // stopScan runs after SCAN_PERIOD unless onPause or a tap stops the scan sooner.
            handler.postDelayed(this::stopScan, SCAN_PERIOD);
        } catch (SecurityException e) {
            Toast.makeText(this, "Bluetooth permission is needed to find devices", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopScan() {
        // Pending timeouts are cleared even when no scan runs, so an old timer cannot end a later
        // scan.
        handler.removeCallbacksAndMessages(null);
        if (!scanning || scanner == null) {
            return;
        }
        scanning = false;
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            // Bluetooth went off or the permission was withdrawn: the scan has ended anyway.
        }
    }

    private void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality is by address, so repeated results for one gauge add only one
        // row.
        if (device == null || devices.contains(device)) {
            return;
        }
        devices.add(device);
        labels.add(nameOf(device) + "\n" + device.getAddress());
        // Refreshes the list because labels was changed directly.
        listAdapter.notifyDataSetChanged();
    }

    private String nameOf(BluetoothDevice device) {
        try {
            String name = device.getName();
            // A device may report no name, and a missing permission also falls back to the same
            // label.
            return name != null ? name : "Unknown device";
        } catch (SecurityException e) {
            return "Unknown device";
        }
    }

    private void returnDevice(BluetoothDevice device) {
        // Stopped before finishing so no more results arrive for a closing screen.
        stopScan();
        Intent result = new Intent();
        result.putExtra(EXTRA_DEVICE_NAME, nameOf(device));
        result.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        // -1 when the caller gave no position.
        result.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, -1));
        result.putExtra(EXTRA_IS_TEMP, getIntent().getBooleanExtra(EXTRA_IS_TEMP, false));
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
