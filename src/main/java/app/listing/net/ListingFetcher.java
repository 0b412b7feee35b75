package app.listing.net;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiException;
import ue.d0_2;

public interface ListingFetcher {
	/**
	 * Fetches one page of the listing for the given attributes and objects.
	 */
	d0_2 fetchListing(JSONArray moduleAttributes, JSONObject unnamedObject,
	                  String clientSecret, int page) throws ApiException;
}
