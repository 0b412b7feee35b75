package e5;

import com.google.android.datatransport.cct.internal.LogRequest;

import java.util.List;

/**
 * Immutable wrapper around a list of LogRequest requests.
 */
final class d_2 extends j_2 {
	private final List<LogRequest> logRequests;
	
	d_2(List<LogRequest> logRequests) {
		// The list itself must be non-null; an empty list is accepted.
		if (logRequests == null) {
			throw new NullPointerException("Null logRequests");
		}
		// The list is stored as passed, so later changes by the caller show through.
		this.logRequests = logRequests;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof j_2) {
			j_2 that = (j_2) o;
			return this.logRequests.equals(that.c());
		}
		return false;
	}
	
	@Override
	public List<LogRequest> c() {
		return logRequests;
	}
	
	@Override
	public int hashCode() {
		int h = 1;
		h *= 1000003;
		// For an empty list the list hash is 1, so h = 1000003 ^ 1 = 1000002.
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
