package e5;

import com.google.android.datatransport.cct.internal.AutoBatchedLogRequestEncoder;
import com.google.android.datatransport.cct.internal.LogRequest;
import com.google.auto.value.AutoValue;
import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.util.List;

@AutoValue
public abstract class j_2 {
	public static DataEncoder b() {
		return new JsonDataEncoderBuilder().configureWith(AutoBatchedLogRequestEncoder.CONFIG).ignoreNullValues(true).build();
	}
	
	/**
	 * A null list is rejected by d_2's constructor with NullPointerException.
	 */
	public static j_2 a(List<LogRequest> requests) {
		return new d_2(requests);
	}
	
	public abstract List<LogRequest> c();
}
