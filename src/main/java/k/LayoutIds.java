/*
 * Holds one layout resource id constant, set in the static initializer.
 */
package k;

public final class LayoutIds {
    public static final int LAYOUT_RES_ID;

    static {
        LAYOUT_RES_ID = 2130968703;
    }
}
