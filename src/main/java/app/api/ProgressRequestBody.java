package app.api;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Wraps another body, reporting upload progress as bytes pass through while keeping the wrapped
 * body's type and length.
 */
public class ProgressRequestBody extends RequestBody {

    protected RequestBody delegate;
    protected CountingSink countingSink;
    protected ProgressCallback listener;

    /**
     * A new instance is made on every writeTo() call, so the byte count restarts at zero each time the
     * body is written.
     */
    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {

            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {

            super.write(source, byteCount);

            bytesWritten += byteCount;

            // Example: 2048 of 8192 bytes gives 100F * 2048 / 8192 = 25. listener must be non-null
            // because it is called unchecked.
            listener.onProgress((int)(100F * bytesWritten/ProgressRequestBody.this.contentLength()));
        }
    }

    public ProgressRequestBody(RequestBody delegate, ProgressCallback listener) {

        this.delegate = delegate;

        this.listener = listener;
    }

    public MediaType contentType() {

        return delegate.contentType();
    }

    /**
     * Returns -1 when the wrapped body's length throws.
     */
    public long contentLength() {

        try {

            return delegate.contentLength();

        } catch (IOException e) {

            e.printStackTrace();
            return -1;
        }
    }

    public void writeTo(BufferedSink sink) throws IOException {

        countingSink = new CountingSink(sink);

        BufferedSink bufferedSink = Okio.buffer(countingSink);

        delegate.writeTo(bufferedSink);

        // Flushing pushes any buffered bytes through countingSink, so they are forwarded and
        // counted before writeTo returns.
        bufferedSink.flush();
    }

    public interface ProgressCallback {

        void onProgress(int progress);
    }
}
