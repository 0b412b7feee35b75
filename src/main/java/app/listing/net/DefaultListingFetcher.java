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
import ue.d0_2;

public class DefaultListingFetcher implements ListingFetcher {
	@Override
	public d0_2 fetchListing(final JSONArray moduleAttributes,
	                         final JSONObject unnamedObjects, final String clientSecret, final int page)
			throws ApiException {
		final Map<String, String> queryParams = new HashMap<String, String>();
		// moduleAttributes and unnamedObjects must be non-null; their JSON text becomes the query
		// values.
		queryParams.put("ma", moduleAttributes.toString());
		queryParams.put("uod", unnamedObjects.toString());
		// The page is sent as its decimal string, e.g. 3 becomes "3".
		queryParams.put("page", "" + page);
		
		d0_2 response = Axonator.getWebClient().b(AppUtils.syncAppsUrl, null, null, queryParams, clientSecret);
		
		if (response == null) {
			// A null response is reported through ErrorFactory as a network error.
			ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
		}
		return response;
	}
}
