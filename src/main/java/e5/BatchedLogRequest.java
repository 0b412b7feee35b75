/*
 * Wraps a list of LogRequest values as one batch and supplies the JSON encoder that writes it;
 * create() hands the list to the value class.
 */
package e5;

import com.google.android.datatransport.cct.internal.AutoBatchedLogRequestEncoder;
import com.google.android.datatransport.cct.internal.LogRequest;
import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

@AutoValue
public abstract class BatchedLogRequest {
	/**
	 * The encoder is configured from the batched-request encoder config and leaves null-valued
	 * fields out of the JSON instead of writing null.
	 */
	public static DataEncoder createDataEncoder() {
		return new JsonDataEncoderBuilder().configureWith(AutoBatchedLogRequestEncoder.CONFIG).ignoreNullValues(true).build();
	}
	
	/**
	 * A null list is rejected by AutoValue_BatchedLogRequest's constructor with NullPointerException.
	 */
	public static BatchedLogRequest create(List<LogRequest> requests) {
		return new AutoValue_BatchedLogRequest(requests);
	}
	
	public abstract List<LogRequest> getLogRequests();
}
