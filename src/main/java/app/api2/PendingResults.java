package app.api2;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.AvailabilityException;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.Set;

public final class PendingResults {
    private ArrayMap<ApiKey<?>, ConnectionResult> resultsMap = new ArrayMap<>();
    private ArrayMap<ApiKey<?>, String> statusMap = new ArrayMap<>();
    private TaskCompletionSource<Map<ApiKey<?>, String>> taskSource = new TaskCompletionSource<>();
    private int pendingCount;
    private boolean hasFailure;

    /**
     * Called once per key, and pendingCount must start at the number of keys. At zero the task
     * completes: it fails with all results if any result's isSuccess() was false, and otherwise
     * succeeds with the status map.
     */
    public final void putResult(ApiKey<?> apiKey, ConnectionResult result, String status) {
        this.resultsMap.put(apiKey, result);
        this.statusMap.put(apiKey, status);
        this.pendingCount--;
        if (!result.isSuccess()) {
            this.hasFailure = true;
        }
        if (this.pendingCount == 0) {
            if (this.hasFailure) {
                AvailabilityException failure = new AvailabilityException(this.resultsMap);
                this.taskSource.setException(failure);
                return;
            }
            this.taskSource.setResult(this.statusMap);
        }
    }

    public final Set<ApiKey<?>> getKeys() {
        return this.resultsMap.keySet();
    }
}
