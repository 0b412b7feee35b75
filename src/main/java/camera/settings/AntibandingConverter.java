/*
 * Converts camera antibanding mode strings to AntibandingMode singletons and back for four modes.
 * parse returns null for an unknown string. format throws NoWhenBranchMatchedException for any
 * other value, including null.
 */
package camera.settings;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import parameter.AntibandingMode;

public final class AntibandingConverter {
  public static final AntibandingMode parse(String value) {
    // Switching on a null String throws NullPointerException.
    switch (value) {
      case "50hz":
        return AntibandingMode.Hz50.INSTANCE;
      case "60hz":
        return AntibandingMode.Hz60.INSTANCE;
      case "auto":
        return AntibandingMode.Auto.INSTANCE;
      case "off":
        return AntibandingMode.Off.INSTANCE;
    }
    return null;
  }
  
  public static final String format(AntibandingMode mode) {
    String value;
    if (Intrinsics.areEqual(mode, AntibandingMode.Auto.INSTANCE)) {
      value = "auto";
    } else if (Intrinsics.areEqual(mode, AntibandingMode.Hz50.INSTANCE)) {
      value = "50hz";
    } else if (Intrinsics.areEqual(mode, AntibandingMode.Hz60.INSTANCE)) {
      value = "60hz";
    } else {
      // Null or an unknown mode fails every comparison and ends up at this throw.
      if (!Intrinsics.areEqual(mode, AntibandingMode.Off.INSTANCE))
        throw new NoWhenBranchMatchedException(); 
      value = "off";
    } 
    return value;
  }
}
