/*
 * Builds a Range from the first two ints; a shorter array throws.
 */
package camera.settings;

import parameter.Range;

public final class SizeConverter {
  public static final Range parse(int[] values) {
    return new Range(values[0], values[1]);
  }
}
