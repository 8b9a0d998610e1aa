package com.sap.conn.jco;

import java.util.Properties;

/**
 * A destination: the properties a client connects with.
 */
public interface JCoDestination
{
    Properties getProperties();
}
