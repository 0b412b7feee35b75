package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Answers the pairing request of a gauge or wrench the form connects to. A request from that device
 * that only asks for consent or for confirming a passkey is confirmed here and kept from other
 * receivers, so the user is not asked again; a request that needs a PIN, or one from any other
 * device, is left to the system dialog.
 */
public class PairingRequestReceiver extends BroadcastReceiver {

    private static final String TAG = "PairingRequestReceiver";
    /** BluetoothDevice.PAIRING_VARIANT_CONSENT, hidden in the SDK. */
    private static final int PAIRING_VARIANT_CONSENT = 3;

    /** Tells whether a device address is that of the gauge or wrench the form connects to. */
    public interface ExpectedDevice {
        boolean isExpected(String address);
    }

    private final ExpectedDevice expectedDevice;

    public PairingRequestReceiver(ExpectedDevice expectedDevice) {
        this.expectedDevice = expectedDevice;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        if (device == null || !expectedDevice.isExpected(device.getAddress())) {
            return;
        }
        if (variant == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION || variant == PAIRING_VARIANT_CONSENT) {
            try {
                device.setPairingConfirmation(true);
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            } catch (SecurityException e) {
                // Without the privileged permission the system dialog asks the user instead.
                Log.w(TAG, "cannot confirm pairing with " + device.getAddress(), e);
            }
        }
    }
}
