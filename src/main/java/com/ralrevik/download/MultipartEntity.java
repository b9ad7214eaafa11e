/*
 * Wraps the stream given to writeTo in a FilterOutputStream that counts bytes. Each write reports
 * the running total to the callback on the writing thread, after the bytes have gone on to the
 * real stream.
 */
package com.ralrevik.download;

import com.ralrevik.mime.ParseMode;

import org.apache.http.entity.mime.HttpMultipartMode;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Multipart entity that reports the running total of bytes written to the callback.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public interface ProgressCallback {
		void onWritten(long transfered);
	}

	private final ProgressCallback callback;

	public MultipartEntity(ParseMode mode, String boundary, Charset charset, ProgressCallback callback) {
		// The mode is matched by enum constant name. A ParseMode name with no HttpMultipartMode
		// counterpart makes valueOf throw IllegalArgumentException.
		super(HttpMultipartMode.valueOf(mode.name()), boundary, charset);
		this.callback = callback;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// The counter belongs to one writeTo call, so writing the entity again starts again
			// from 0.
			private long transfered = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Forwarding the whole slice at once avoids FilterOutputStream's default
				// one-byte-at-a-time array write, and gives one callback for each call.
				out.write(b, off, len);
				transfered += len;
				callback.onWritten(transfered);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transfered++;
				callback.onWritten(transfered);
			}
		});
	}
}
