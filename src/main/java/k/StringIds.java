/*
 * Holds one string resource id constant, set in the static initializer.
 */
package k;

public final class StringIds {
    public static final int STRING_RES_ID;

    static {
        STRING_RES_ID = 2131886305;
    }
}
