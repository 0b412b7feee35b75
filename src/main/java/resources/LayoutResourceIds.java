/*
 * Layout resource id constants. Because they are set in a static block, they are not compile-time
 * constants and cannot label switch cases.
 */
package resources;

public final class LayoutResourceIds {
    public static final int firstResourceId;
    public static final int secondResourceId;
    public static final int thirdResourceId;

    static {
        firstResourceId = 2131493020;
        secondResourceId = 2131493021;
        thirdResourceId = 2131493022;
    }
}
