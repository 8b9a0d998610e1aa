/*
 * Wraps one SimpleDateFormat so that threads sharing an instance format dates one at a time under
 * the instance lock.
 */
package com.sap.conn.jco.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleDateFormat that several threads may share.
 */
public final class SyncDateFormat
{
	private final SimpleDateFormat format;

	public SyncDateFormat(String pattern)
	{
		format = new SimpleDateFormat(pattern);
	}

	/**
	 * SimpleDateFormat keeps working state in fields, so concurrent calls on one instance must not
	 * overlap.
	 */
	public synchronized String format(Date date)
	{
		return format.format(date);
	}
}
