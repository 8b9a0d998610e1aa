/*
 * Reports the connector's version as the runtime gives it.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.rt.JCoRuntime;

public final class JCo
{
	public static String getVersion()
	{
		return JCoRuntime.getRuntimeVersion();
	}
}
