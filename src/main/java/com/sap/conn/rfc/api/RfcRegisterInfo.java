/*
 * Holds the gateway registration settings read from jco.server.* properties. RfcApi.RfcAccept
 * checks them with checkParameters and then gives them to a CpicDriver, which registers the
 * program id at the gateway host and service. setProperties must run before checkParameters;
 * otherwise all three required values stay null and the accept fails.
 */
package com.sap.conn.rfc.api;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Properties;

/**
 * How a server registers at a gateway: gateway host and service, program id, and SNC.
 */
public class RfcRegisterInfo extends RfcAcceptInfo
{
    private String gwhost;
    private String gwserv;
    private String progid;
    private boolean sncMode;
    private boolean trace;

    /** Takes the jco.server.* properties. */
    public void setProperties(Properties props)
    {
        gwhost = props.getProperty("jco.server.gwhost");
        gwserv = props.getProperty("jco.server.gwserv");
        progid = props.getProperty("jco.server.progid");
        systemId = props.getProperty("jco.server.sysid");
        sncMode = JCoRuntime.toBoolean(props.getProperty("jco.server.snc_mode"));
        trace = JCoRuntime.toBoolean(props.getProperty("jco.server.trace"));
    }

    @Override
    public void checkParameters() throws RfcException
    {
        // Only the first missing value is reported, checked in the order host, service, program
        // id. For example, a host set with a null service gives "Parameter gateway service
        // ('gwserv') is missing". The system id, SNC and trace settings are optional.
        String missing = gwhost == null ? "gateway host ('gwhost')" : gwserv == null ? "gateway service ('gwserv')"
            : progid == null ? "program ID ('progid')" : null;
        if (missing != null) {
            throw new RfcException(19, "Parameter " + missing + " is missing", 101, 0, true);
        }
    }

    @Override
    public int getConnectionType()
    {
        return 12;
    }

    public String getGwhost()
    {
        return gwhost;
    }

    public String getGwserv()
    {
        return gwserv;
    }

    public String getProgid()
    {
        return progid;
    }

    public boolean isSncMode()
    {
        return sncMode;
    }

    public boolean isTrace()
    {
        return trace;
    }

    @Override
    public String toString()
    {
        // SNC_MODE=1 appears only when SNC is on; the system id and trace are left out.
        return "GWHOST=" + gwhost + " GWSERV=" + gwserv + " PROGID=" + progid + (sncMode ? " SNC_MODE=1" : "");
    }
}
