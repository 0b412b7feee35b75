/*
 * Converts camera flash mode strings to Flash singletons and back for five modes: on, off, auto,
 * torch and red-eye. parse returns null for an unknown string. format throws
 * NoWhenBranchMatchedException for any other value, including null.
 */
package camera.settings;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import parameter.Flash;

public final class FlashConverter {
  public static final String format(Flash flash) {
    String value;
    if (Intrinsics.areEqual(flash, Flash.On.INSTANCE)) {
      value = "on";
    } else if (Intrinsics.areEqual(flash, Flash.Off.INSTANCE)) {
      value = "off";
    } else if (Intrinsics.areEqual(flash, Flash.Auto.INSTANCE)) {
      value = "auto";
    } else if (Intrinsics.areEqual(flash, Flash.Torch.INSTANCE)) {
      value = "torch";
    } else {
      if (!Intrinsics.areEqual(flash, Flash.RedEye.INSTANCE))
        throw new NoWhenBranchMatchedException(); 
      value = "red-eye";
    } 
    return value;
  }
  
  public static final Flash parse(String value) {
    // Switching on a null String throws NullPointerException.
    switch (value) {
      case "auto":
        return Flash.Auto.INSTANCE;
      case "off":
        return Flash.Off.INSTANCE;
      case "on":
        return Flash.On.INSTANCE;
      case "red-eye":
        return Flash.RedEye.INSTANCE;
      case "torch":
        return Flash.Torch.INSTANCE;
    }
    return null;
  }
}
