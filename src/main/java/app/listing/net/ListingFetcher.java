/*
 * Contract for fetching one page of listing data as a raw HTTP response, failing with
 * ApiException.
 */
package app.listing.net;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiException;
import okhttp3.Response;

public interface ListingFetcher {
	Response fetchListing(JSONArray moduleAttributes, JSONObject unnamedObject,
	                  String clientSecret, int page) throws ApiException;
}
