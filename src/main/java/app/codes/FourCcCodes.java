/*
 * Holds thirteen four-byte codes as int constants. Each is built once in the static initializer by
 * packing four byte values through toInt, and each is exposed by its own read-only static getter.
 * The only other piece of logic is toInt itself, which is public and can turn any byte array read
 * elsewhere into an int comparable with these constants.
 */
package app.codes;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FourCcCodes {
    private static final int freeBox;
    private static final int uuidBox;
    private static final int cmovBox;
    private static final int stcoBox;
    private static final int co64Box;
    private static final int junkBox;
    private static final int mdatBox;
    private static final int moovBox;
    private static final int pnotBox;
    private static final int skipBox;
    private static final int wideBox;
    private static final int pictBox;
    private static final int ftypBox;

    /**
     * Reads the first four bytes as one big-endian int: bytes 1, 2, 3, 4 give 0x01020304, which is
     * 16909060, and a first byte of 128 or more gives a negative result. Bytes past the fourth are
     * ignored, fewer than four throw BufferUnderflowException, and a null array is rejected by the
     * Kotlin null check before wrapping.
     */
    public static final int toInt(byte[] byteArray) {
        Intrinsics.checkNotNullParameter(byteArray, "byteArray");
        return ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static final int getFreeBox() {
        return freeBox;
    }

    public static final int getJunkBox() {
        return junkBox;
    }

    public static final int getMdatBox() {
        return mdatBox;
    }

    public static final int getMoovBox() {
        return moovBox;
    }

    public static final int getPnotBox() {
        return pnotBox;
    }

    public static final int getSkipBox() {
        return skipBox;
    }

    public static final int getWideBox() {
        return wideBox;
    }

    public static final int getPictBox() {
        return pictBox;
    }

    public static final int getFtypBox() {
        return ftypBox;
    }

    public static final int getUuidBox() {
        return uuidBox;
    }

    public static final int getCmovBox() {
        return cmovBox;
    }

    public static final int getStcoBox() {
        return stcoBox;
    }

    public static final int getCo64Box() {
        return co64Box;
    }

    static {
        // Every field is final and has no initializer, so each is assigned exactly once here when
        // the class is initialized. Every array holds exactly four values, so each constant uses
        // all of its bytes.
        freeBox = toInt(new byte[]{(byte) 102, (byte) 114, (byte) 101, (byte) 101});
        junkBox = toInt(new byte[]{(byte) 106, (byte) 117, (byte) 110, (byte) 107});
        mdatBox = toInt(new byte[]{(byte) 109, (byte) 100, (byte) 97, (byte) 116});
        moovBox = toInt(new byte[]{(byte) 109, (byte) 111, (byte) 111, (byte) 118});
        pnotBox = toInt(new byte[]{(byte) 112, (byte) 110, (byte) 111, (byte) 116});
        skipBox = toInt(new byte[]{(byte) 115, (byte) 107, (byte) 105, (byte) 112});
        wideBox = toInt(new byte[]{(byte) 119, (byte) 105, (byte) 100, (byte) 101});
        pictBox = toInt(new byte[]{(byte) 80, (byte) 73, (byte) 67, (byte) 84});
        ftypBox = toInt(new byte[]{(byte) 102, (byte) 116, (byte) 121, (byte) 112});
        uuidBox = toInt(new byte[]{(byte) 117, (byte) 117, (byte) 105, (byte) 100});
        cmovBox = toInt(new byte[]{(byte) 99, (byte) 109, (byte) 111, (byte) 118});
        stcoBox = toInt(new byte[]{(byte) 115, (byte) 116, (byte) 99, (byte) 111});
        co64Box = toInt(new byte[]{(byte) 99, (byte) 111, (byte) 54, (byte) 52});
    }
}
