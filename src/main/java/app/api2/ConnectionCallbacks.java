/*
 * Callback pair for a connection: onConnected receives a hint bundle, onConnectionSuspended an int
 * cause.
 */
package app.api2;

import android.os.Bundle;

public interface ConnectionCallbacks {
    void onConnectionSuspended(int cause);

    void onConnected(Bundle connectionHint);
}
