/*
 * Implements each ApiService call by putting its arguments into a string map, sending the map
 * through the client returned by getWebClient() to a URL from AppUtils or from the caller, and
 * checking the JSON reply. Most checked calls follow one pattern. A null reply goes to
 * ErrorFactory.throwNetworkError, a "failed" status goes to the matching helper from the errors
 * package, and a "success" status returns the reply or a nested object from it. No state is kept
 * between calls. The TaskCallback argument is never read, and the ProgressListener is read only by
 * uploadFiles.
 */
package api;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiException;
import app.api.ErrorFactory;
import app.api.ProgressListener;
import app.util.AppUtils;
import app.model.FormSummary;
import app.request.TaskCallback;
import app.api.errors.ApplicationApiErrors;
import app.api.errors.AuthApiErrors;
import app.api.errors.LogApiErrors;
import app.api.errors.UniqueCheckApiErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the {@link ApiService} of apis
 *
 */
public class ApiServiceImpl implements ApiService {

  @Override
  public JSONObject sendData(String data, String authToken,
      final TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {

    Map<String, String> jsonParams = new HashMap<>();

    jsonParams.put("data", data);

    // The reply is accepted only when its top-level status is exactly "success". Because optString
    // gives "" for a missing key, a reply with no status also goes to the log failure helper.
    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.axoLogsUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {
      if ("success".equals(jsonObject.optString("status"))) {
        return jsonObject;
      } else {
        LogApiErrors.throwLogFetchFailure(jsonObject);
      }
    }
    // Reached only when the error helper called above does not throw.
    return null;
  }

  @Override
  public JSONObject fetchData(String url,String authToken,
                        TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {

    Map<String, String> jsonParams = new HashMap<>();

    // The reply is returned unchecked, so a null reply or a failed status reaches the caller as
    // is.
    return Axonator.getWebClient().getJson(url, null, null, authToken);
  }

  @Override
  public JSONObject sendLogs(String logs, String authToken,
                        TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {

    Map<String, String> jsonParams = new HashMap<>();

    jsonParams.put("logs", logs);

    // Uses the same success check as sendData, but sends the text under the key "logs" to the
    // put-logs URL.
    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.putAxoLogsUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {
      if ("success".equals(jsonObject.optString("status"))) {
        return jsonObject;
      } else {
        LogApiErrors.throwLogFetchFailure(jsonObject);
      }
    }
    return null;
  }

  @Override
  public JSONObject submitFormField(String formId, String fieldValue, String fieldId, String authToken,
                                    TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {
    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("form_id", formId);
    jsonParams.put("value", fieldValue);
    jsonParams.put("field_id", fieldId);

    // Asks the uniqueness endpoint about one field value. Any status other than "success" is
    // reported through UniqueCheckApiErrors.
    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.isValueUniqueUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {
      if ("success".equals(jsonObject.optString("status"))) {
        return jsonObject;
      } else {
        UniqueCheckApiErrors.throwUniqueCheckFailure(jsonObject);
      }
    }
    return null;
  }

  @Override
  public JSONObject uploadFile(String url, String data, String authToken,
                               ProgressListener progressListener, TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {

    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("data",data);

    // Sends the data map by PUT to the given url and returns the reply without checking its
    // status.
    return Axonator.getWebClient().putJson(url, null, jsonParams, jsonParams, authToken);
  }

    @Override
    public JSONObject uploadFiles(String url,
                                  String data,
                                  String files,
                                  String authToken,
                                  ProgressListener progressListener,
                                  TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {

        JSONObject jsonObject =null;

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("data",data);
        List<String> fileNames = new ArrayList<>();

        // If parsing fails, the stack trace is printed and any names collected before the failure
        // are kept.
        org.json.JSONArray jsonArray = new org.json.JSONArray();

        try {
            jsonArray = new org.json.JSONArray(files);
            for(int i=0;i<jsonArray.length();i++){
                fileNames.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A files value of ["a.jpg","b.jpg"] gives two names, which go through the multipart
        // upload with the progress listener. A value of [] or unparsable text leaves the list
        // empty, so only the data is posted and the listener is not used.
        if(fileNames.size() > 0){
            jsonObject = Axonator.getWebClient().uploadFiles(url, null, null, jsonParams, fileNames, progressListener,authToken);
        }else{
            jsonObject = Axonator.getWebClient().postJson(url, null, jsonParams, jsonParams, authToken);
        }

        return jsonObject;

    }

  @Override
  public JSONObject sendDeviceInfo(String userId, String appVersion, String appId,
                                   String authToken, TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {
    Map<String, String> jsonParams = new HashMap<>();

    // These keys are camelCase, unlike the snake_case keys of the other calls, and the reply comes
    // back without a status check.
    jsonParams.put("userId", userId);
    jsonParams.put("appId",appId);
    jsonParams.put("appVersion",appVersion);

    return Axonator.getWebClient().postJson(AppUtils.appUserRolesUrl, null, null, jsonParams, authToken);
  }

  @Override
  public JSONArray fetchFormChoices(String formId, String parameters, String fieldId, String limit,
                                     String offset, String keyword, String authToken
                                      ) {

    // All six values are put even when they are null, which HashMap accepts.
    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("fid", formId);
    jsonParams.put("field_id", fieldId);
    jsonParams.put("limit",limit);
    jsonParams.put("offset",offset);
    jsonParams.put("keyword",keyword);
    jsonParams.put("parameters",parameters);

    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.axChoicesUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
      return null;
    }

    // Only a top-level "failed" status is checked, and it is reported through the login failure
    // helper. Any other status falls through to reading the choices.
    if ("failed".equals(jsonObject.optString("status"))) {
      AuthApiErrors.throwLoginFailure(jsonObject);
    }

    // optJSONArray gives null when "choices" is missing or is not an array.
    return jsonObject.optJSONArray("choices");
  }

  /**
   * Refer to
   * {@link ApiService#fetchFormPage(String, String, String, String, String, int, int, String)}}.
   */
  @Override
  public JSONArray fetchFormPage(String formId, String sourceFormId, String widgetIdentifier, String key,
                                 String parameters, int page, int pageSize, String authToken) {

    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("fid", formId);

    // Optional arguments that are null are left out of the map completely rather than sent as
    // empty values.
    if (sourceFormId != null) {
      jsonParams.put("source_fid", sourceFormId);
    }
    if (widgetIdentifier != null) {
      jsonParams.put("widget_identifier", widgetIdentifier);
    }
    if (key != null) {
      jsonParams.put("key", key);
    }

    // With page 2 and pageSize 25, the request carries currentPage="2" and pagesize="25".
    jsonParams.put("currentPage", String.valueOf(page));

    if (parameters != null) {
      jsonParams.put("parameters", parameters);
    }

    jsonParams.put("pagesize", String.valueOf(pageSize));

    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.formObjectsUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
      return null;
    }

    if ("failed".equals(jsonObject.optString("status"))) {
      AuthApiErrors.throwLoginFailure(jsonObject);
    }

    JSONObject formObjectsResponse = jsonObject.optJSONObject("fo_resp");
    if (formObjectsResponse != null) {
      return formObjectsResponse.optJSONArray("fo");
    }

    return null;
  }

  /**
   * Refer to {@link ApiService#login(String , String, String, String, String, String, boolean, String)}.
   */
  @Override
  public JSONObject login(String username, String password, String deviceType, String token,
                          String deviceId, String actualDeviceId, boolean shouldForceLogin, String authToken) {

    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("username", username);
    jsonParams.put("password", password);
    jsonParams.put("devicetype", deviceType);
    jsonParams.put("token", token);
    jsonParams.put("device_id", deviceId);
    // For example, shouldForceLogin set to true is sent as force_login="true".
    jsonParams.put("force_login", String.valueOf(shouldForceLogin));
    jsonParams.put("actual_device_id", actualDeviceId);

    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.loginUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {
      // The top-level status is checked before the nested "login" object. On success the caller
      // gets only that nested object, and a reply without it is reported as a network error.
      if ("failed".equals(jsonObject.optString("status"))) {
        AuthApiErrors.throwLoginFailure(jsonObject);
      }

      JSONObject loginResponse = jsonObject.optJSONObject("login");
      if (loginResponse != null) {
        if ("success".equals(loginResponse.optString("status"))) {
          return loginResponse;
        } else if ("failed".equals(loginResponse.optString("status"))) {
          AuthApiErrors.throwLoginFailure(loginResponse);
        } else {
          ErrorFactory.throwUnknownError();
        }
      } else {
        ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
      }
    }
    return null;
  }

  /**
   * Refer to
   * {@link ApiService#checkAppUpdate(String, FormSummary, String)}}.
   */
  @Override
  public JSONObject checkAppUpdate(String authToken, FormSummary form, String clientVersion) {

    // A null form throws NullPointerException at getId(). The id, version and client version are
    // packed into one JSON object, which is sent as a single string under the key "app".
    JSONObject jsonApp = new JSONObject();
    try {
      jsonApp.put("a", String.valueOf(form.getId()));
      jsonApp.put("v", form.getVersion());
      jsonApp.put("cv",clientVersion);
    } catch (JSONException e) {
      // If a put fails, the partly filled object is still sent.
      e.printStackTrace();
    }

    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("app", jsonApp.toString());

    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.updatedAppUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {
      if ("failed".equals(jsonObject.optString("status"))) {
        AuthApiErrors.throwLoginFailure(jsonObject);
      }

      // The update result is nested under "app_resp", and a failed status there goes to
      // ApplicationApiErrors.throwUpdateFailure.
      JSONObject appResponse = jsonObject.optJSONObject("app_resp");
      if (appResponse != null) {
        String status = appResponse.optString("status");
        if ("success".equals(status)) {
          return appResponse;
        } else if ("failed".equals(status)) {
          ApplicationApiErrors.throwUpdateFailure(appResponse);
        } else {
          ErrorFactory.throwUnknownError();
        }
      } else {
        ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
      }
    }
    return null;


  }

  /**
   * Refer to
   * {@link ApiService#requestPasswordReset(String, String)}}.
   */
  @Override
  public JSONObject requestPasswordReset(String email, String authToken) {

    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("email", email);

    JSONObject jsonObject = Axonator.getWebClient().postJson(AppUtils.sendForgotPasswordEmailUrl, null, null, jsonParams, authToken);

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {

      // The nested "pwdmail" object must be present before the top-level status is checked. A
      // reply that has a top-level "failed" but no pwdmail is therefore reported as a network
      // error, not as a reset failure.
      JSONObject passwordResponse = jsonObject.optJSONObject("pwdmail");

      if (passwordResponse == null) {
        ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
      } else {
        if ("failed".equals(jsonObject.optString("status"))) {
          AuthApiErrors.throwResetPasswordFailure(jsonObject);
        }

        String status = passwordResponse.optString("status");
        if ("success".equals(status)) {
          return passwordResponse;
        } else if ("failed".equals(status)) {
          AuthApiErrors.throwResetPasswordFailure(passwordResponse);
        } else {
          ErrorFactory.throwUnknownError();
        }
      }
    }
    return null;
  }

  /**
   * Refer to
   * {@link ApiService#logout(String, String)}.
   */
  @Override
  public JSONObject logout(String deviceId, String authToken) {
    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("device_id", deviceId);

    JSONObject jsonObject = null;
    // An ApiException with code 403 becomes a session-expired error. Any other code is swallowed,
    // which leaves jsonObject null, so the null check below reports it as a network error.
    try {
      jsonObject = Axonator.getWebClient().postJson(AppUtils.logoutUrl, null, null, jsonParams, authToken);
    } catch (ApiException apiException) {
      if (apiException.getCode() == 403 ) {
        ErrorFactory.throwSessionExpired();
      }
    }

    if (jsonObject == null) {
      ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
    } else {
      if ("failed".equals(jsonObject.optString("status"))) {
        AuthApiErrors.throwLogoutFailure(jsonObject);
      }

      JSONObject logout = jsonObject.optJSONObject("logout");

      if (logout == null) {
        ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
      } else {
        String status = logout.optString("status");
        if ("success".equals(status)) {
          return logout;
        } else if ("failed".equals(status)) {
          AuthApiErrors.throwLogoutFailure(logout);
        } else {
          ErrorFactory.throwUnknownError();
        }
        // Reached only when the helper for a failed or unknown status returns, and then the nested
        // object is returned anyway.
        return logout;
      }
    }
    return null;  }


  /**
   * Refer to {@link ApiService#syncData(String, String, String, ProgressListener, TaskCallback)}.
   */
  @Override
  public JSONObject syncData(String url, String data, String authToken,
                             ProgressListener progressListener, TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback) {

    Map<String, String> jsonParams = new HashMap<>();
    jsonParams.put("data", data);

    // The data map is passed in two argument positions of the GET, and the reply is returned
    // without a status check.
    return Axonator.getWebClient().getJson(url, jsonParams, jsonParams,  authToken);
  }


}
