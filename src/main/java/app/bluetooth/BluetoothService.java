/*
 * Keeps at most one serial link at a time and reports what happens to it to the caller's Handler.
 * connect starts a ConnectThread that blocks on the socket connect; on success it hands the socket
 * to connected(), which starts a ConnectedThread that reads CR LF lines and owns a writer
 * HandlerThread for outgoing commands. start and stop cancel both threads, and a failure in either
 * thread goes through connectionFailed, which returns the state to LISTEN. The state and both
 * thread references are shared with the worker threads and guarded by the instance lock, and a
 * worker acts on its result only while it is still the current thread. Static helpers turn unit
 * and algorithm names into wrench codes and back, and label parameter codes.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Serial (RFCOMM / SPP) link to a Bluetooth torque wrench. The wrench speaks a line protocol:
 * commands are short ASCII strings ("$WP", "!B0,1", "?T0"...) ended by CR LF, and it answers
 * with lines ended by CR LF.
 *
 * State and data go to the caller's Handler: {@link #MESSAGE_STATE_CHANGE} (arg1 = new state),
 * {@link #MESSAGE_READ} (obj = one received line as a String, with its CR LF),
 * {@link #MESSAGE_WRITE} (obj = the bytes written), {@link #MESSAGE_DEVICE_NAME} (data
 * "device_name") once connected, and {@link #MESSAGE_TOAST} (data "toast") for connection
 * failures.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";

    /** Serial Port Profile service UUID. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These values travel as arg1 of MESSAGE_STATE_CHANGE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * These are the Message.what values the handler receives.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Appended to every command by toBytes, and used by the reader to split replies into lines.
     */
    private static final String LINE_END = "\r\n";

    private final BluetoothAdapter adapter;
    private final Handler handler;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read and written only under the instance lock, together with connectThread and
     * connectedThread.
     */
    private int state;

    public BluetoothService(Context context, Handler handler) {
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
        this.state = STATE_NONE;
    }

    /**
     * Every call posts a message, even when the state does not change.
     */
    private synchronized void setState(int newState) {
        state = newState;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /** Drops any link or attempt and waits for {@link #connect}. */
    public synchronized void start() {
        // Any attempt or link is closed first, then LISTEN is reported.
        cancelThreads();
        setState(STATE_LISTEN);
    }

    /** Opens the serial link to the device on a worker thread; the result comes to the Handler. */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Closing the old socket makes its blocking connect() fail; because connectThread no
        // longer points at that thread, it exits without reporting a failure.
        if (state == STATE_CONNECTING && connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        // An open link is dropped before the new attempt, so only one device is served at a time.
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        // CONNECTING is reported after the thread starts; the thread's result needs the lock,
        // which it can only take after this method returns.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Cleared first so that cancelThreads cannot close the socket that ConnectedThread now
        // owns.
        connectThread = null;
        if (connectedThread != null) {
            connectedThread.cancel();
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();

        // The device name is queued before the CONNECTED state message, so the handler receives
        // the name first.
        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, deviceName(device));
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    /** Closes the link and stops all threads. */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * Called only from start and stop, which already hold the lock.
     */
    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Sends one command when connected; the write runs on the link's writer so the caller's
     * thread is not blocked. Returns false, sending nothing, when not connected.
     */
    public boolean sendCommand(Context context, String command) {
        // The thread is picked under the lock, but the bytes are posted to it outside the lock.
        ConnectedThread link;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            link = connectedThread;
        }
        if (link == null) {
            return false;
        }
        // True means queued, not written: a write that fails later on the writer thread is only
        // logged.
        link.post(toBytes(command));
        return true;
    }

    /** Like {@link #sendCommand}, but tells the user when the wrench is not connected. */
    public boolean sendCommandOrToast(Context context, String command) {
        // A null context skips the toast but still returns the result.
        boolean sent = sendCommand(context, command);
        if (!sent && context != null) {
            Toast.makeText(context, "Torque wrench is not connected", Toast.LENGTH_SHORT).show();
        }
        return sent;
    }

    /**
     * Writes one command at once on the calling thread, before anything queued; used on the way
     * out (disarming the wrench just before {@link #stop}). Returns false when not connected.
     */
    public boolean writeCommand(Context context, String command) {
        ConnectedThread link;
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            link = connectedThread;
        }
        // Unlike post, this writes on the calling thread; write is synchronized on the
        // ConnectedThread, so it cannot interleave with a queued write.
        return link != null && link.write(toBytes(command));
    }

    /**
     * For example, "?T0" becomes the bytes '?', 'T', '0', CR, LF, and any non-ASCII character is
     * replaced by '?'.
     */
    private static byte[] toBytes(String command) {
        return (command + LINE_END).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Runs on a worker thread: it sends the toast, forgets both threads without closing them, and
     * reports LISTEN.
     */
    private void connectionFailed(String text) {
        Message msg = handler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, text);
        msg.setData(bundle);
        handler.sendMessage(msg);
        synchronized (this) {
            connectThread = null;
            connectedThread = null;
        }
        setState(STATE_LISTEN);
    }

    /**
     * getName can throw SecurityException when the Bluetooth connect permission is missing; the
     * address is used then, and also when there is no name.
     */
    private static String deviceName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name != null ? name : device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    // ----- wrench codes -----

    /**
     * The wrench's code for a torque unit: 0 N.m, 1 ft.lb, 2 in.lb, 3 kgf.m, 4 kgf.cm, 5 dN.m,
     * 6 ozf.in. A number is taken as the code itself; an unknown unit gives N.m.
     */
    public static String toUnitCode(String unit) {
        if (unit == null) {
            return "0";
        }
        // After lowercasing, everything but letters and digits is dropped, so " Ft-Lb " and
        // "ft.lb" both become "ftlb" and give "1".
        String u = unit.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // A value made only of digits is normalized by parsing, so "03" gives "3".
        if (u.matches("\\d+")) {
            return String.valueOf(Integer.parseInt(u));
        }
        switch (u) {
            case "nm":
                return "0";
            case "ftlb":
            case "ftlbs":
            case "lbft":
            case "lbfft":
            case "ftlbf":
                return "1";
            case "inlb":
            case "inlbs":
            case "lbin":
            case "lbfin":
            case "inlbf":
                return "2";
            case "kgfm":
            case "kgm":
                return "3";
            case "kgfcm":
            case "kgcm":
                return "4";
            case "dnm":
                return "5";
            case "ozfin":
            case "ozin":
                return "6";
            default:
                return "0";
        }
    }

    /**
     * The wrench's code for a measuring algorithm: 0 track, 1 peak, 2 click, 3 first peak,
     * 4 angle, 5 yield. A number is taken as the code itself; an unknown name gives peak.
     */
    public static String toAlgorithmCode(String algorithm) {
        if (algorithm == null) {
            return "1";
        }
        // For example, "First Peak" becomes "firstpeak" and gives "3", and "torque-angle" becomes
        // "torqueangle" and gives "4".
        String a = algorithm.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        if (a.matches("\\d+")) {
            return String.valueOf(Integer.parseInt(a));
        }
        switch (a) {
            case "track":
                return "0";
            case "peak":
                return "1";
            case "click":
                return "2";
            case "firstpeak":
                return "3";
            case "angle":
            case "torqueangle":
                return "4";
            case "yield":
            case "yieldpoint":
                return "5";
            default:
                return "1";
        }
    }

    /** A readable label for a wrench parameter code as it appears in a "?.." reply. */
    public static String getFieldLabel(String field) {
        if (field == null) {
            return "";
        }
        // "?" and "$" are removed, so "?F1" gives "High torque limit" and "$XY" gives "Parameter
        // XY".
        String code = field.replace("?", "").replace("$", "").trim();
        switch (code) {
            case "WO":
                return "Wrench offset";
            case "WV":
                return "Battery";
            case "B0":
                return "Unit";
            case "B1":
                return "Algorithm";
            case "B4":
                return "Direction";
            case "B5":
                return "Target angle";
            case "B9":
                return "Angle spec";
            case "F0":
                return "Low torque limit";
            case "F1":
                return "High torque limit";
            case "W2":
                return "Alignment";
            default:
                return "Parameter " + code;
        }
    }

    /** A wrench parameter value as shown to the user: codes are turned back into names. */
    public static String describeValue(String field, String value) {
        if (value == null) {
            return "";
        }
        String code = field == null ? "" : field.replace("?", "").replace("$", "").trim();
        String v = value.trim();
        // Only unit, algorithm and direction values are translated; a direction of "1" is CCW and
        // any other value is CW.
        switch (code) {
            case "B0":
                return unitName(v);
            case "B1":
                return algorithmName(v);
            case "B4":
                return "1".equals(v) ? "CCW" : "CW";
            default:
                return v;
        }
    }

    /**
     * The code is the index, so "1" gives "ft.lb"; a code that is not a number or is out of range
     * is shown as it is.
     */
    private static String unitName(String code) {
        String[] names = {"N.m", "ft.lb", "in.lb", "kgf.m", "kgf.cm", "dN.m", "ozf.in"};
        try {
            int i = Integer.parseInt(code);
            return i >= 0 && i < names.length ? names[i] : code;
        } catch (NumberFormatException e) {
            return code;
        }
    }

    private static String algorithmName(String code) {
        String[] names = {"Track", "Peak", "Click", "First peak", "Angle", "Yield"};
        try {
            int i = Integer.parseInt(code);
            return i >= 0 && i < names.length ? names[i] : code;
        } catch (NumberFormatException e) {
            return code;
        }
    }

    // ----- threads -----

    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        /**
         * If the socket cannot be created, socket stays null and run reports a failure instead of
         * connecting.
         */
        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                tmp = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Socket create failed", e);
            }
            socket = tmp;
        }

        @Override
        public void run() {
            setName("BluetoothConnect");
            if (socket == null) {
                connectionFailed("Unable to connect device");
                return;
            }
            try {
                // A discovery scan still running would slow the connect, so it is cancelled first.
                if (adapter != null) {
                    adapter.cancelDiscovery();
                }
                socket.connect();
            } catch (IOException | SecurityException e) {
                try {
                    socket.close();
                } catch (IOException closeError) {
                    Log.e(TAG, "Socket close failed", closeError);
                }
                // A failure is reported only while this is still the current attempt; an attempt
                // that was cancelled or replaced exits silently.
                synchronized (BluetoothService.this) {
                    if (connectThread == this) {
                        connectionFailed("Unable to connect device");
                    }
                }
                return;
            }
            // Connected, but replaced in the meantime: the new socket is closed and nothing is
            // reported.
            synchronized (BluetoothService.this) {
                if (connectThread != this) {
                    cancel();
                    return;
                }
            }
            // Called outside the lock, because connected() takes the lock itself.
            connected(socket, device);
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Socket close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        /**
         * Writes run on their own looper thread, so sendCommand returns at once and queued
         * commands keep their order.
         */
        private final Handler writer;
        private volatile boolean closed;

        ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Socket streams unavailable", e);
            }
            in = tmpIn;
            out = tmpOut;
            // One writer thread per link; its looper is quit in cancel and when the read loop
            // ends.
            android.os.HandlerThread writerThread = new android.os.HandlerThread("BluetoothWriter");
            writerThread.start();
            writer = new Handler(writerThread.getLooper());
        }

        @Override
        public void run() {
            setName("BluetoothRead");
            byte[] buffer = new byte[1024];
            StringBuilder line = new StringBuilder();
            // Loops until cancel sets closed or the stream fails.
            while (!closed) {
                try {
                    // If the streams were unavailable, in is null; the read then throws a
                    // NullPointerException, which is caught as a RuntimeException and reported as
                    // a lost connection.
                    int count = in.read(buffer);
                    if (count < 0) {
                        throw new IOException("Stream closed");
                    }
                    // Chunks are appended as ASCII and complete lines are cut off: with
                    // "12.5\r\nOK" buffered, "12.5\r\n" is sent and "OK" waits for the rest of its
                    // line.
                    line.append(new String(buffer, 0, count, StandardCharsets.US_ASCII));
                    int end;
                    while ((end = line.indexOf(LINE_END)) >= 0) {
                        String received = line.substring(0, end + LINE_END.length());
                        line.delete(0, end + LINE_END.length());
                        // arg1 carries the line's length, CR LF included.
                        handler.obtainMessage(MESSAGE_READ, received.length(), -1, received).sendToTarget();
                    }
                } catch (IOException | RuntimeException e) {
                    // A read that ends after cancel has closed set, so a deliberate close is not
                    // reported as a loss.
                    if (!closed) {
                        cancel();
                        connectionFailed("Device connection was lost");
                    }
                    break;
                }
            }
            // quitSafely lets writes already posted run, and once closed is set they return false.
            writer.getLooper().quitSafely();
        }

        void post(final byte[] bytes) {
            writer.post(() -> write(bytes));
        }

        /**
         * Synchronized so that writeCommand and queued writes never mix their bytes.
         */
        synchronized boolean write(byte[] bytes) {
            if (out == null || closed) {
                return false;
            }
            try {
                out.write(bytes);
                out.flush();
                handler.obtainMessage(MESSAGE_WRITE, -1, -1, bytes).sendToTarget();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Write failed", e);
                return false;
            }
        }

        void cancel() {
            // closed is set before the socket is closed, so the reader, woken by the close, sees
            // it and exits quietly.
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Socket close failed", e);
            }
            writer.getLooper().quitSafely();
        }
    }
}
