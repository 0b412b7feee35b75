package paging;

/**
 * Paging and retry settings of one server request: offset and limit select the page of rows,
 * maxRetries is how many times a failed request may be sent again and retryCount how many times it
 * already was.
 */
public class RetryPolicy {

    /** Number of times the request has been sent again after a failure. */
    public int retryCount;

    /** Highest number of repeats after a failure; 0 sends the request once. */
    public int maxRetries;

    /** Index of the first row of the page. */
    public int offset;

    /** Number of rows in a page. */
    public int limit = 10;

    public RetryPolicy() {
    }

    /**
     * True while a failed request may still be sent again.
     */
    public boolean canRetry() {
        return retryCount < maxRetries;
    }

    @Override
    public String toString() {
        return "RetryPolicy{offset=" + offset + ", limit=" + limit + ", retryCount=" + retryCount
                + ", maxRetries=" + maxRetries + "}";
    }
}
