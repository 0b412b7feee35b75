/*
 * Drives a serial-port barcode scanner through a shared instance. connect parses text settings,
 * opens and checks the port, then starts a ten-second countdown that disconnects when it runs out.
 * sendCommand writes a command and polls the port on the TaskExecutor until data arrives, handing
 * the trimmed text to the listener. The connected and reading flags and the port are shared
 * between the caller's thread and executor tasks. A command value of -1 suppresses every listener
 * callback and the timer.
 */
package scanner;

import android.os.CountDownTimer;

import app.request.TaskExecutor;

import com.fenvorio.uart.SerialPort;

import listener.ScanListener;

public class BarcodeScanner {

    private static BarcodeScanner instance = null;
    private boolean connected = false;
    private CountDownTimer timer;
    private SerialPort port;
    /**
     * True while a sendCommand task should keep polling; the task itself, closePort and connect
     * clear it.
     */
    private boolean reading = false;
    public ScanListener listener;

    /**
     * @param port SerialPort object being tested
     * @return True if the connection was successfully opened, false otherwise
     */
    private boolean verifyConnection(SerialPort port) {
        // Connected is true only when open() returns 0. Any other value counts as a failed
        // connection.
        connected = port.open() == 0;
        return connected;
    }

    /**
     * @param baudRate a baud rate as text
     * @return the baud rate as an integer or -1 if invalid baud rate
     */
    private int parseBaudRate(String baudRate) {
        // Starts at -1 so that a parse failure and a non-positive value both come out as -1:
        // "9600" gives 9600, while "0", "abc" and null give -1.
        int baud = -1;
        try {
            baud = Integer.parseInt(baudRate);
            if (baud <= 0) {
                baud = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return baud;
    }

    public static BarcodeScanner getInstance() {
        if (instance == null) {
            instance = new BarcodeScanner();
        }
        return instance;
    }

    private SerialPort openPort(int port, int baudRate, int charLength, int parity, int stopBits, int command) {
        SerialPort openedPort;
        try {
            openedPort = new SerialPort(port);
            openedPort.setBaudRate(baudRate);
            openedPort.setCharSize(charLength);
            openedPort.setParity(parity);
            openedPort.setStopBits(stopBits);
            // Flow control is always set to 1; only the other four settings come from the
            // arguments.
            openedPort.setFlowControl(1);
        } catch (Exception e) {
            notifyError("Could not connect to device.", command);
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
            notifyError("External barcode scanner is not supported by this device.", command);
            return null;
        } catch (NoClassDefFoundError error) {
            notifyError("External barcode scanner is not supported by this device.", command);
            error.printStackTrace();
            return null;
        }
        return openedPort;
    }

    public boolean connect(String portStr, String baudStr, String dataStr, String parityStr, String stopStr, int command) {
        // All strings except the baud string must be non-null, since the switch-based parsers
        // throw NullPointerException on null.
        int port = parsePort(portStr);
        int baudRate = parseBaudRate(baudStr);
        int dataBits = parseDataBits(dataStr);
        int parity = parseParity(parityStr);
        int stopBit = parseStopBits(stopStr);

        // Ensure all the values are valid, otherwise notify an error upstream.
        if (port == -1) {
            // Only the first invalid field is reported, in the order port, baud, data bits,
            // parity, stop bits, so "UART9" with baud "abc" reports only the port. On invalid
            // input the current connection is left untouched and its state is returned.
            notifyError("Invalid Port Number", command);
        } else if (baudRate == -1) {
            notifyError("Invalid Baud Rate", command);
        } else if (dataBits == -1) {
            notifyError("Invalid Char Length", command);
        } else if (parity == -1) {
            notifyError("Invalid Parity", command);
        } else if (stopBit == -1) {
            notifyError("Invalid Stop Bits", command);
        } else {
            // An existing connection is torn down first: its countdown is cancelled, any polling
            // loop is told to stop, and the port is closed before a new one is opened.
            if (connected && this.port != null) {
                cancelTimer();
                reading = false;
                this.port.close();
            }
            connected = false;
            // On failure openPort has already notified the listener and returns null, so connected
            // stays false.
            SerialPort serialPort = openPort(port, baudRate, dataBits, parity, stopBit, command);
            this.port = serialPort;
            if (serialPort != null) {
                // verifyConnection also sets the connected field. On success the listener gets
                // onConnected, the countdown starts, and then a "Connected" message is sent.
                connected = verifyConnection(serialPort);
                if (connected) {
                    notifyConnected(command);
                    startTimer(command);
                    notifyError("Connected", command);
                } else {
                    disconnect(command);
                }
            } else {
                connected = false;
            }

        }

        return connected;
    }

    public void disconnect(int command) {
        // The port is closed only when the shared instance reports a connection, but
        // onDisconnected is sent and the timer is cancelled either way.
        if (BarcodeScanner.getInstance().isConnected()) {
            closePort();
        }

        notifyDisconnected(command);
        cancelTimer();
    }

    public void notifyConnected(int command) {
        // Each notify method does nothing when command is -1 or no listener is set; notifyError
        // passes only the message on to onMessage.
        if (command != -1 && listener != null) {
            listener.onConnected(command);
        }
    }

    public void notifyDisconnected(int command) {
        if (command != -1 && listener != null) {
            listener.onDisconnected(command);
        }
    }

    public void notifyError(String message, int command) {
        if (command != -1 && listener != null) {
            listener.onMessage(message);
        }
    }

    public void notifyCountdown(long secondsRemaining, int command) {
        if (command != -1 && listener != null) {
            listener.onCountdown(secondsRemaining, command);
        }

    }

    public void closePort() {
        // Cleared here so a sendCommand read loop stops polling, and a later connect opens the
        // port again.
        reading = false;
        connected = false;
        // Runs on the TaskExecutor, so the final write, drain and close happen off the calling
        // thread; the flags above are already cleared before this task begins.
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (port != null) {
                    String escapeValue = "" + ((char) 27) + ((char) 89); // Escape Y
                    escapeValue = escapeValue + '\r';
                    // The sequence is written and then drained so it goes out before the port
                    // closes; port is then nulled, so the read loop and later tasks see no port.
                    port.write(escapeValue);
                    if (port != null) {
                        port.drain();
                        port.close();
                        port = null;
                    }
                }
            }
        });
    }

    public void startTimer(final int command) {
        if (command != -1) {
            // Ten-second countdown with one-second ticks. onTick gets the milliseconds left, so
            // 9000 reports 9 and 8999 reports 8 by integer division. When it finishes, the scanner
            // disconnects.
            timer = new CountDownTimer(10000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    notifyCountdown(millisUntilFinished / 1000, command);
                }

                @Override
                public void onFinish() {
                    disconnect(command);
                }
            };
            timer.start();
        }
    }

    public void sendCommand(final String command, final int commandType) {
        // Set before submitting so the loop condition holds when the task starts; closePort or a
        // reconnect clears it to end polling.
        reading = true;
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (port != null) {
                    port.write(command);
                    SerialPort.ReadBuffer buffer;
                    // Busy-polls read() until a non-empty buffer arrives, the port is nulled, or
                    // reading is cleared; null or empty reads just loop again.
                    while (port != null && reading) {
                        if (port != null) {
                            buffer = port.read();
                            if (buffer != null) {
                                if (buffer.data != null && buffer.data.length > 0) {
                                    String hex = "";
                                    for (int i = 0; i < buffer.data.length; i++) {
                                        hex += (char) buffer.data[i];
                                    }
                                    // Bytes are decoded with the platform default charset and
                                    // trimmed before delivery. The first non-empty read ends the
                                    // loop, so only that read's bytes are delivered.
                                    String data = new String(buffer.data);
                                    if (listener != null) {
                                        if (commandType != -1) {
                                            listener.onScanResult(data.trim(), commandType);
                                        }
                                    }
                                    reading = false;
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * @param dataBits the char length as text
     * @return the char length, or -1 if unknown
     */
    private int parseDataBits(String dataBits) {
        // Accepts only "5" to "8"; any other text gives -1.
        switch (dataBits) {
            case "5":
                return 5;
            case "6":
                return 6;
            case "7":
                return 7;
            case "8":
                return 8;
        }
        return -1;
    }

    /**
     * @param parity the parity as text
     * @return the parity value, or -1 if unknown
     */
    private int parseParity(String parity) {
        // Labels match exactly and case-sensitively: "Even" gives 1, "Odd" gives 2, "No Parity"
        // gives 0, and "even" gives -1.
        switch (parity) {
            case "Even":
                return 1;
            case "Odd":
                return 2;
            case "No Parity":
                return 0;
        }
        return -1;
    }

    /**
     * @param port the port name
     * @return the port number, or -1 if unknown
     */
    private int parsePort(String port) {
        // Only UART0 through UART4 are known, mapping to 0 through 4; the number goes to the
        // SerialPort constructor.
        switch (port) {
            case "UART0":
                return 0;
            case "UART1":
                return 1;
            case "UART2":
                return 2;
            case "UART3":
                return 3;
            case "UART4":
                return 4;
        }
        return -1;
    }

    /**
     * @param stopBits the stop bits as text
     * @return the number of stop bits, or -1 if unknown
     */
    private int parseStopBits(String stopBits) {
        switch (stopBits) {
            case "1 Bit":
                return 1;
            case "2 Bit":
                return 2;
        }
        return -1;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
