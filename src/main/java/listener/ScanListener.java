package listener;

/**
 * Events of the serial barcode scanner (scanner.BarcodeScanner). command is the index of the
 * device profile that asked, or -1 for the built-in scanner.
 */
public interface ScanListener {

    /** The scanner's port opened. */
    void onConnected(int command);

    /** The scanner's port closed. */
    void onDisconnected(int command);

    /** A message for the user, such as an error opening the port. */
    void onMessage(String message);

    /** Seconds left before the scan in progress times out. */
    void onCountdown(long secondsRemaining, int command);

    /** The text read by the scanner. */
    void onScanResult(String data, int command);
}
