/*
 * Reads lines out of a DataBuffer and matches its leading bytes against the integer trie of a
 * SelectOptions. selectPrefix follows the segments from head through next without consuming
 * anything, and treats coming back to head as the end of the buffered data. Line reading does
 * consume: it reads the text, then skips the line terminator. selectPrefixWithDefaults only
 * settles the selectTruncated flag from a mask before handing off to selectPrefix.
 */
package jf;

import if_.BufferSegment;
import if_.ByteConversions;
import if_.DataBuffer;
import if_.SelectOptions;

public final class BufferUtils {

    /**
     * Lower-case hex digits in value order, so entry n is the digit for the value n.
     */
    private static final byte[] HEX_DIGITS = ByteConversions.toBytes("0123456789abcdef");

    /**
     * Reads the text up to the newline at the given index and skips the newline, a preceding '\r' included.
     */
    public static final String readUtf8Line(DataBuffer buffer, long newline) {
        String line;
        // With newline at 0 there is no earlier byte to test for '\r'. For "ab\r\n" the newline is
        // at 3 and byte 2 is 13, so two bytes are read and two are skipped.
        if (newline > 0L) {
            long beforeNewline = newline - 1L;
            if (buffer.getByte(beforeNewline) == (byte) 13) {
                line = buffer.readString(beforeNewline);
                buffer.skip(2L);
                return line;
            }
        }
        line = buffer.readString(newline);
        buffer.skip(1L);
        return line;
    }

    /**
     * Walks the options trie over the buffered bytes without consuming them and returns the matched option,
     * the last prefix match, or -1 / -2 (when selectTruncated is set) if the data runs out.
     */
    public static int selectPrefix(
            DataBuffer selectPrefixInternal,
            SelectOptions options,
            boolean selectTruncated) {
        BufferSegment head = selectPrefixInternal.head;
        int pos, limit;
        byte data[];

        if (head == null) {
            return selectTruncated ? -2 : -1;
        }

        data = head.data;
        pos = head.pos;
        limit = head.limit;

        int[] trie = options.getTrie();

        BufferSegment selectChunk = head;
        int triePos = 0;
        int prefixIndex = -1;

        navigate:
        while (true) {

            // Every node starts with two ints: scanOrSelect, then the index of the option that
            // ends at this node, or -1 for none; the last non-negative one seen is the fallback
            // result.
            int scanOrSelect = trie[triePos++];
            int possiblePrefixIndex = trie[triePos++];
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }

            // A null chunk means the data ended exactly at a node boundary, so the loop exits to
            // the truncation result.
            if (selectChunk == null) break;

            int nextStep;
            int nextPos;
            // A negative value -n means a run of n bytes followed by one next step; a positive n
            // means n candidate bytes followed by their n next steps.
            if (scanOrSelect < 0) {
                // Scan: every byte of the run has to match
                int possible = triePos + (scanOrSelect * -1);
                while (true) {
                    nextPos = pos + 1;
                    int byteVal = data[pos] & 0xff;
                    int nextTriePos = triePos + 1;
                    if (byteVal != trie[triePos]) return prefixIndex; // False positive
                    boolean isLastIndex = nextTriePos == possible;
                    if (nextPos == limit) {
                        selectChunk = selectChunk.next;
                        nextPos = selectChunk.pos;
                        data = selectChunk.data;
                        limit = selectChunk.limit;
                        // Wrapping back to head means every buffered byte has been read; if more
                        // run bytes are still expected, the input is truncated.
                        if (selectChunk == head) {
                            if (!isLastIndex) break navigate; // Out of data
                            selectChunk = null;
                        }
                    }
                    if (isLastIndex) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }

            } else {

                // Select: look the byte up among the choices of this node
                nextPos = pos + 1;
                int byteVal = (data[pos] & 0xff);

                int rangeEnd = triePos + scanOrSelect;
                while (true) {
                    if (triePos == rangeEnd) {
                        return prefixIndex;
                    }
                    if (byteVal == trie[triePos]) {
                        // The next step for a candidate sits scanOrSelect slots after it, in the
                        // parallel list of steps.
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            selectChunk = selectChunk.next;
                            nextPos = selectChunk.pos;
                            data = selectChunk.data;
                            limit = selectChunk.limit;
                            if (selectChunk == head) {
                                selectChunk = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }

            // A non-negative step is the index of a complete option; a negative step is the
            // negated trie position of the next node.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }

        // Reached only when the data ran out mid-match; selectTruncated takes precedence over any
        // prefix found so far.
        return selectTruncated ? -2 : prefixIndex;
    }

    public static final byte[] getHexDigits() {
        return HEX_DIGITS;
    }

    // Bit 2 of the mask means selectTruncated keeps its default of false
    public static int selectPrefixWithDefaults(DataBuffer buffer, SelectOptions options, boolean selectTruncated,
                                               int mask, Object marker) {
        // For example, mask 2 passes false whatever selectTruncated was, while mask 0 passes it
        // through.
        return selectPrefix(buffer, options, (mask & 2) != 0 ? false : selectTruncated);
    }

}
