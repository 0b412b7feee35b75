/*
 * Immutable value that holds a list of LogRequest entries. Its equality and hash depend only on
 * that list.
 */
package e5;

import com.google.android.datatransport.cct.internal.LogRequest;

import java.util.List;

/**
 * Immutable wrapper around a list of LogRequest requests.
 */
final class AutoValue_BatchedLogRequest extends BatchedLogRequest {
	private final List<LogRequest> logRequests;
	
	/**
	 * Rejects null here, so equals, hashCode and toString can use the list without checks; the
	 * list is stored as given.
	 */
	AutoValue_BatchedLogRequest(List<LogRequest> logRequests) {
		if (logRequests == null) {
			throw new NullPointerException("Null logRequests");
		}
		this.logRequests = logRequests;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Matches any BatchedLogRequest, not only this class, by comparing through its getter.
		if (o instanceof BatchedLogRequest) {
			BatchedLogRequest that = (BatchedLogRequest) o;
			return this.logRequests.equals(that.getLogRequests());
		}
		return false;
	}
	
	@Override
	public List<LogRequest> getLogRequests() {
		return logRequests;
	}
	
	@Override
	public int hashCode() {
		int h = 1;
		// Multiplies a seed of 1 by 1000003, then XORs in the list hash; an empty list gives
		// 1000003 ^ 1.
		h *= 1000003;
		h ^= this.logRequests.hashCode();
		return h;
	}
	
	@Override
	public String toString() {
		return "BatchedLogRequest{"
				+ "logRequests=" + logRequests
				+ "}";
	}
}
