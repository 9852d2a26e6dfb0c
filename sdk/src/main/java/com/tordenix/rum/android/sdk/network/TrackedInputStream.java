/*
 * Passes every call through to another InputStream and calls a CompletionListener when a read
 * returns -1 or the stream is closed. Reading to the end and then closing calls the listener
 * twice, so listeners must tolerate repeat calls, which TrackedHttpURLConnection does through its
 * finished flag.
 */
package com.tordenix.rum.android.sdk.network;

import java.io.IOException;
import java.io.InputStream;

public class TrackedInputStream extends InputStream {
    public final CompletionListener listener;
    public final InputStream wrapped;

    public TrackedInputStream(InputStream wrapped, CompletionListener listener) {
        this.wrapped = wrapped;
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int i = wrapped.read();
        if (i == -1) {
            // -1 means end of stream, so the response is complete.
            listener.onComplete();
        }
        return i;
    }

    @Override
    public int read(byte b[]) throws IOException {
        int bytes = wrapped.read(b);
        if (bytes == -1) {
            listener.onComplete();
        }
        return bytes;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int bytes = wrapped.read(b, off, len);
        if (bytes == -1) {
            listener.onComplete();
        }
        return bytes;
    }

    @Override
    public long skip(long bytes) throws IOException {
        // Skipping does not count as reaching the end, even when it skips all remaining bytes.
        return wrapped.skip(bytes);
    }

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        // Notifies before closing the wrapped stream, so a failing close still reports completion.
        listener.onComplete();
        wrapped.close();
    }

    @Override
    public void mark(int readLimit) {
        wrapped.mark(readLimit);
    }

    @Override
    public void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public boolean markSupported() {
        return wrapped.markSupported();
    }
}
