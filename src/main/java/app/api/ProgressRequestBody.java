package app.api;

import if_.f_2;
import if_.g_2;
import if_.j_2;
import if_.p_2;
import if_.z_2;

import java.io.IOException;

import ue.c0_2;
import ue.x_2;

/**
 * Wraps another body, reporting upload progress as bytes pass through while keeping the wrapped
 * body's type and length.
 */
public class ProgressRequestBody extends c0_2 {

    protected c0_2 delegate;
    protected CountingSink countingSink;
    protected ProgressCallback listener;

    /**
     * A new instance is made on every f() call, so the byte count restarts at zero each time the
     * body is written.
     */
    protected final class CountingSink extends j_2 {

        private long bytesWritten = 0;

        public CountingSink(z_2 delegate) {

            super(delegate);
        }

        @Override
        public void X(f_2 source, long byteCount) throws IOException {

            super.X(source, byteCount);

            bytesWritten += byteCount;

            // Example: 2048 of 8192 bytes gives 100F * 2048 / 8192 = 25. listener must be non-null
            // because it is called unchecked.
            listener.onProgress((int)(100F * bytesWritten/ProgressRequestBody.this.a()));
        }
    }

    public ProgressRequestBody(c0_2 delegate, ProgressCallback listener) {

        this.delegate = delegate;

        this.listener = listener;
    }

    public x_2 b() {

        return delegate.b();
    }

    /**
     * Returns -1 when the wrapped body's length throws.
     */
    public long a() {

        try {

            return delegate.a();

        } catch (IOException e) {

            e.printStackTrace();
            return -1;
        }
    }

    public void f(g_2 sink) throws IOException {

        countingSink = new CountingSink(sink);

        g_2 bufferedSink = p_2.c(countingSink);

        delegate.f(bufferedSink);

        // Flushing pushes any buffered bytes through countingSink, so they are forwarded and
        // counted before f returns.
        bufferedSink.flush();
    }

    public interface ProgressCallback {

        void onProgress(int progress);
    }
}
