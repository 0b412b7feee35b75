package app.api;

import static java.net.HttpURLConnection.HTTP_CREATED;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.webkit.MimeTypeMap;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfo;
import app.logging.Logger;
import app.prefs.ClientPrefs;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceIdentity;

import ue.b0_2;
import ue.c0_2;
import ue.d0_2;
import ue.e_2;
import ue.s_2;
import ue.v_2;
import ue.x_2;
import ue.y_2;
import ue.z_2;

/**
 * One shared client per process, reached through getInstance(). Each request registers its call in
 * pendingCalls under the caller's baseUrl string so setBaseUrl can cancel it.
 */
public class ApiClient2 implements ApiClient {
	
	private static ApiClient2 instance;
	private z_2 client;
	// Calls in flight, keyed by the caller's tag so they can be cancelled
	private Map<String,ue.e_2> pendingCalls = new HashMap<>();
	/**
	 * Read once when the instance is built and sent unchanged in the Device-Id header of every
	 * request.
	 */
	private String deviceId = DeviceIdentity.getDeviceId(Axonator.getContext());

	private ApiClient2() {
		client = new z_2.a_2()
                .d(15, TimeUnit.MINUTES)
                .I(15, TimeUnit.MINUTES)
                .J(15, TimeUnit.MINUTES)
                .a(new ClientInterceptor())
                .b();
	}

	/**
	 * A "failed" status with an empty error_code is ignored. Only AX_ERR_99 and DC_ERR_108 are
	 * mapped, and any other code passes through with no error raised.
	 */
	public static void handleResponse(String body, d0_2 response){
		JSONObject bodyJsonObj = null;
		try {
			bodyJsonObj = new JSONObject(body);
		} catch (JSONException e) {
			ErrorFactory.parseError(e);
		}

		if (body == null){
			ErrorFactory.emptyResponse();
		}
		String status = bodyJsonObj.optString("status");
		String errorCode = bodyJsonObj.optString("error_code");

		if("failed".equals(status)){
			if (AppUtils2.isEmpty(errorCode)){
				return;
			}
			switch (errorCode){
				case "AX_ERR_99":
					ErrorFactory.serverFailure();
					break;
				case "DC_ERR_108":
					ErrorFactory.requestFailed(bodyJsonObj.optString("reason"));
			}
		}
	}
	
	private void logServerVersion(d0_2 response) {
		
		String webAppVersion = response.S("Web-App-Version");
		
		Logger.debug("AxWebClient", "Server version: "+webAppVersion);
	}

	/**
	 * Both 200 and 201 go on to body inspection. 401 and 403 have their own errors, and every
	 * other code becomes httpError carrying the numeric code.
	 */
	public static void handleStatus(String body, d0_2 response){

		int responseCode = response.z();

		if(responseCode == HTTP_OK) {
			handleResponse(body,response);
		}else if (responseCode == HTTP_CREATED){
			handleResponse(body,response);
		}else if(responseCode == HTTP_UNAUTHORIZED){
			ErrorFactory.unauthorized();
		}else if(responseCode == HTTP_FORBIDDEN){
			ErrorFactory.forbidden();
		}else {
			ErrorFactory.httpError(responseCode,response.d0());
		}
	}

	
	/**
	 * Unlike handleStatus, only 200, 401 and 403 are acted on. Any other code, 201 included,
	 * returns without raising anything.
	 */
	public static void checkStatus(String body, d0_2 response){

		int responseCode = response.z();

		if(responseCode == HTTP_OK) {
			handleResponse(body,response);
		}else if(responseCode == HTTP_UNAUTHORIZED){
			ErrorFactory.unauthorized();
		}else if(responseCode == HTTP_FORBIDDEN){
			ErrorFactory.forbidden();
		} 
	}
	
	public static ApiClient2 getInstance(){
		if(instance == null) {
			instance = new ApiClient2();
		}
		return instance;
	}

