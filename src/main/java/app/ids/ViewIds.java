package app.ids;

/**
 * Holds Android resource IDs.
 */
public final class ViewIds {

    /**
     * Literal resource IDs resolve correctly only while they equal the build's generated R values.
     */
    public static final int viewA = 2131361794;

    public static final int viewB = 2131361812;

}
