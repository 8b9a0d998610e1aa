package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoDestination;

import java.util.Properties;

/**
 * An RFC destination: a name and its jco.client.* properties.
 */
public class RfcDestination implements JCoDestination
{
	private final String name;
	private final Properties properties;

	public RfcDestination(String name, Properties properties)
	{
		this.name = name;
		this.properties = properties;
	}

	public String getName()
	{
		return name;
	}

	/** @return a copy of the properties */
	public Properties getProperties()
	{
		return (Properties)properties.clone();
	}

	/** @return the properties themselves */
	Properties getAllProperties()
	{
		return properties;
	}

	static String getProperty(Properties properties, String key)
	{
		return properties.getProperty(key);
	}

	static String getProperty(Properties properties, String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}
}
