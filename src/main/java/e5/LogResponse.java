package e5;

import android.util.JsonReader;
import android.util.JsonToken;

import com.google.auto.value.AutoValue;

import java.io.IOException;
import java.io.Reader;

@AutoValue
public abstract class LogResponse {
	/**
	 * Returns the number of milliseconds to wait before the next request.
	 */
	public abstract long getNextRequestWaitMillis();
	
	/**
	 * Reads the nextRequestWaitMillis field from a JSON object.
	 *
	 * @throws IOException If reading fails or the field is missing.
	 */
	public static LogResponse fromJson(Reader reader) throws IOException {
		// The object must be a JSON object. Reading stops at the first matching field, so any
		// later duplicate and the rest of the object are never read.
		String nextRequestMillisField = "nextRequestWaitMillis";
		boolean foundNextRequestMillis = false;
		long nextRequestWaitMillis = 0l;
		JsonReader jsonReader = new JsonReader(reader);
		try {
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				if (jsonReader.nextName().equals(nextRequestMillisField)) {
					foundNextRequestMillis = true;
					// The value is accepted either as a quoted string or as a number. A
					// non-numeric string throws NumberFormatException, not IOException.
					if (jsonReader.peek() == JsonToken.STRING) {
						nextRequestWaitMillis = Long.parseLong(jsonReader.nextString());
					} else {
						nextRequestWaitMillis = jsonReader.nextLong();
					}
					break;
				}
				// Fields with any other name are skipped whatever their value type.
				jsonReader.skipValue();
			}
			if (!foundNextRequestMillis) {
				throw new IOException("Response is missing " + nextRequestMillisField + " field.");
			}
			return create(nextRequestWaitMillis);
		} finally {
			// The JsonReader is closed on every path, which also closes the Reader passed in.
			jsonReader.close();
		}
	}
	
	static LogResponse create(long nextRequestWaitMillis) {
		return new AutoValue_LogResponse(nextRequestWaitMillis);
	}
}
