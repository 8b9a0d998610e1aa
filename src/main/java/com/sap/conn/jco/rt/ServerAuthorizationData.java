package com.sap.conn.jco.rt;

import com.sap.conn.jco.server.JCoServerAuthenticationData;

/**
 * What the security handler's authorization check knows of the partner of a session: its SSO
 * ticket, and its SNC name and key when SNC is on.
 */
class ServerAuthorizationData implements JCoServerAuthenticationData
{
	private AuthenticationMode mode;
	private String ssoTicket;
	private byte[] sncKey;
	private String sncName;

	void reset()
	{
		mode = null;
		ssoTicket = null;
		sncKey = null;
		sncName = null;
	}

	void setSSOTicket(String ssoTicket)
	{
		this.ssoTicket = ssoTicket;
	}

	/**
	 * @param mode 0 for SNC, with the partner's key and name; 1 without SNC
	 */
	void setAuthorizationData(int mode, byte[] sncKey, String sncName)
	{
		this.mode = mode == 0 ? AuthenticationMode.SNC : ssoTicket != null ? AuthenticationMode.SSO : AuthenticationMode.USERPWD;
		this.sncKey = sncKey;
		this.sncName = sncName;
	}

	public AuthenticationMode getAuthenticationMode()
	{
		return mode;
	}

	public String getAuthenticationPartner()
	{
		return sncName;
	}

	public byte[] getAuthenticationKey()
	{
		return sncKey;
	}

	public String getSSOTicket()
	{
		return ssoTicket;
	}

	public String getX509Certificate()
	{
		return null;
	}

	public char[] getPassword()
	{
		return null;
	}

	public String getUser()
	{
		return null;
	}
}
