/*
 * Exposes the standard UTF-8 charset as one shared constant.
 */
package com.sap.conn.jco.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class Utf8ByteToCharConverter
{
	public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
