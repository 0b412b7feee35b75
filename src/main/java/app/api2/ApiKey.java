package app.api2;

public final class ApiKey<O extends v5.a_2.d_2> {
    private final int hash;
    private final v5.a_2<O> api;
    private final O options;
    private final String keyString;

    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object == this) {
            return true;
        }
        if (!(object instanceof ApiKey)) {
            return false;
        }
        ApiKey apiKey = (ApiKey)object;
        return x5.p_2.a(this.api, apiKey.api) && x5.p_2.a(this.options, apiKey.options) && x5.p_2.a(this.keyString, apiKey.keyString);
    }

    /**
     * hash is computed once from the same three final fields that equals compares, so hashCode
     * stays consistent and never goes stale.
     */
    private ApiKey(v5.a_2<O> api, O options, String keyString) {
        this.api = api;
        this.options = options;
        this.keyString = keyString;
        this.hash = x5.p_2.b(this.api, this.options, this.keyString);
    }

    /**
     * Keys built from equal api, options and keyString are equal and hash alike.
     */
    public static <O extends v5.a_2.d_2> ApiKey<O> of(v5.a_2<O> api, O options, String keyString) {
        return new ApiKey<>(api, options, keyString);
    }

    public final String getApiName() {
        return this.api.c();
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
