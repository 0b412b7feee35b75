/*
 * Fixed integer step sequences, each list built fresh on every call so callers may change it.
 */
package app.util;

import java.util.ArrayList;

public final class NumberSequences {

    /**
     * 10, 20, 30, 40, 50.
     */
    public static final ArrayList<Integer> getTensUpTo50() {
        ArrayList<Integer> intArray = new ArrayList<Integer>();

        for (int i = 10; i <= 50; i += 10) {
            intArray.add(i);
        }
        return intArray;
    }

    /**
     * 5 through 40 in steps of 5, eight values.
     */
    public static final ArrayList<Integer> getFivesUpTo40() {
        ArrayList<Integer> intArray = new ArrayList<Integer>();

        for (int i = 5; i <= 40; i += 5) {
            intArray.add(i);
        }
        return intArray;
    }

    /**
     * 25 through 150 in steps of 25, six values.
     */
    public static final ArrayList<Integer> getQuartersUpTo150() {
        final ArrayList<Integer> intArray = new ArrayList<Integer>();

        for (int index = 25; index <= 150; index += 25) {
            intArray.add(index);
        }

        return intArray;
    }

    /**
     * 25 through 200 in steps of 25, eight values.
     */
    public static final ArrayList<Integer> getQuartersUpTo200() {
        final ArrayList<Integer> intArray = new ArrayList<Integer>();

        for (int index = 25; index <= 200; index += 25) {
            intArray.add(index);
        }

        return intArray;
    }

}
