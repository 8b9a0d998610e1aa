package com.sap.conn.jco.rt;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

/**
 * The description of a function module: its name, the metadata of its parameter lists (null for
 * a kind it has none of), the exceptions it declares and whether it supports BASXML.
 */
public class AbapFunctionTemplate
{
	final String name;
	final DefaultListMetaData imports;
	final DefaultListMetaData exports;
	final DefaultListMetaData changing;
	final DefaultListMetaData tables;
	final AbapException[] exceptions;
	final boolean supportsASXML;

	public AbapFunctionTemplate(String name, DefaultListMetaData imports, DefaultListMetaData exports,
			DefaultListMetaData changing, DefaultListMetaData tables, AbapException[] exceptions, boolean supportsASXML)
	{
		this.name = name;
		this.imports = imports;
		this.exports = exports;
		this.changing = changing;
		this.tables = tables;
		this.exceptions = exceptions;
		this.supportsASXML = supportsASXML;
	}

	public String getName()
	{
		return name;
	}

	/** @return a new function of this template, with parameter lists of initial values */
	public JCoFunction getFunction()
	{
		return new AbapFunction(this);
	}

	public boolean supportsASXML()
	{
		return supportsASXML;
	}

	/** @return the declared exception of this key, null if there is none */
	public AbapException getException(String key)
	{
		if (exceptions != null) {
			for (AbapException exception : exceptions) {
				if (exception.getKey().equals(key)) {
					return exception;
				}
			}
		}
		return null;
	}
}
