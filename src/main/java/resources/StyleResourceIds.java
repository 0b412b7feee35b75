/*
 * A single style resource id, held as a compile-time integer constant.
 */
package resources;

public final class StyleResourceIds {
    public static final int resourceId = 2131821095;
}
