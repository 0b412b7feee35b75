/*
 * Immutable map key built from an Api, its options and a key string. equals compares all three
 * with null-tolerant equality, and hashCode returns a value computed once from the same three, so
 * equal keys always hash alike.
 */
package app.api2;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class ApiKey<O extends Api.ApiOptions> {
    private final int hash;
    private final Api<O> api;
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
        return Objects.equal(this.api, apiKey.api) && Objects.equal(this.options, apiKey.options) && Objects.equal(this.keyString, apiKey.keyString);
    }

    private ApiKey(Api<O> api, O options, String keyString) {
        this.api = api;
        this.options = options;
        this.keyString = keyString;
        // Caching the hash holds because all three fields are final; if equals ever compares a
        // different set of fields, this line must change with it.
        this.hash = Objects.hashCode(this.api, this.options, this.keyString);
    }

    public static <O extends Api.ApiOptions> ApiKey<O> of(Api<O> api, O options, String keyString) {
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
