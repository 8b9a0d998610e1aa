package com.sap.conn.jco.rt;

/**
 * What the security handler's authorization check knows of the partner of a session: its SSO
 * ticket, and its SNC name and key when SNC is on.
 */
class ServerAuthorizationData extends ServerAuthenticationData
{
	ServerAuthorizationData()
	{
		super(null);
	}

	void reset()
	{
		mode = null;
		setSSOTicket(null);
		setSNCData(null, null);
	}

	/**
	 * @param mode 0 for SNC, with the partner's key and name; 1 without SNC
	 */
	void setAuthorizationData(int mode, byte[] sncKey, String sncName)
	{
		this.mode = mode == 0 ? AuthenticationMode.SNC : getSSOTicket() != null ? AuthenticationMode.SSO : AuthenticationMode.USERPWD;
		setSNCData(sncKey, sncName);
	}
}
