/*
 * Builds the metadata of three fixed system functions once, when the class loads, and each getter
 * returns that same template instance on every call.
 */
package com.sap.conn.jco.rt;

/**
 * Templates of the system functions that the runtime answers itself. Both bgRFC ones take the
 * unit as imports UNIT_ID (16 bytes) and UNIT_KIND; BGRFC_CHECK_UNIT_STATE_SERVER exports its
 * STATE. RFC_PING has no parameters.
 */
public final class StaticFunctionTemplates
{
	private static final AbapFunctionTemplate BGRFC_DEST_CONFIRM;
	private static final AbapFunctionTemplate BGRFC_CHECK_UNIT_STATE_SERVER;
	/**
	 * Null for every list gives RFC_PING no parameters, so it needs nothing from the static block.
	 */
	private static final AbapFunctionTemplate RFC_PING = new AbapFunctionTemplate("RFC_PING", null, null, null, null, null, false);

	static {
		// One imports list is shared by both bgRFC templates, so whatever it holds applies to
		// both.
		DefaultListMetaData unitImports = new DefaultListMetaData("IMPORTS", 2);
		unitImports.add("UNIT_ID", AbstractMetaData.TYPE_BYTE, 16, 16, DefaultListMetaData.IMPORT);
		unitImports.add("UNIT_KIND", AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.IMPORT);
		// Locked after its last field is added and before any template receives it.
		unitImports.lock();
		DefaultListMetaData stateExports = new DefaultListMetaData("EXPORTS", 1);
		stateExports.add("STATE", AbstractMetaData.TYPE_INT, 4, 4, DefaultListMetaData.EXPORT);
		stateExports.lock();
		// Every list but the imports is null, so this function only receives the unit and exports
		// nothing.
		BGRFC_DEST_CONFIRM = new AbapFunctionTemplate("BGRFC_DEST_CONFIRM", unitImports, null, null, null, null, false);
		// The same imports list is reused here, with the STATE exports list added.
		BGRFC_CHECK_UNIT_STATE_SERVER = new AbapFunctionTemplate("BGRFC_CHECK_UNIT_STATE_SERVER", unitImports,
				stateExports, null, null, null, false);
	}

	private StaticFunctionTemplates()
	{
	}

	public static AbapFunctionTemplate getBGRFC_DEST_CONFIRMTemplate()
	{
		return BGRFC_DEST_CONFIRM;
	}

	public static AbapFunctionTemplate getBGRFC_CHECK_UNIT_STATE_SERVERTemplate()
	{
		return BGRFC_CHECK_UNIT_STATE_SERVER;
	}

	public static AbapFunctionTemplate getRFC_PINGTemplate()
	{
		return RFC_PING;
	}
}