	/**
	 * These headers are added after any caller-supplied headers. Host-App-Version and
	 * Android-Client-Version carry the same string, so change them together.
	 */
	private void addHeaders(b0_2.a_2 builder) {
		builder.a("User-Agent", System.getProperty("http.agent"));
		builder.a("Host-App-Version", "2.0.0.8293");
		builder.a("Device-Type", AppUtils.deviceType);
		builder.a("Device-OS-Version", DeviceInfo.getOsVersion());
		builder.a("Device-Model", DeviceInfo.getModel());
		builder.a("Device-Id", deviceId);
		builder.a("Referer", AppUtils.referer);
		builder.a("X-Requested-With", "XMLHttpRequest");
		builder.a("Android-Client-Version", "2.0.0.8293");

	}

	/**
	 * Example: "csrftoken=abc; Path=/" gives val "csrftoken=abc", which stores csrf "abc" and adds
	 * "csrftoken=abc;" to the cookie string. Names are matched by substring, so one cookie can set
	 * more than one field.
	 */
	private void saveCookies(d0_2 response){

		ClientPrefs clientPrefs = new ClientPrefs(Axonator.getContext());

		// Save cookies
		List<String> cks = response.W("Set-Cookie");
		// With no Set-Cookie headers the previously saved cookie string is kept.
		if (cks.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (String cookie : cks) {
				int end = cookie.indexOf(";");
				// A cookie with no ';', or one starting with ';', is skipped entirely and not
				// added to the saved string.
				if (end > 0) {
					String val = cookie.substring(0, end);
					String[] ck = val.split("=");
					// A value that itself contains '=' splits into more than two parts. It is then
					// not stored as csrf, session or ishout, but it still goes into the cookie
					// string.
					if (ck.length == 2 && ck[0].contains("csrf")) {
						String csrf = ck[1];
						clientPrefs.setCsrf(csrf);
					}
					if (ck.length == 2 && ck[0].contains("session")) {
						clientPrefs.setSessionId(ck[1]);
					}
					if (ck.length == 2 && ck[0].contains("ishout"))
						clientPrefs.setIshout(ck[1]);
					stringBuilder.append(val)
							.append(";");
				}
			}
			clientPrefs.setCookie(stringBuilder.toString());
		}
	}

