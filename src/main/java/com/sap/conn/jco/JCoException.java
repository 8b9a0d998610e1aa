/*
 * Checked exception carrying an error group number and the key of that group. Constructors that
 * take no key derive it from the group through a fixed table.
 */
package com.sap.conn.jco;

/**
 * Checked exception of the connector: an error group, the key naming that group, and a message.
 */
public class JCoException extends Exception
{
	/**
	 * Group 102, the only group offered as a constant; getKey also uses it as a case label.
	 */
	public static final int JCO_ERROR_COMMUNICATION = 102;

	/**
	 * Group and key are set once in the constructor and never change afterwards.
	 */
	private final int group;
	private final String key;

	public JCoException(int group, String key, String message)
	{
		this(group, key, message, null);
	}

	public JCoException(int group, String key, String message, Throwable cause)
	{
		super(message, cause);
		this.group = group;
		this.key = key;
	}

	/* the key is the one of the group */
	public JCoException(int group, String message)
	{
		// getKey is static, so it can run inside this(...) before the object exists.
		this(group, getKey(group), message, null);
	}

	public JCoException(int group, String message, Throwable cause)
	{
		this(group, getKey(group), message, cause);
	}

	/**
	 * Maps each known group number to its key; for example 111 gives
	 * JCO_ERROR_ABAP_CLASS_EXCEPTION, while an unlisted 999 gives UNKNOWN_999.
	 */
	private static String getKey(int group)
	{
		switch (group) {
		case 101:
			return "JCO_ERROR_CONFIGURATION";
		case JCO_ERROR_COMMUNICATION:
			return "JCO_ERROR_COMMUNICATION";
		case 106:
			return "JCO_ERROR_RESOURCE";
		case 107:
			return "JCO_ERROR_PROTOCOL";
		case 108:
			return "JCO_ERROR_INTERNAL";
		case 111:
			return "JCO_ERROR_ABAP_CLASS_EXCEPTION";
		case 120:
			return "JCO_ERROR_EXTENSION";
		case 121:
			return "JCO_ERROR_NULL_HANDLE";
		case 123:
			return "JCO_ERROR_FUNCTION_NOT_FOUND";
		case 129:
			return "JCO_ERROR_SERVER_STARTUP";
		case 131:
			return "JCO_ERROR_ILLEGAL_ARGUMENT";
		case 132:
			return "JCO_ERROR_CONCURRENT_CALL";
		case 133:
			return "JCO_ERROR_INVALID_HANDLE";
		case 136:
			return "JCO_ERROR_ILLEGAL_STATE";
		case 153:
			return "JCO_ERROR_SESSION_REF_NOT_VALID";
		case 183:
			return "JCO_ERROR_SERVER_ACCESS_DENIED";
		default:
			return "UNKNOWN_" + group;
		}
	}

	public int getGroup()
	{
		return group;
	}

	public String getKey()
	{
		return key;
	}
}
