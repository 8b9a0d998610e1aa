package com.sap.conn.jco.ms;

/**
 * A message server configuration: the logon groups and application servers of a system.
 */
public interface JCoMessageServer
{
}
