/*
 * Declares four drawable resource IDs as compile-time int constants.
 */
package app.ids;

/**
 * Holds Android resource IDs.
 */
public final class DrawableIds {

    public static final int drawableA = 2130837506;

    public static final int drawableB = 2130837507;

    public static final int drawableC = 2130837520;

    public static final int drawableD = 2130837521;

}
