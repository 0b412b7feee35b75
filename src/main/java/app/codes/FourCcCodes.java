package app.codes;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each code is four bytes packed into an int with the first byte in the highest position. The
 * getters expose the values read-only.
 */
public final class FourCcCodes {
    private static final int code1;
    private static final int code10;
    private static final int code11;
    private static final int code12;
    private static final int code13;
    private static final int code2;
    private static final int code3;
    private static final int code4;
    private static final int code5;
    private static final int code6;
    private static final int code7;
    private static final int code8;
    private static final int code9;

    /**
     * Reads the first four bytes big-endian: {1, 2, 3, 4} gives 0x01020304, which is 16909060.
     * Fewer than four bytes throws BufferUnderflowException, and extra bytes are ignored. A first
     * byte of 0x80 or above makes the result negative.
     */
    public static final int toInt(byte[] byteArray) {
        Intrinsics.checkNotNullParameter(byteArray, "byteArray");
        return ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static final int getCode1() {
        return code1;
    }

    public static final int getCode2() {
        return code2;
    }

    public static final int getCode3() {
        return code3;
    }

    public static final int getCode4() {
        return code4;
    }

    public static final int getCode5() {
        return code5;
    }

    public static final int getCode6() {
        return code6;
    }

    public static final int getCode7() {
        return code7;
    }

    public static final int getCode8() {
        return code8;
    }

    public static final int getCode9() {
        return code9;
    }

    public static final int getCode10() {
        return code10;
    }

    public static final int getCode11() {
        return code11;
    }

    public static final int getCode12() {
        return code12;
    }

    public static final int getCode13() {
        return code13;
    }

    static {
        // Each blank final must be assigned exactly once in this block. toInt is static, so it can
        // be called during class initialisation.
        code1 = toInt(new byte[]{(byte) 102, (byte) 114, (byte) 101, (byte) 101});
        code2 = toInt(new byte[]{(byte) 106, (byte) 117, (byte) 110, (byte) 107});
        code3 = toInt(new byte[]{(byte) 109, (byte) 100, (byte) 97, (byte) 116});
        code4 = toInt(new byte[]{(byte) 109, (byte) 111, (byte) 111, (byte) 118});
        code5 = toInt(new byte[]{(byte) 112, (byte) 110, (byte) 111, (byte) 116});
        code6 = toInt(new byte[]{(byte) 115, (byte) 107, (byte) 105, (byte) 112});
        code7 = toInt(new byte[]{(byte) 119, (byte) 105, (byte) 100, (byte) 101});
        code8 = toInt(new byte[]{(byte) 80, (byte) 73, (byte) 67, (byte) 84});
        code9 = toInt(new byte[]{(byte) 102, (byte) 116, (byte) 121, (byte) 112});
        code10 = toInt(new byte[]{(byte) 117, (byte) 117, (byte) 105, (byte) 100});
        code11 = toInt(new byte[]{(byte) 99, (byte) 109, (byte) 111, (byte) 118});
        code12 = toInt(new byte[]{(byte) 115, (byte) 116, (byte) 99, (byte) 111});
        code13 = toInt(new byte[]{(byte) 99, (byte) 111, (byte) 54, (byte) 52});
    }
}
