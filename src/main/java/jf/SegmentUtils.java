/*
 * Maps a byte position to the segment that holds it by a binary search over the segment directory.
 */
package jf;

import if_.SegmentedBytes;

public final class SegmentUtils {

    public static final int binarySearch(int[] array, int value,
                                         int fromIndex, int toIndex) {
        int low = fromIndex;
        int high = toIndex - 1;

        while (low <= high) {
            // The sum is shifted unsigned, so a sum past Integer.MAX_VALUE still halves correctly.
            int mid = low + high >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                low = mid + 1;
            } else {
                if (midVal <= value) {
                    return mid;
                }

                high = mid - 1;
            }
        }

        // A miss returns -(insertion point) - 1.
        return -low - 1;
    }

    /**
     * Finds the index of the segment that holds the byte at pos.
     */
    public static final int segmentIndex(SegmentedBytes segmented, int pos) {
        int value = pos + 1;
        int index;
        index = binarySearch(segmented.getDirectory(),
                value, 0, segmented.getSegments().length);
        // Searches for pos + 1 and turns a miss into its insertion point: with a directory
        // starting 10, 25, pos 9 finds index 0 and pos 10 lands in 1.
        return index < 0 ? ~index : index;
    }
}
