/*
 * Declares the web client the request layer uses: a raw execute that returns the OkHttp Response
 * and throws ApiException, JSON-returning post, get and put calls, and a file upload that reports
 * through a ProgressListener.
 */
package app.api;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import okhttp3.Response;

/**
 *
 * Web client used to make API requests
 */

public interface ApiClient {
    /**
     * Calls are cancelled by their tag string; WebRequestCanceller forwards the tag it was given.
     */
    void cancel(String tag);
    Response execute(String name, Map<String, String> query, Map<String, String> headers, Map<String, String> body, String operationName) throws app.api.ApiException;
    JSONObject postJson(String url, Map<String, String> query, Map<String, String> headers, Map<String, String> body, String name) ;
    JSONObject getJson(String url, Map<String, String> query, Map<String, String> headers, String name) ;
    JSONObject putJson(String url, Map<String, String> query, Map<String, String> headers, Map<String, String> body, String name);
    JSONObject uploadFiles(String url, Map<String, String> query, Map<String, String> headers, Map<String, String> body, List<String> files, ProgressListener progressListener, String name);
}