	@Override
	public void setBaseUrl(String baseUrl){
		// Cancels the pending call stored under this key
		e_2 pendingCall = pendingCalls.get(baseUrl);

		// Does nothing when no call is stored under this key.
		if (pendingCall != null){
			pendingCall.cancel();
			pendingCalls.remove(baseUrl);
		}
	}
	@Override
	public d0_2 execute(String url, Map<String, String> params, Map<String, String> headersMap, Map<String, String> formData, String baseUrl) throws ApiException {
		v_2.a_2 urlBuilder = v_2.l(url).j();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.a(param.getKey(), param.getValue());
			}
		}

		// A form body is built even when formData is null, so the request always carries one,
		// possibly empty.
		s_2.a_2 formBuilder = new s_2.a_2();

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				formBuilder.a(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		b0_2.a_2 builder = new b0_2.a_2();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.a(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.k(urlBuilder.b())
				.g(formBuilder.b());

		e_2 call = client.c(builder.b());

		// Only one call per key is tracked. A later request with the same baseUrl replaces this
		// entry, and this call then cannot be cancelled through setBaseUrl.
		pendingCalls.put(baseUrl,call);
		try {
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}
			d0_2 response = call.a();

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			// Checked again after the response arrives, so a cancel that lands mid-request is
			// still reported.
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}

			return response;

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.networkError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}

	}

	@Override
	public JSONObject postJson(String url, Map<String, String> params, Map<String, String> headersMap, Map<String, String> formData, String baseUrl) {
		v_2.a_2 urlBuilder = v_2.l(url).j();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.a(param.getKey(), param.getValue());
			}
		}

		s_2.a_2 formBuilder = new s_2.a_2();

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				formBuilder.a(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		b0_2.a_2 builder = new b0_2.a_2();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.a(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.k(urlBuilder.b())
				.g(formBuilder.b());

        e_2 call = client.c(builder.b());

		pendingCalls.put(baseUrl,call);
		try {
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}
			d0_2 response = call.a();

			String responseBody = response.a().B();

			// handleStatus runs before saveCookies and logServerVersion.
			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}


			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.networkError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}

	@Override
	public JSONObject getJson(String url, Map<String, String> params, Map<String, String> headersMap, String baseUrl) {
		v_2.a_2 urlBuilder = v_2.l(url).j();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.a(param.getKey(), param.getValue());
			}
		}

		b0_2.a_2 builder = new b0_2.a_2();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.a(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.k(urlBuilder.b());

        e_2 call = client.c(builder.b());

		pendingCalls.put(baseUrl,call);
		try {
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}
			d0_2 response = call.a();

			String responseBody = response.a().B();

			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}


			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.networkError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}

	@Override
	public JSONObject putJson(String url, Map<String, String> params, Map<String, String> headersMap, Map<String, String> formData, String baseUrl) {
		v_2.a_2 urlBuilder = v_2.l(url).j();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.a(param.getKey(), param.getValue());
			}
		}

		s_2.a_2 formBuilder = new s_2.a_2();

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				formBuilder.a(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		b0_2.a_2 builder = new b0_2.a_2();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.a(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.k(urlBuilder.b())
				.h(formBuilder.b());

		e_2 call = client.c(builder.b());

		pendingCalls.put(baseUrl,call);
		try {
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}
			d0_2 response = call.a();

			String responseBody = response.a().B();

			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}


			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.networkError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}


	@Override
	public JSONObject uploadFiles(String url, Map<String, String> params, Map<String, String> headersMap,
								  Map<String, String> formData, List<String> files, final ProgressListener listener,String baseUrl) {
		v_2.a_2 urlBuilder = v_2.l(url).j();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.a(param.getKey(), param.getValue());
			}
		}

		// Form fields become plain parts, and each file is added after them as its own part.
		y_2.a_2 multipartBuilder = new y_2.a_2()
				.e(y_2.k);

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				multipartBuilder.a(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		Logger.debug(" Syncing Process: ", "Adding Files to multipart");
		// Each file becomes a part, its mime type taken from the file extension
		for (String filePath : files) {

			File file = new File(filePath);

			String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
			// The type comes from the extension, e.g. "photo.jpg" gives "jpg" and then
			// "image/jpeg". The file's name is used as both the part name and the filename.
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

			x_2 mediaType = x_2.e(type);

			multipartBuilder.b(file.getName(),file.getName(), c0_2.c(file, mediaType));
		}
			Logger.debug(" Syncing Process: ", "Completion of  Files to multipart");

			b0_2.a_2 builder = new b0_2.a_2();

			if (headersMap != null) {
				for (Map.Entry<String, String> h : headersMap.entrySet()) {
					builder.a(h.getKey(), h.getValue());
				}
			}

			addHeaders(builder);

			ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBuilder.d(), new ProgressRequestBody.ProgressCallback() {
				public void onProgress(int progress) {

					if (listener != null) {
						listener.onProgress(progress);
					}
				}
			});

            builder.k(urlBuilder.b()).g(progressRequestBody);

			e_2 call = client.c(builder.b());

			pendingCalls.put(baseUrl,call);
		try {
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}
			d0_2 response = call.a();

			String responseBody = response.a().B();

			Logger.debug(" Syncing Process: Response", response.toString()+"\nbody:"+responseBody);
			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.B()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.cancelled();
			}
			pendingCalls.remove(baseUrl);
			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			// A missing file surfaces here when the body is written, and gets its own error.
			if(e instanceof FileNotFoundException){
				throw ErrorFactory.fileNotFound();
			}else {
				throw ErrorFactory.networkError();
			}
		} catch (JSONException e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}
}
