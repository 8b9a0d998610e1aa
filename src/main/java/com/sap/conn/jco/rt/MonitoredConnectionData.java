/*
 * Holds one connection's monitoring values in public fields that other code sets directly;
 * toString joins some of them into a single line.
 */
package com.sap.conn.jco.rt;

/**
 * What monitoring shows of a connection.
 */
public class MonitoredConnectionData
{
	public long connectionHandle;
	public String application;
	public String connType;
	public String group;
	public String functionModuleName;
	public long lastActivity;
	public String threadName;

	@Override
	public String toString()
	{
		return connType + " [" + connectionHandle + "] of " + group + ", application " + application
				+ ", function " + functionModuleName;
	}
}
