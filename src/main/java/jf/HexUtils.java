/*
 * Validates and measures UTF-8 text and converts single hex digits. validUtf8Prefix decodes one
 * code point at a time, checking lead and continuation bytes. It rejects overlong forms,
 * surrogates, values above the Unicode maximum, control characters other than '\n' and '\r', and
 * U+FFFD; utf8Prefix exposes it. parseHexDigit maps one character to its value and backs
 * hexDigitValue, while writeTo copies a slice of a recorder's data array into a DataBuffer.
 */
package jf;

import if_.DataBuffer;
import if_.WorkflowStepRecorder;

import vd.UnitValue;

public final class HexUtils {

    /**
     * Entry n is the lower-case digit for the value n.
     */
    private static final char[] HEX_DIGIT_CHARS =
            new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Counts the UTF-16 chars taken by the first maxCharacters code points of the UTF-8 bytes;
     * -1 if a control character other than '\n' or '\r', or a replacement character, comes first.
     */
    private static final int validUtf8Prefix(byte[] bytes, final int maxCharacters) {

        // index walks the bytes, charactersValidated counts code points against maxCharacters, and
        // bytesValidated is the result, counted in UTF-16 units.
        int index = 0;
        int charactersValidated = 0;
        int bytesValidated = 0;
        while (index < bytes.length) {
            byte current = bytes[index];
            int codePoint;
            int end;
            boolean validEnd;
            if (current >= 0) {
                // The limit is tested before the character is checked, so reaching maxCharacters
                // returns the count even if later bytes are invalid. With maxCharacters 1 and
                // "ab", 'a' counts 1 and 'b' returns 1.
                if (charactersValidated++ == maxCharacters) return bytesValidated;
                // 1 byte per character
                codePoint = current;
                // Rejects control values 0–31 and 127–159 other than line feed and carriage
                // return; 65533 is U+FFFD.
                if ((codePoint != 10 && codePoint != 13 &&
                        ((0 <= codePoint && 31 >= codePoint) || (127 <= codePoint && 159 >= codePoint))) ||
                        codePoint == 65533) {
                    return -1;
                }
                // Code points above U+FFFF take a surrogate pair, so they add 2 UTF-16 units; all
                // others add 1.
                bytesValidated += codePoint < 65536 ? 1 : 2;
                index++;
                // A tight loop over the ASCII bytes that follow; the first non-ASCII byte drops
                // back to the outer dispatch.
                while (index < bytes.length) {
                    current = bytes[index];
                    if (0 <= current) {
                        if (charactersValidated++ == maxCharacters) return bytesValidated;
                        index++;
                        // 1 byte per character
                        codePoint = current;
                        if ((codePoint != 10 && codePoint != 13 &&
                                ((0 <= codePoint && 31 >= codePoint) || (127 <= codePoint && 159 >= codePoint))) ||
                                codePoint == 65533) {
                            return -1;
                        }
                        bytesValidated += codePoint < 65536 ? 1 : 2;
                    } else {
                        break;
                    }

                }
            } else if (current >> 5 == -2) {
                // A lead byte matching 110xxxxx (0xC0–0xDF) starts a two-byte sequence; the signed
                // shift gives -2 for exactly those bytes.
                end = index + 1;
                validEnd = bytes.length > end;
                if (validEnd) {
                    // A following byte outside 10xxxxxx is malformed; if the limit was already
                    // reached, the count is still returned instead of -1.
                    if ((bytes[end] & 0xc0) != 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    codePoint = ((current << 6) ^ bytes[end]) ^ 3968;
                    // Values under 128 fit in one byte, so two-byte forms of them are overlong and
                    // rejected; for 0xC3 0xA9 the code point is 233, which passes.
                    if (codePoint < 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    if (charactersValidated++ == maxCharacters) return bytesValidated;
                } else {
                    if (charactersValidated == maxCharacters) return bytesValidated;
                    return -1;
                }
                // 2 bytes per character
                if ((codePoint != 10 && codePoint != 13 &&
                        ((0 <= codePoint && 31 >= codePoint) || (127 <= codePoint && 159 >= codePoint))) ||
                        codePoint == 65533) {
                    return -1;
                }
                bytesValidated += codePoint < 65536 ? 1 : 2;
                UnitValue unit = UnitValue.INSTANCE;
                index += 2;
            } else if (current >> 4 == -2) {
                // A 1110xxxx lead byte needs continuation bytes at index+1 and index+2.
                end = index + 2;
                validEnd = bytes.length > end;
                if (validEnd) {
                    if ((bytes[index + 1] & 0xc0) != 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    if ((bytes[end] & 0xc0) != 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    codePoint = ((current << 12) ^ (bytes[index + 1] << 6) ^ bytes[end]) ^ -123008;
                    // Below 2048 is overlong for three bytes; 55296–57343 is the UTF-16 surrogate
                    // range, which UTF-8 must not encode.
                    if (codePoint < 2048) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    boolean notSurrogate = !(55296 <= codePoint && 57343 >= codePoint);
                    if (notSurrogate) {
                        if (charactersValidated++ == maxCharacters) return bytesValidated;
                    } else {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                } else {
                    if (charactersValidated == maxCharacters) return bytesValidated;
                    return -1;
                }
                // 3 bytes per character
                if ((codePoint != 10 && codePoint != 13 &&
                        ((0 <= codePoint && 31 >= codePoint) || (127 <= codePoint && 159 >= codePoint))) ||
                        codePoint == 65533) {
                    return -1;
                }
                bytesValidated += codePoint < 65536 ? 1 : 2;
                UnitValue unit = UnitValue.INSTANCE;
                index += 3;
            } else if (current >> 3 == -2) {
                // An 11110xxx lead byte starts four bytes, valid only for code points from 65536
                // up to 1114111 (U+10FFFF).
                end = index + 3;
                validEnd = bytes.length > end;
                if (validEnd) {
                    if ((bytes[index + 1] & 0xc0) != 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    if ((bytes[index + 2] & 0xc0) != 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    if ((bytes[end] & 0xc0) != 128) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                    codePoint = ((((current << 18) ^ (bytes[index + 1] << 12)) ^ (bytes[index + 2] << 6)) ^ bytes[end]) ^ 3678080;
                    if (codePoint > 1114111) {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }

                    boolean notSurrogate = !(55296 <= codePoint && 57343 >= codePoint);
                    if (notSurrogate) {
                        // A value under 65536 is overlong for four bytes.
                        if (codePoint < 65536) {
                            if (charactersValidated == maxCharacters) return bytesValidated;
                            return -1;
                        }
                        if (charactersValidated++ == maxCharacters) return bytesValidated;
                    } else {
                        if (charactersValidated == maxCharacters) return bytesValidated;
                        return -1;
                    }
                } else {
                    if (charactersValidated == maxCharacters) return bytesValidated;
                    return -1;
                }
                // 4 bytes per character
                if ((codePoint != 10 && codePoint != 13 &&
                        ((0 <= codePoint && 31 >= codePoint) || (127 <= codePoint && 159 >= codePoint))) ||
                        codePoint == 65533) {
                    return -1;
                }
                // Four-byte code points here are always at least 65536, so each adds a surrogate
                // pair's 2 units.
                bytesValidated += codePoint < 65536 ? 1 : 2;
                UnitValue unit = UnitValue.INSTANCE;
                index += 4;
            } else {
                // Any other lead byte, such as a stray continuation byte or 0xF8 and above, is
                // malformed.
                if (charactersValidated == maxCharacters) return bytesValidated;
                return -1;
            }
        }
        // Input that ends cleanly returns its full UTF-16 length; an empty array returns 0.
        return bytesValidated;
    }

    /**
     * Copies byteCount bytes of the recorder's data array, starting at offset, into foreignBuffer.
     */
    public static final void writeTo(WorkflowStepRecorder source,
                                     DataBuffer foreignBuffer,
                                     int offset,
                                     int byteCount) {

        byte[] data = source.getData();

        foreignBuffer.write(data, offset, byteCount);

    }

    private static final int parseHexDigit(char c) {
        int value;
        // Subtracts the ASCII code of '0', 'a' or 'A'; for 'c' that is 99 - 97 + 10 = 12.
        if ('0' <= c && '9' >= c) {
            value = c - 48;
        } else if ('a' <= c && 'f' >= c) {
            value = (c - 97) + 10;
        } else {
            if (!('A' <= c && 'F' >= c)) {
                // Any character outside 0–9, a–f and A–F, such as 'g', is rejected with an
                // exception.
                throw new IllegalArgumentException("Unexpected hex digit: " + c);
            }
            value = (c - 65) + 10;
        }
        return value;
    }

    public static final int utf8Prefix(byte[] bytes, int maxChars) {
        return validUtf8Prefix(bytes, maxChars);
    }

    public static final int hexDigitValue(char c) {
        return parseHexDigit(c);
    }

    public static final char[] getHexDigitChars() {
        return HEX_DIGIT_CHARS;
    }

}
