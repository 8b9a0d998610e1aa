/*
 * Builds, from server properties, two allow-lists that gate incoming RFC partners: system IDs and,
 * when SNC mode is on, SNC partner ACL keys. The constructor reads both lists, and
 * installAccessControl later rebuilds them from new properties while keeping the SNC mode and
 * library read at construction. Each check passes when its list is empty, so an absent property
 * admits everyone.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.driver.CpicDriver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

/**
 * Configuration for RFC server
 */

public final class RfcAccessInfo {

	/**
	 * Wraps a key so the HashSet compares byte content; bare arrays would match only the same
	 * array instance.
	 */
	private static class SncAclKey {

		private byte[] aclKey;

		private SncAclKey(byte[] aclKey) {
			this.aclKey = aclKey;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(aclKey);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SncAclKey other = (SncAclKey) obj;
			if (!Arrays.equals(aclKey, other.aclKey)) {
				return false;
			}
			return true;
		}

	}

	// specific configuration
	private boolean snc_mode = false;
	private String snc_lib;
	private HashSet<String> allowedSystemIDs;
	private HashSet<SncAclKey> allowedSncPartners;

	public RfcAccessInfo(Properties params) throws JCoException {

		allowedSystemIDs = new HashSet<String>();
		allowedSncPartners = new HashSet<SncAclKey>();
		setProperties(params);
	}

	private void setProperties(Properties props) throws JCoException {
		setSystemIDs(props);
		snc_mode = JCoRuntime.toBoolean(props.getProperty("jco.server.snc_mode"));
		if (snc_mode) {
			snc_lib = props.getProperty("jco.server.snc_lib");
			setSncPartnerNames(props);
		}
	}

	private void setSncPartnerNames(Properties props) throws JCoException {
		allowedSncPartners.clear();

		if (snc_mode) {
			final String sncPartnerNames = props.getProperty("jco.server.allowed_snc_partner_names");
			if (sncPartnerNames != null) {
				final String[] sncNames = sncPartnerNames.split("\\|");
				// One scratch buffer is handed to every name-to-key conversion in the loop.
				final byte[] aclKey = new byte[1024];
				for (int i = 0; i < sncNames.length; ++i) {
					allowedSncPartners.add(new SncAclKey(CpicDriver.getSncKeyFromSncName(sncNames[i], snc_lib, aclKey)));
				}
			}
		}
	}

	private void setSystemIDs(Properties props) {
		allowedSystemIDs.clear();

		String systemIDs = props.getProperty("jco.server.allowed_system_ids");
		if (systemIDs != null) {
			// Spaces are dropped before splitting, so A01, B02 yields the two IDs A01 and B02.
			systemIDs = systemIDs.replace(" ", "");
			String[] sids = systemIDs.split(",");
			for (int i = 0; i < sids.length; ++i) {
				allowedSystemIDs.add(sids[i]);
			}
		}
	}

	/**
	 * If SNC mode was off at construction, this clears the partner list and leaves it empty, which
	 * then allows every partner.
	 */
	public void installAccessControl(Properties props) throws JCoException {
		setSystemIDs(props);
		setSncPartnerNames(props);
	}

	public boolean isSncPartnerAllowed(byte[] sncPartnerKey) {
		return allowedSncPartners.isEmpty() || allowedSncPartners.contains(new SncAclKey(sncPartnerKey));
	}

	public boolean isSystemIdAllowed(String systemID) {
		return allowedSystemIDs.isEmpty() || allowedSystemIDs.contains(systemID);
	}

}
