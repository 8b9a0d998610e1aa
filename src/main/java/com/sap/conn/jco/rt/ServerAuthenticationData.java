/*
 * Holds the data of one authentication method for the security handler: setters fill that method's
 * fields and getters return them, while fields never set stay null.
 */
package com.sap.conn.jco.rt;

/**
 * The authentication data of one mode: an SSO ticket, an SNC partner, an X.509 certificate, or a
 * user and password.
 */
class ServerAuthenticationData implements ServerAuthenticationDataInternal
{
	/**
	 * Package-visible so that ServerAuthorizationData can change or clear the mode after
	 * construction.
	 */
	AuthenticationMode mode;
	private String ssoTicket;
	private byte[] sncKey;
	private String sncName;
	private String x509Certificate;
	private String user;
	private char[] password;

	ServerAuthenticationData(AuthenticationMode mode)
	{
		this.mode = mode;
	}

	void setSSOTicket(String ssoTicket)
	{
		this.ssoTicket = ssoTicket;
	}

	/**
	 * Key and name are set together, and the array is kept as given, so getAuthenticationKey hands
	 * out that same array.
	 */
	void setSNCData(byte[] aclKey, String partnerName)
	{
		sncKey = aclKey;
		sncName = partnerName;
	}

	void setX509Certificate(String certificate)
	{
		x509Certificate = certificate;
	}

	void setUserAndPassword(String user, char[] password)
	{
		this.user = user;
		this.password = password;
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
		return x509Certificate;
	}

	public char[] getPassword()
	{
		return password;
	}

	public String getUser()
	{
		return user;
	}
}
