/*
 * Marks an operation as coming from the user or the server, with optional query parameters and a
 * tagged flag. USER and SERVER are shared untagged instances with null parameters, and
 * fromServerQuery builds tagged server sources.
 */
package operation;

import t8.h_2;

public class OperationSource {

    public static final OperationSource USER = new OperationSource(Source.User, null, false);
    public static final OperationSource SERVER = new OperationSource(Source.Server, null, false);

    private final Source source;
    private final h_2 queryParams;
    private final boolean tagged;

    /**
     * Source is private, so outside callers can pass only null here; they rely on the constants or
     * fromServerQuery instead.
     */
    public OperationSource(Source source, h_2 queryParams, boolean tagged) {
        this.source = source;
        this.queryParams = queryParams;
        this.tagged = tagged;
    }

    public static OperationSource fromServerQuery(h_2 queryParams) {
        return new OperationSource(Source.Server, queryParams, true);
    }

    public h_2 getQueryParams() {
        return queryParams;
    }

    public boolean isFromUser() {
        return this.source == Source.User;
    }

    public boolean isTagged() {
        return tagged;
    }

    @Override
    public String toString() {
        return "OperationSource{" +
                "source=" + source +
                ", queryParams=" + queryParams +
                ", tagged=" + tagged +
                '}';
    }

    private enum Source {
        User,
        Server
    }
}
