/*
 * Wraps one StringBuilder whose appends return this for chaining; reset empties it for reuse.
 */
package com.sap.conn.jco.util;

/**
 * An unsynchronized text buffer that can be emptied and reused.
 */
public final class FastStringBuffer
{
	private final StringBuilder buf = new StringBuilder(128);

	public FastStringBuffer append(String s)
	{
		buf.append(s);
		return this;
	}

	public FastStringBuffer append(long l)
	{
		buf.append(l);
		return this;
	}

	public FastStringBuffer append(char c)
	{
		buf.append(c);
		return this;
	}

	public void reset()
	{
		// setLength(0) keeps the grown capacity, so reuse does not reallocate.
		buf.setLength(0);
	}

	@Override
	public String toString()
	{
		return buf.toString();
	}
}
