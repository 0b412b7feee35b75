/*
 * Returns a new DefaultListingFetcher on each call and keeps no state.
 */
package app.listing.net;

public class ListingFetcherFactory {
	public ListingFetcher createFetcher() {
		return new DefaultListingFetcher();
	}
}
