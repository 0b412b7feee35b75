/*
 * Shows paired devices at once, then adds devices found by a classic discovery run. listDevices is
 * reached from onCreate when permissions are already held, or from the permission result. It
 * registers discoveryReceiver before starting discovery, so found devices reach the list and the
 * end of the run resets the title. receiverRegistered lets onDestroy unregister only what was
 * registered, and both onDestroy and a tap cancel discovery. Rows map to devices by position in
 * two parallel lists.
 */
package com.zalretix.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import app.permissions.PermissionUtils;

/**
 * Lists the paired Bluetooth devices, then those found by discovery, for picking the torque
 * wrench. Tapping one returns RESULT_OK with {@link #DEVICE_ADDRESS_EXTRA}, and hands back the
 * caller's "com.axonator.extras.POSITION" and "com.axonator.extras.SIZE" (the wrench size).
 */
public class DeviceListActivity extends AppCompatActivity {

    public static final String DEVICE_ADDRESS_EXTRA = "device_address";
    private static final String EXTRA_POSITION = "com.axonator.extras.POSITION";
    private static final String EXTRA_SIZE = "com.axonator.extras.SIZE";
    private static final int REQUEST_PERMISSIONS = 1;

    private BluetoothAdapter adapter;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    /**
     * unregisterReceiver throws for a receiver that was never registered, so onDestroy checks this
     * flag first.
     */
    private boolean receiverRegistered;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The extra can be missing, and addDevice ignores the resulting null.
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Restores the title used before scanning; the listed rows remain.
                setTitle("Select device");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select device");
        ListView list = new ListView(this);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(listAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> returnDevice(devices.get(position)));
        setContentView(list);
        // Stays the result until a device is tapped.
        setResult(Activity.RESULT_CANCELED);

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!PermissionUtils.hasPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PermissionUtils.BLUETOOTH_PERMISSIONS, REQUEST_PERMISSIONS);
            // Listing waits for onRequestPermissionsResult.
            return;
        }
        listDevices();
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
        listDevices();
    }

    private void listDevices() {
        try {
            // Paired devices go first so they head the list; discovery may report them again, and
            // addDevice skips those repeats.
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                addDevice(device);
            }
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Registered before discovery starts so no found device is missed.
            registerReceiver(discoveryReceiver, filter);
            receiverRegistered = true;
            // A discovery already running is stopped, and a new one is started so this receiver
            // sees a full run.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            // Stays until ACTION_DISCOVERY_FINISHED arrives.
            setTitle("Scanning for devices...");
            adapter.startDiscovery();
        } catch (SecurityException e) {
            Toast.makeText(this, "Bluetooth permission is needed to find devices", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // adapter is null only when onCreate found no Bluetooth; a disabled adapter is still
            // asked to cancel.
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            // Without the permission no discovery was started.
        }
        if (receiverRegistered) {
            unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
    }

    private void addDevice(BluetoothDevice device) {
        // Device equality is by address, so a device that is both paired and found appears once.
        if (device == null || devices.contains(device)) {
            return;
        }
        devices.add(device);
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = null;
        }
        // Missing names and a missing permission both show the fallback label.
        labels.add((name != null ? name : "Unknown device") + "\n" + device.getAddress());
        listAdapter.notifyDataSetChanged();
    }

    private void returnDevice(BluetoothDevice device) {
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            // Without the permission no discovery was started.
        }
        Intent result = new Intent();
        result.putExtra(DEVICE_ADDRESS_EXTRA, device.getAddress());
        result.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, -1));
        // Passed back as given; null when the caller set none.
        result.putExtra(EXTRA_SIZE, getIntent().getStringExtra(EXTRA_SIZE));
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
