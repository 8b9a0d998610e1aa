package com.sap.conn.rfc.engine.cbrfc.compress;

import com.sap.conn.rfc.exceptions.RfcIoException;

/**
 * An abstract class representing an output stream for the compressed
 * RFC protocol. For compression this stream has to
 * be notified of the end of the RFC message sending cycle by calling the method
 * {@link #close() close()}.
 *
 */
public abstract class CbRfcAbstractOutputStream
{

	/**The data buffer to store the uncompressed data.*/
	protected byte[] buffer;

	/**The index of the next position in the buffer to fill.*/
	protected int position;


	public  CbRfcAbstractOutputStream(final int bufferSize)
	{
		// bufferSize must be at least 1, or the first single-byte write fails.
		buffer = new byte[bufferSize];
		position = 0;
	}

	/**
	 * Writes the buffered data without ending the actual RFC message.
	 * @throws RfcIoException
	 */
	public final void flush() throws RfcIoException
	{
		flush(false);
	}

	/**
	 * Notifies the stream that all data of the actual RFC message has been written.
	 * @throws RfcIoException
	 */
	public final void close() throws RfcIoException
	{
		flush(true);
	}

	/**
	 * Writes the buffered data to the compression engine.
	 * @param last whether this is the last part of the actual RFC message
	 * @throws RfcIoException
	 */
	protected abstract void flush(final boolean last) throws RfcIoException;

	public final void compressAndWrite(final byte b) throws RfcIoException
	{
		buffer[position] = b;
	    position++;
		// The buffer is flushed as soon as it is full, so between calls position stays below
		// buffer.length. flush(false) has to reset position to 0.
		if (position == buffer.length) flush(false);
	}

	public final void compressAndWrite(final byte[] data,   int off, int len) throws RfcIoException
	{
		// Null data or a zero length writes nothing. Negative lengths are not checked.
		if (data == null || len == 0) return;

		if (position + len <= buffer.length)
		{
			System.arraycopy(data, off, buffer, position, len);
			position += len;
			if (position == buffer.length) flush(false);
		}
		else
		{
			// For example, with buffer 10, position 7 and len 8, 3 bytes fill the buffer, it is
			// flushed, and the remaining 5 are written by the recursive call.
			int bytesCanBeWrittenNow = buffer.length - position;
			System.arraycopy(data, off, buffer, position, bytesCanBeWrittenNow);
			position += bytesCanBeWrittenNow;
			flush(false);

			compressAndWrite(data, off+bytesCanBeWrittenNow, len-bytesCanBeWrittenNow);
		}
	}

	public final void compressAndWrite(final byte...data) throws RfcIoException
	{
		compressAndWrite(data, 0, data.length);
	}
}
