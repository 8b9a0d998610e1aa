/*
 * Serves bytes from one buffer segment at a time and calls the subclass's getNextSegment whenever
 * position reaches maxPosition, so callers read and skip across segment boundaries without seeing
 * them. A read or skip that overruns the current segment takes what is left, refills, then
 * recurses on the remainder.
 */
package com.sap.conn.rfc.engine.cbrfc.decompress;

import com.sap.conn.rfc.exceptions.RfcGetException;

public abstract class CbRfcAbstractInputStream
{
	protected byte[] buffer;
	protected int position;
	protected int maxPosition; //used to check if the buffer should be refilled or not.

	public CbRfcAbstractInputStream(final int bufferSize)
	{
		buffer = new byte[bufferSize];
		position = 0;
		maxPosition = bufferSize; // trigger initial read in the method getNextSegment()
	}

	public byte readByte() throws RfcGetException
	{
		if (position == maxPosition) getNextSegment();

	    return buffer[position++];
	}

	/**
	 * Example: with maxPosition 10, position 7 and length 5, the method copies 3 bytes, refills,
	 * then reads the remaining 2 bytes into offsetInData+3.
	 */
	public void readBytes(byte[] data, int offsetInData, int length) throws RfcGetException
	{
		if (position + length <= maxPosition)
		{
			System.arraycopy(buffer, position, data, offsetInData, length);
			position += length;

			if (position == maxPosition) getNextSegment();
	    }
		else
		{
			int bytesCanBeReadNow = maxPosition - position;
			System.arraycopy(buffer, position, data, offsetInData, bytesCanBeReadNow);

			getNextSegment();

			readBytes(data, offsetInData + bytesCanBeReadNow, length - bytesCanBeReadNow);
		}
	}

	public void skipByte() throws RfcGetException
	{
		if (position == maxPosition) getNextSegment();
		position++;
	}

	public void skipBytes(int length) throws RfcGetException
	{
		if (position + length <= maxPosition)
        	{
			position += length;
			if (position == maxPosition) getNextSegment();
		}
		else
		{
			// Nothing is copied here, so only the count left in this segment is subtracted from
			// length before refilling.
			int bytesCanBeReadNow = maxPosition - position;

			getNextSegment();
			skipBytes(length - bytesCanBeReadNow);
		}
	}

	protected abstract int getNextSegment() throws RfcGetException;

}
