package e5;

import java.util.List;

/**
 * Immutable wrapper around a list of m_2 requests.
 */
final class d_2 extends j_2 {
	private final List<m_2> logRequests;
	
	d_2(List<m_2> logRequests) {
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
	public List<m_2> c() {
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
