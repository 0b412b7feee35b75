/*
 * Sends HTTP requests through one shared OkHttp client and turns the replies into JSONObjects or
 * ErrorFactory errors. Each request method builds the URL with query parameters, adds caller
 * headers and then the fixed device headers, stores the call in pendingCalls under baseUrl, runs
 * it synchronously and removes the entry afterwards. The JSON methods pass the status code and
 * body through handleStatus and handleResponse, then save cookies into ClientPrefs and log the
 * server version header. execute skips the status checks and hands the open Response to its
 * caller.
 */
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

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One shared client per process, reached through getInstance(). Each request registers its call in
 * pendingCalls under the caller's tag string so cancel(tag) can cancel it.
 */
public class ApiClient2 implements ApiClient {
	
	/**
	 * Built lazily by getInstance(), which is synchronized so that concurrent first calls create
	 * only one client.
	 */
	private static ApiClient2 instance;
	private OkHttpClient client;
	// Calls in flight, keyed by the caller's tag so they can be cancelled
	private Map<String,Call> pendingCalls = java.util.Collections.synchronizedMap(new HashMap<>());
	/**
	 * Read once, when the singleton is constructed, and sent as the Device-Id header on every
	 * request.
	 */
	private String deviceId = DeviceIdentity.getDeviceId(Axonator.getContext());

