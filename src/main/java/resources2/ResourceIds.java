/*
 * Holds one style resource id as a compile-time constant.
 */
package resources2;

public final class ResourceIds {
  public static final int styleId = 2131820598;
}
