package app.ids;

/**
 * Holds Android resource IDs.
 */
public final class StringIds {

    /**
     * Literal resource ID; it is valid only while it equals the build's generated R value.
     */
    public static final int stringA = 2131689482;

}
