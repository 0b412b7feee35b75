/*
 * Declares how a caller receives named success or error callbacks with payload text, and supplies
 * the activity that dialogs attach to.
 */
package app.api3;

import android.app.Activity;

import java.io.Serializable;

public interface ApiActivityHandler extends ApiContext, Serializable
{
  void onAPISuccess(String successFunction, String data);
  void onAPIError(String errorFunction, String errorMessage);
  Activity getCurrentActivity();
}
