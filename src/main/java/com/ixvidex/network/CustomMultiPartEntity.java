/*
 * Wraps a multipart request body so every byte written to the output stream is counted and
 * reported to a progress listener. When the entity is written, writeTo puts a CountingOutputStream
 * around the real stream and lets the parent class write the parts through it. Each write adds its
 * byte count to a running total and passes the new total to the listener.
 */
package com.ixvidex.network;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class CustomMultiPartEntity extends MultipartEntity {

    /**
     * Handed to each CountingOutputStream that writeTo creates; it is called on every write
     * without a null check, so it must not be null.
     */
    private final ProgressListener listener;

    public CustomMultiPartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    public CustomMultiPartEntity(final HttpMultipartMode mode,
                                 final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public CustomMultiPartEntity(HttpMultipartMode mode,
                                 final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    /**
     * Receives the cumulative number of bytes written so far, not the size of the latest chunk.
     */
    public static interface ProgressListener {
        void transferred(long num);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Running total for this stream instance only, so each writeTo call starts again from
         * zero.
         */
        private long transferred;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Counts after the delegate write returns, so a failed write is not counted. For example,
         * writes of 4096 and 100 bytes report 4096 and then 4196.
         */
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    /**
     * The wrapper is created per call, so writing the entity twice reports progress from zero both
     * times.
     */
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }
}
