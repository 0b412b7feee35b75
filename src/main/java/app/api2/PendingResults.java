package app.api2;

import java.util.Map;
import java.util.Set;

public final class PendingResults {
    private l.a_2<ApiKey<?>, u5.a_2> resultsMap;
    private l.a_2<ApiKey<?>, String> statusMap;
    private x6.l_2<Map<ApiKey<?>, String>> taskSource;
    private int pendingCount;
    private boolean hasFailure;

    /**
     * Called once per key, and pendingCount must start at the number of keys. At zero the task
     * completes: it fails with all results if any result's j() was false, and otherwise succeeds
     * with the status map.
     */
    public final void putResult(ApiKey<?> apiKey, u5.a_2 result, String status) {
        this.resultsMap.put(apiKey, result);
        this.statusMap.put(apiKey, status);
        this.pendingCount--;
        if (!result.j()) {
            this.hasFailure = true;
        }
        if (this.pendingCount == 0) {
            if (this.hasFailure) {
                v5.c_2 failure = new v5.c_2(this.resultsMap);
                this.taskSource.b(failure);
                return;
            }
            this.taskSource.c(this.statusMap);
        }
    }

    public final Set<ApiKey<?>> getKeys() {
        return this.resultsMap.keySet();
    }
}
