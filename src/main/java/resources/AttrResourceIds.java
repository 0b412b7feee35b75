/*
 * Attribute resource id constants. Because they are set in a static block, they are not
 * compile-time constants and cannot label switch cases.
 */
package resources;

public final class AttrResourceIds {
    public static final int firstResourceId;
    public static final int secondResourceId;
    public static final int thirdResourceId;

    static {
        firstResourceId = 2130968619;
        secondResourceId = 2130969002;
        thirdResourceId = 2130969167;
    }
}
