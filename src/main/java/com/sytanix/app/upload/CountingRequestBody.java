/*
 * A multipart upload entity that reports progress. writeTo wraps the target stream in
 * CountingOutputStream, which passes every write through and then tells the listener the running
 * byte total. A fresh counter is made on each writeTo, so the total restarts at zero every time
 * the body is written.
 */
package com.sytanix.app.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class CountingRequestBody extends MultipartEntity
{

	private final ProgressListener listener;

	public CountingRequestBody(
			final ProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outputStream) throws IOException
	{
		super.writeTo(new CountingOutputStream(
				outputStream, listener));
	}

	public static interface ProgressListener
	{
		void onBytesWritten(final long bytesWritten);
	}

	public static class CountingOutputStream extends
			FilterOutputStream
	{

		private final ProgressListener listener;
		private long count;

		public CountingOutputStream(
				final OutputStream out,
				final ProgressListener listener)
		{
			super(out);
			this.listener = listener;
			this.count = 0;
		}

		@Override
		public void write(final int oneByte) throws IOException
		{
			out.write(oneByte);
			count++;
			listener.onBytesWritten(count);
		}

		@Override
		public void write(final byte[] buffer,
				final int offset, final int length)
						throws IOException
		{
			// The block is forwarded in one call instead of FilterOutputStream's default
			// byte-by-byte loop, so the listener fires once per block; writes of 100 then 50 bytes
			// report 100, then 150.
			out.write(buffer, offset, length);
			count += length;
			listener.onBytesWritten(count);
		}
	}
}
