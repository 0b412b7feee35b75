/*
 * Wraps a native UART library that is loaded once in a static initializer. Each instance keeps the
 * integer passed to its constructor and hands it to the static native calls for opening, closing,
 * writing, reading, line settings and draining. The Java methods mostly return the native result
 * unchanged. open and read are the exceptions: open reduces the result to 0 or -1, and read wraps
 * the returned bytes in a ReadBuffer.
 */
package com.fenvorio.uart;

import android.util.Log;

import java.util.Arrays;

public class SerialPort
{
    static
    {
        Log.d("SerialPort", "loading uartlibrary_jni");
        // Runs the first time the class is used, so the library is in place before any native
        // method can be called; if it cannot be found, class initialization fails.
        System.loadLibrary("uartlibrary_jni");
    }

    /**
     * Holds one read result; read() builds it with length equal to data.length, and the
     * constructor replaces the initial 256-byte array.
     */
    public static class ReadBuffer
    {
        public int    length;
        public byte[] data = new byte[256];

        protected ReadBuffer(int length, byte data[])
        {
            this.length = length;
            // Arrays.copyOf gives the buffer its own array, so later changes to the source array
            // do not reach it.
            this.data = Arrays.copyOf(data, data.length);
        }
    }

    /* methods */
    private static native int    openUart(int flags);
    private native        int    closeUart(int fd);
    private static native int    writeUart(byte[] buf, int fd);
    private static native byte[] readUart(int fd);
    private static native int    baudRate(int baud, int fd);
    private static native int    charSize(int size_, int fd);
    private static native int    flowCtl(int flow, int fd);
    private static native int    Parity(int parity, int fd);
    private static native int    stopBits(int stop_bit, int fd);
    private static native int    drainUart(int fd);

    /* instance variables */
    private int fileDescriptor;

    public SerialPort(int fd)
    {
        fileDescriptor = fd;
        Log.i("SerialPort", "SerialPort: set");
    }

    public int open()
    {
        // Only -1 counts as failure; any other native value becomes 0, and the value itself is not
        // kept.
        if (openUart(fileDescriptor) == -1)
        {
            Log.e("SerialPort", "native open returns null");
            return -1;
        }
        return 0;
    }

    public int close()
    {
        return closeUart(fileDescriptor);
    }

    public int write(String string)
    {
        // Appends a newline and encodes with the platform default charset, so write("AT") sends
        // the three bytes A, T, newline.
        return writeUart(new String(string + "\n").getBytes(), fileDescriptor);
    }

    public ReadBuffer read()
    {
        byte bfr[] = readUart(fileDescriptor);

        // A null from the native read is passed on as null, so callers must check before using the
        // buffer.
        if (bfr == null)
        {
            return null;
        }

        return new ReadBuffer(bfr.length, bfr);
    }

    public int setBaudRate(int baudRate)
    { return baudRate(baudRate, fileDescriptor); }

    public int setCharSize(int size_)
    { return charSize(size_, fileDescriptor); }

    public int setFlowControl(int flow)
    { return flowCtl(flow, fileDescriptor); }

    public int setParity(int parity)
    { return Parity(parity, fileDescriptor); }

    public int setStopBits(int stopBit)
    { return stopBits(stopBit, fileDescriptor); }

    public int drain()
    {
        return drainUart(fileDescriptor);
    }
}
