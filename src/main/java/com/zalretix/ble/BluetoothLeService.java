/*
 * Callers bind, call initialize, then connect, and follow progress through broadcasts, while
 * gattCallback drives the rest on a Bluetooth stack thread. A connected state starts service
 * discovery. Discovery queues one CCCD write for each subscribable characteristic that has that
 * descriptor. Each onDescriptorWrite releases the next write until the queue is empty and
 * servicesReady is set. connectionState and servicesReady are volatile and the queue is guarded by
 * its own lock because both threads touch them. formatReading is a separate static helper that
 * turns a broadcast reading into the text a form field shows.
 */
package com.zalretix.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import app.form.TextFieldWidget;
import app.form.Widget;

/**
 * Bound service that keeps the GATT link to a Bluetooth LE gauge (caliper or thermometer). After
 * connecting it discovers the gauge's services and subscribes to every characteristic that
 * notifies or indicates; each value the gauge sends is broadcast as text.
 *
 * Broadcasts (sent to this app only): {@link #ACTION_GATT_START_PROGRESS} when a connection is
 * being opened, {@link #ACTION_GATT_CONNECTED}, {@link #ACTION_GATT_DISCONNECTED},
 * {@link #ACTION_GATT_SERVICES_DISCOVERED}, and {@link #ACTION_DATA_AVAILABLE} with the reading
 * in {@link #EXTRA_DATA}.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";

    public static final String ACTION_GATT_CONNECTED = "com.zalretix.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zalretix.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zalretix.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.zalretix.ble.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_START_PROGRESS = "com.zalretix.ble.ACTION_GATT_START_PROGRESS";
    public static final String EXTRA_DATA = "com.zalretix.ble.EXTRA_DATA";

    /** Client Characteristic Configuration descriptor, which switches notifications on. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Internal connection states; only STATE_CONNECTED is read back, by isConnected.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final IBinder binder = new LocalBinder();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The one GATT client: connect reuses it for the same address and replaces it for a new one,
     * and close nulls it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Address given to the last connect that opened a client; connect and the fallback in
     * isDeviceConnected compare against it.
     */
    private String deviceAddress;
    private volatile int connectionState = STATE_DISCONNECTED;
    /** Descriptor writes wait here: GATT allows one outstanding operation at a time. */
    private final Deque<BluetoothGattDescriptor> pendingSubscriptions = new ArrayDeque<>();

    /** True once the services are discovered and every subscription was written. */
    public volatile boolean servicesReady;

    /**
     * After binding, clients in the same process get the service instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT client is released when the service is unbound, so a later bind needs connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    /** Finds the Bluetooth adapter; false when the device has none. */
    public boolean initialize() {
        // The manager is looked up once and kept, while the adapter is fetched again on every
        // call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Opens (or reopens) the GATT link to the gauge at address; the outcome comes as broadcasts.
     * False when the address is unknown or Bluetooth is not available.
     */
    public boolean connect(final String address) {
        // initialize must have succeeded first, or every connect returns false.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        try {
            // Same gauge with a client still held: reconnects through the existing client instead
            // of creating another.
            if (address.equals(deviceAddress) && bluetoothGatt != null) {
                if (bluetoothGatt.connect()) {
                    connectionState = STATE_CONNECTING;
                    broadcastUpdate(ACTION_GATT_START_PROGRESS);
                    return true;
                }
                // Returned when the stack refuses the reconnect; the state is not changed and
                // nothing is broadcast.
                return false;
            }
            // A client for another gauge is closed before a new one is made, so at most one client
            // is held.
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that and a
            // missing permission end in the catch below.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            servicesReady = false;
            // autoConnect false asks for a direct connection attempt; the outcome arrives in
            // gattCallback.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            deviceAddress = address;
            connectionState = STATE_CONNECTING;
            broadcastUpdate(ACTION_GATT_START_PROGRESS);
            // connectGatt can return null, which is reported as false.
            return bluetoothGatt != null;
        } catch (IllegalArgumentException | SecurityException e) {
            Log.w(TAG, "Cannot connect to " + address, e);
            return false;
        }
    }

    /** Drops the link; ACTION_GATT_DISCONNECTED follows. */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            return;
        }
        try {
            // The client is kept, so a later connect to the same address can reuse it; close
            // releases it.
            bluetoothGatt.disconnect();
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot disconnect", e);
        }
    }

    /** Releases the GATT client. */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        try {
            bluetoothGatt.close();
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot close", e);
        }
        bluetoothGatt = null;
        // The state is reset here directly rather than by a callback.
        connectionState = STATE_DISCONNECTED;
        servicesReady = false;
    }

    /** True while a gauge is connected. */
    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    /** True when the gauge at address is the one connected. */
    public boolean isDeviceConnected(String address) {
        // Without initialize there is nothing to ask, so the answer is false.
        if (address == null || bluetoothManager == null || bluetoothAdapter == null) {
            return false;
        }
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // Asks the system for the device's GATT state rather than relying on this service's
            // own fields.
            return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
        } catch (IllegalArgumentException | SecurityException e) {
            // When the system cannot be asked, falls back to this service's record of the last
            // address and its state.
            return address.equals(deviceAddress) && isConnected();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // status is not checked; only the new state decides, and intermediate states such as
            // connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_CONNECTED);
                try {
                    // The discovery result arrives in onServicesDiscovered.
                    gatt.discoverServices();
                } catch (SecurityException e) {
                    Log.w(TAG, "Cannot discover services", e);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionState = STATE_DISCONNECTED;
                servicesReady = false;
                // Queued writes belong to the lost link, so they are dropped and a new link starts
                // from an empty queue.
                synchronized (pendingSubscriptions) {
                    pendingSubscriptions.clear();
                }
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered received: " + status);
                // On failure no subscriptions are made, servicesReady stays false and no discovery
                // broadcast is sent.
                return;
            }
            subscribeAll(gatt);
            // Sent after the first descriptor write has been started, so servicesReady may still
            // be false when receivers see it.
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write's status is not checked; a failed write still moves the chain on to the
            // next descriptor.
            writeNextSubscription(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Every notification or indication from the gauge arrives here as a new reading.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void subscribeAll(BluetoothGatt gatt) {
        synchronized (pendingSubscriptions) {
            // Starts from an empty queue so a repeated discovery does not queue descriptors twice.
            pendingSubscriptions.clear();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    boolean notify = (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                    boolean indicate = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                    if (!notify && !indicate) {
                        continue;
                    }
                    try {
                        // Enables local delivery of changes; the gauge itself only starts sending
                        // once its CCCD is written.
                        gatt.setCharacteristicNotification(characteristic, true);
                    } catch (SecurityException e) {
                        Log.w(TAG, "Cannot subscribe", e);
                        continue;
                    }
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
                    // A characteristic without a CCCD stays enabled locally but queues no write.
                    if (descriptor != null) {
                        // A characteristic that supports both notify and indicate gets
                        // notifications.
                        descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        pendingSubscriptions.add(descriptor);
                    }
                }
            }
        }
        // Runs outside the lock; this first write starts the chain that onDescriptorWrite
        // continues.
        writeNextSubscription(gatt);
    }

    private void writeNextSubscription(BluetoothGatt gatt) {
        BluetoothGattDescriptor next;
        synchronized (pendingSubscriptions) {
            // poll returns null on an empty queue, which ends the chain.
            next = pendingSubscriptions.poll();
        }
        if (next == null) {
            // Also reached at once when nothing was queued, e.g. for a gauge with no notifying
            // characteristics.
            servicesReady = true;
            return;
        }
        try {
            // A refused write brings no onDescriptorWrite, so the next one is tried straight away.
            // Example: with three queued and the second refused, the third is written right after
            // it. Its callback then finds the queue empty and sets servicesReady. Recursion is at
            // most as deep as the queue.
            if (!gatt.writeDescriptor(next)) {
                writeNextSubscription(gatt);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Cannot write descriptor", e);
            writeNextSubscription(gatt);
        }
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();
        // Null or empty values are not broadcast at all.
        if (data == null || data.length == 0) {
            return;
        }
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        // The bytes are taken as ASCII text and trimmed of surrounding whitespace before being
        // sent as the reading.
        intent.putExtra(EXTRA_DATA, new String(data, StandardCharsets.US_ASCII).trim());
        sendBroadcast(intent);
    }

    /** The broadcasts this service sends, for registering a receiver. */
    public static IntentFilter createUpdateIntentFilter() {
        // A receiver registered with this filter gets all five broadcasts.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_GATT_START_PROGRESS);
        return intentFilter;
    }

    /**
     * A gauge reading as the field shows it: the number in the text (the gauge may add a unit or
     * a sign prefix), rounded to the field's maximum decimals when it has one. Text without a
     * number comes back trimmed.
     */
    public static String formatReading(String reading, Widget widget) {
        if (reading == null) {
            return "";
        }
        String text = reading.trim();
        // Finds the first number: an optional sign, digits, and an optional decimal part after a
        // dot or comma. Example: " -12,345 mm" finds "-12,345". ".5" matches only "5", because
        // digits are required before the separator.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?").matcher(text);
        if (!m.find()) {
            return text;
        }
        // The comma becomes a dot for BigDecimal, and a leading plus sign is dropped, so "+0,5 C"
        // yields "0.5".
        String number = m.group().replace(',', '.');
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (widget instanceof TextFieldWidget) {
            String maxDecimal = ((TextFieldWidget) widget).getMaxDecimal();
            // Only a plain non-negative integer is used as the scale; null, blank or other text
            // leaves the number unrounded.
            if (maxDecimal != null && maxDecimal.trim().matches("\\d+")) {
                // HALF_UP rounds ties away from zero, and setScale can pad: "-12.345" with 2 gives
                // "-12.35", and "3" with 2 gives "3.00".
                return new BigDecimal(number).setScale(Integer.parseInt(maxDecimal.trim()), RoundingMode.HALF_UP).toPlainString();
            }
        }
        // Not a text field, or no usable maximum: the number as found, e.g. "0.5".
        return number;
    }
}
