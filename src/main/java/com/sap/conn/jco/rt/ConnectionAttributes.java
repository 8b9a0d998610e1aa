package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;

/**
 * The attributes of a connection and its partner, as its handle knows them.
 */
public class ConnectionAttributes implements JCoAttributes
{
	private boolean initial = true;
	String client;
	String user;
	String language;
	String sysid;
	String partnerRelease;
	String codepage;
	String ownHost;
	public String partner_host;
	public String systnr;
	public char partner_type;
	public String sso_ticket;

	/** Takes the attributes from the handle. */
	void update(RfcIoOpenCntl handle)
	{
		client = handle.mandt;
		user = handle.userid;
		language = handle.lang;
		sysid = handle.sysid;
		partner_host = handle.partner_host;
		partnerRelease = handle.partner_rel;
		partner_type = handle.partner_type;
		codepage = handle.getCommunicationCodepage();
		ownHost = AbSysInfo.host;
		sso_ticket = handle.mysapsso2;
		initial = false;
	}

	/** @return true before the attributes were taken from a handle */
	public boolean isInitial()
	{
		return initial;
	}

	public String getClient()
	{
		return client;
	}

	public String getUser()
	{
		return user;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getSystemID()
	{
		return sysid;
	}

	public String getPartnerHost()
	{
		return partner_host;
	}

	public String getPartnerRelease()
	{
		return partnerRelease;
	}

	/** @return the partner's release as a number, e.g. 720; 0 when it has none */
	public int getPartnerReleaseNumber()
	{
		try {
			return Integer.parseInt(partnerRelease.trim());
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	public char getPartnerType()
	{
		return partner_type;
	}

	public String getSSOTicket()
	{
		return sso_ticket;
	}

	@Override
	public String toString()
	{
		return "client " + client + ", user " + user + ", language " + language + ", system " + sysid + " on "
				+ partner_host + ", release " + partnerRelease + ", partner type " + partner_type;
	}
}
