/*
 * Sends one page of a sync request through the shared web client and returns the raw response. The
 * module attributes and unnamed objects go as JSON text and the page as a number, under the query
 * keys "ma", "uod" and "page", with the client secret passed alongside. A null response is
 * reported through ErrorFactory.throwNetworkError.
 */
package app.listing.net;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiException;
import app.api.ErrorFactory;
import app.util.AppUtils;
import okhttp3.Response;

public class DefaultListingFetcher implements ListingFetcher {
	@Override
	public Response fetchListing(final JSONArray moduleAttributes,
	                         final JSONObject unnamedObjects, final String clientSecret, final int page)
			throws ApiException {
		final Map<String, String> queryParams = new HashMap<String, String>();
		queryParams.put("ma", moduleAttributes.toString());
		queryParams.put("uod", unnamedObjects.toString());
		// The page goes as its decimal string, so page 3 is sent as "3".
		queryParams.put("page", "" + page);
		
		Response response = Axonator.getWebClient().execute(AppUtils.syncAppsUrl, null, null, queryParams, clientSecret);
		
		if (response == null) {
			ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
		}
		return response;
	}
}