	/**
	 * The 15-minute connect, read and write timeouts apply to every call made here, including
	 * large multipart uploads, and AuthHeaderInterceptor runs on each of them.
	 */
	private ApiClient2() {
		client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.MINUTES)
                .readTimeout(15, TimeUnit.MINUTES)
                .writeTimeout(15, TimeUnit.MINUTES)
                .addInterceptor(new AuthHeaderInterceptor())
                .build();
	}

	/**
	 * Parses the body as JSON and acts only when status is "failed": a blank error_code returns
	 * quietly, "AX_ERR_99" throws subscription expired, "DC_ERR_108" throws update required with
	 * the body's reason field, and any other code falls out of the switch and returns. A body that
	 * is not valid JSON goes to throwNetworkError.
	 */
	public static void handleResponse(String body, Response response){
		JSONObject bodyJsonObj = null;
		try {
			bodyJsonObj = new JSONObject(body);
		} catch (JSONException e) {
			ErrorFactory.throwNetworkError(e);
		}

		if (body == null){
			ErrorFactory.throwNetworkError(new JSONException("Empty response body"));
		}
		// optString returns an empty string for a missing key, so a body without status never
		// matches "failed" and passes.
		String status = bodyJsonObj.optString("status");
		String errorCode = bodyJsonObj.optString("error_code");

		if("failed".equals(status)){
			if (AppUtils2.isBlank(errorCode)){
				return;
			}
			switch (errorCode){
				case "AX_ERR_99":
					ErrorFactory.throwSubscriptionExpired();
					break;
				case "DC_ERR_108":
					ErrorFactory.throwUpdateRequired(bodyJsonObj.optString("reason"));
			}
		}
	}
	
	/**
	 * Reads the Web-App-Version header, null when the server omits it, and logs it at debug level.
	 */
	private void logServerVersion(Response response) {
		
		String webAppVersion = response.header("Web-App-Version");
		
		Logger.debug("AxWebClient", "Server version: "+webAppVersion);
	}

	/**
	 * 200 and 201 go on to the body checks, 401 throws session expired and 403 throws forbidden.
	 * Any other code throws an HTTP error; a 500, for example, reaches throwHttpError(500,
	 * message).
	 */
	public static void handleStatus(String body, Response response){

		int responseCode = response.code();

		if(responseCode == HTTP_OK) {
			handleResponse(body,response);
		}else if (responseCode == HTTP_CREATED){
			handleResponse(body,response);
		}else if(responseCode == HTTP_UNAUTHORIZED){
			ErrorFactory.throwSessionExpired();
		}else if(responseCode == HTTP_FORBIDDEN){
			ErrorFactory.throwForbidden();
		}else {
			ErrorFactory.throwHttpError(responseCode,response.message());
		}
	}

	
	/**
	 * Looser than handleStatus: only 200 reaches handleResponse, 401 and 403 throw, and every
	 * other code, 201 included, returns without error.
	 */
	public static void checkStatus(String body, Response response){

		int responseCode = response.code();

		if(responseCode == HTTP_OK) {
			handleResponse(body,response);
		}else if(responseCode == HTTP_UNAUTHORIZED){
			ErrorFactory.throwSessionExpired();
		}else if(responseCode == HTTP_FORBIDDEN){
			ErrorFactory.throwForbidden();
		} 
	}
	
	public static synchronized ApiClient2 getInstance(){
		if(instance == null) {
			instance = new ApiClient2();
		}
		return instance;
	}

	/**
	 * These headers are added after the caller's headers with addHeader, which appends, so a
	 * caller header with the same name is sent alongside these values.
	 */
	private void addHeaders(Request.Builder builder) {
		// http.agent is set by the Android runtime; elsewhere okhttp supplies its own User-Agent.
		String agent = System.getProperty("http.agent");
		if (agent != null) builder.addHeader("User-Agent", agent);
		builder.addHeader("Host-App-Version", "2.0.0.8293");
		builder.addHeader("Device-Type", AppUtils.platformName);
		builder.addHeader("Device-OS-Version", DeviceInfo.getOsVersion());
		builder.addHeader("Device-Model", DeviceInfo.getModel());
		builder.addHeader("Device-Id", deviceId);
		builder.addHeader("Referer", AppUtils.appServerUrl);
		builder.addHeader("X-Requested-With", "XMLHttpRequest");
		builder.addHeader("Android-Client-Version", "2.0.0.8293");

	}

	/**
	 * Keeps each Set-Cookie value up to its first semicolon, dropping attributes. For
	 * "sessionid=abc; Path=/", val is "sessionid=abc", the split gives two parts, and since the
	 * name contains "session", setSessionId("abc") runs. All pairs are joined as "a=1;b=2;" and
	 * replace the stored cookie string; a response with no Set-Cookie headers leaves the stored
	 * values alone.
	 */
	private void saveCookies(Response response){

		ClientPrefs clientPrefs = new ClientPrefs(Axonator.getContext());

		// Save cookies
		List<String> cks = response.headers("Set-Cookie");
		if (cks.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (String cookie : cks) {
				int end = cookie.indexOf(";");
				// A cookie with no semicolon, or one starting with it, is skipped entirely: it is
				// neither stored nor joined.
				if (end > 0) {
					String val = cookie.substring(0, end);
					String[] ck = val.split("=");
					// A value that itself holds "=" splits into more than two parts, so it skips
					// the csrf, session and ishout setters but still goes into the joined string.
					if (ck.length == 2 && ck[0].contains("csrf")) {
						clientPrefs.setCsrf(ck[1]);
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

	/**
	 * Cancels and forgets only the call currently stored under the key; an unknown key does
	 * nothing. The request method then sees the cancel through its isCanceled checks or through a
	 * failed execute().
	 */
	@Override
	public void cancel(String baseUrl){
		// Cancels the pending call stored under this key
		Call pendingCall = pendingCalls.get(baseUrl);

		if (pendingCall != null){
			pendingCall.cancel();
			pendingCalls.remove(baseUrl);
		}
	}
	/**
	 * Posts a form-encoded body and returns the Response unread; no status checks run, so 4xx and
	 * 5xx replies come back as ordinary responses that the caller must read and close. A null or
	 * empty formData still sends a POST with an empty form.
	 */
	@Override
	public Response execute(String url, Map<String, String> params, Map<String, String> headersMap, Map<String, String> formData, String baseUrl) throws ApiException {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}

		FormBody.Builder formBuilder = new FormBody.Builder();

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				formBuilder.add(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		Request.Builder builder = new Request.Builder();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.addHeader(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.url(urlBuilder.build())
				.post(formBuilder.build());

		Call call = client.newCall(builder.build());

		// Only one call per key is tracked. A later request with the same baseUrl replaces this
		// entry, and this call then cannot be cancelled through cancel(tag).
		pendingCalls.put(baseUrl,call);
		try {
			// Catches a cancel that arrived between newCall and this point, before any network
			// work starts.
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}
			// Blocks the calling thread until the response headers arrive or a timeout fires.
			Response response = call.execute();

			saveCookies(response);

			logServerVersion(response);

			// Cleared before the late cancel check, so a call that is cancelled late leaves no
			// entry behind.
			pendingCalls.remove(baseUrl);
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				// The response is closed before throwing, so a reply that arrived after a cancel
				// still releases its connection.
				response.close();
				ErrorFactory.throwCancelled();
			}

			return response;

		} catch (IOException e) {
			// Connection failures, timeouts and cancels during execute() arrive as IOException and
			// become a connection error.
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.createConnectionError();
		} catch (Exception e){
			// Any other exception is converted through ErrorFactory.fromThrowable.
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}

	}

	/**
	 * Follows the same path as execute, but reads the whole body to a string, runs handleStatus on
	 * it and then parses it again for the return value. Because handleStatus runs first, an error
	 * status throws before cookies from that response are saved.
	 */
	@Override
	public JSONObject postJson(String url, Map<String, String> params, Map<String, String> headersMap, Map<String, String> formData, String baseUrl) {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}

		FormBody.Builder formBuilder = new FormBody.Builder();

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				formBuilder.add(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		Request.Builder builder = new Request.Builder();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.addHeader(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.url(urlBuilder.build())
				.post(formBuilder.build());

        Call call = client.newCall(builder.build());

		pendingCalls.put(baseUrl,call);
		try {
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}
			Response response = call.execute();

			// string() reads the whole body into memory and closes it, so the text must be kept
			// here for both the checks and the parse.
			String responseBody = response.body().string();

			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}


			// This is a second parse; handleResponse already built a JSONObject from the same text
			// for its checks.
			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.createConnectionError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}

	/**
	 * GET variant of postJson: it sends no form body but uses the same status, cookie and cancel
	 * handling.
	 */
	@Override
	public JSONObject getJson(String url, Map<String, String> params, Map<String, String> headersMap, String baseUrl) {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}

		Request.Builder builder = new Request.Builder();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.addHeader(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.url(urlBuilder.build());

        Call call = client.newCall(builder.build());

		pendingCalls.put(baseUrl,call);
		try {
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}
			Response response = call.execute();

			String responseBody = response.body().string();

			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}


			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.createConnectionError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}

	/**
	 * Same as postJson, except that the form body is sent with PUT.
	 */
	@Override
	public JSONObject putJson(String url, Map<String, String> params, Map<String, String> headersMap, Map<String, String> formData, String baseUrl) {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}

		FormBody.Builder formBuilder = new FormBody.Builder();

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				formBuilder.add(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		Request.Builder builder = new Request.Builder();

		if (headersMap != null) {
			for (Map.Entry<String, String> h : headersMap.entrySet()) {
				builder.addHeader(h.getKey(), h.getValue());
			}
		}

		addHeaders(builder);

		builder.url(urlBuilder.build())
				.put(formBuilder.build());

		Call call = client.newCall(builder.build());

		pendingCalls.put(baseUrl,call);
		try {
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}
			Response response = call.execute();

			String responseBody = response.body().string();

			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}


			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			Logger.recordException(e);
			throw ErrorFactory.createConnectionError();
		} catch (Exception e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}


	/**
	 * Builds a multipart form, formData fields first and then one part per file path, and wraps it
	 * in ProgressRequestBody so the listener receives percentages while the body is written. It
	 * posts with the same status, cookie and cancel handling as postJson. FileNotFoundException
	 * becomes a file-not-found error, other IOExceptions become a connection error, and JSON
	 * failures go through fromThrowable.
	 */
	@Override
	public JSONObject uploadFiles(String url, Map<String, String> params, Map<String, String> headersMap,
								  Map<String, String> formData, List<String> files, final ProgressListener listener,String baseUrl) {
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();

		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				urlBuilder.addQueryParameter(param.getKey(), param.getValue());
			}
		}

		MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM);

		if(formData != null ){

			for (Map.Entry<String, String> formDataItem : formData.entrySet()) {
				multipartBuilder.addFormDataPart(formDataItem.getKey(), formDataItem.getValue());
			}
		}

		Logger.debug(" Syncing Process: ", "Adding Files to multipart");
		// Each file becomes a part, its mime type taken from the file extension
		for (String filePath : files) {

			File file = new File(filePath);

			// The extension is taken from the path text, so "/x/photo.jpg" gives "jpg"; an
			// extension the map does not know yields a null type, and that part is sent without a
			// Content-Type.
			String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

			MediaType mediaType = type != null ? MediaType.parse(type) : null;

			// Both the field name and the filename are the file's bare name, so two paths ending
			// in the same name produce two parts with the same field name.
			multipartBuilder.addFormDataPart(file.getName(),file.getName(), RequestBody.create(file, mediaType));
		}
			Logger.debug(" Syncing Process: ", "Completion of  Files to multipart");

			Request.Builder builder = new Request.Builder();

			if (headersMap != null) {
				for (Map.Entry<String, String> h : headersMap.entrySet()) {
					builder.addHeader(h.getKey(), h.getValue());
				}
			}

			addHeaders(builder);

			// The body reports whole-number percentages, which are forwarded to the listener's
			// float method and dropped when no listener was given.
			ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBuilder.build(), new ProgressRequestBody.ProgressCallback() {
				public void onProgress(int progress) {

					if (listener != null) {
						listener.onProgress(progress);
					}
				}
			});

            builder.url(urlBuilder.build()).post(progressRequestBody);

			Call call = client.newCall(builder.build());

			pendingCalls.put(baseUrl,call);
		try {
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}
			Response response = call.execute();

			String responseBody = response.body().string();

			// Logs the full response line and body text at debug level before any status check can
			// throw.
			Logger.debug(" Syncing Process: Response", response.toString()+"\nbody:"+responseBody);
			handleStatus(responseBody, response);

			saveCookies(response);

			logServerVersion(response);

			pendingCalls.remove(baseUrl);
			if(call.isCanceled()){
				pendingCalls.remove(baseUrl);
				ErrorFactory.throwCancelled();
			}
			pendingCalls.remove(baseUrl);
			return new JSONObject(responseBody);

		} catch (IOException e) {
			e.printStackTrace();
			if(e instanceof FileNotFoundException){
				throw ErrorFactory.createFileNotFoundError();
			}else {
				throw ErrorFactory.createConnectionError();
			}
		} catch (JSONException e){
			e.printStackTrace();
			throw ErrorFactory.fromThrowable(e);
		}
	}
}
