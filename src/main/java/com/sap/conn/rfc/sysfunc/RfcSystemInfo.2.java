package com.sap.conn.rfc.sysfunc;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.DefaultStructure;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.GatewayRegInfo;
import com.sap.conn.rfc.api.IRfcFunction;
import com.sap.conn.rfc.api.IRfcParameter;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.data.RFCSI;
import com.sap.conn.rfc.data.RfcIntParameter;
import com.sap.conn.rfc.engine.AbSysInfo;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.exceptions.RfcException;

import java.util.Calendar;
import java.util.Date;

public final class RfcSystemInfo implements IRfcFunction
{
    private static final String[] documentation =
        { "Gives some information about the environment."
        , ""
        , "EXPORTING"
        , "  RFCSI_EXPORT   LIKE RFCSI"
        };

    public String getName()
    {
        return "RFC_SYSTEM_INFO";
    }

    public void execute(RfcIoOpenCntl act_cntl) throws RfcException
    {
        // Reads the incoming request, which has no import parameters, before any reply is sent.
        act_cntl.RfcGetData(null, null, null, null, null);
        final RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
        GatewayRegInfo gwRegInfo = RfcApi.runtime.getGatewayRegInfo(act_cntl);
        // Gateway resource counts are exported only when registration info exists. The array is
        // sized to match, so no slot is left null when it is sent.
        IRfcParameter[] exp = (gwRegInfo == null) ? new IRfcParameter[1] : new IRfcParameter[3];
        exp[0] = rfcsi;

        // fields of the RFCSI structure, addressed by index
        DefaultStructure rfcsiStructure = rfcsi.getStructure();
        rfcsiStructure.setValue(0, AbSysInfo.proto);
        rfcsiStructure.setValue(1, AbSysInfo.charset);
        rfcsiStructure.setValue(2, AbSysInfo.rfcinttype);
        rfcsiStructure.setValue(3, AbSysInfo.rfcflotyp);
        rfcsiStructure.setValue(4, AbSysInfo.host);
        rfcsiStructure.setValue(5, AbSysInfo.host);
        rfcsiStructure.setValue(17, AbSysInfo.host);
        rfcsiStructure.setValue(15, AbSysInfo.ipAddress);
        if(AbSysInfo.ipv6Address != null)
            rfcsiStructure.setValue(19, AbSysInfo.ipv6Address);

        String sys_id = "<extern>";
        if(!Environment.inStandalone())
            sys_id = JCoRuntime.getProfileParameter("SAPSYSTEMNAME") + (Environment.inJTS() ? " JTS" : " J2EE");

        rfcsiStructure.setValue(6, sys_id);
        rfcsiStructure.setValue(10, "720");
        rfcsiStructure.setValue(16, "720");
        String operatingSystem = System.getProperty("os.name");
        // Only this exact name is replaced. Other names, and a null name, pass through unchanged.
        if (operatingSystem != null && operatingSystem.equals("Windows 2000"))
            operatingSystem = "Windows 2k";
        rfcsiStructure.setValue(12, operatingSystem);
        final Calendar calendar = Calendar.getInstance();
        // ZONE_OFFSET is in milliseconds and excludes daylight saving; for example, 3600000
        // becomes 3600 seconds. Daylight time goes separately into field 14 as 'X' or a blank.
        rfcsiStructure.setValue(13, calendar.get(Calendar.ZONE_OFFSET) / 1000);
		rfcsiStructure.setValue(14, calendar.getTimeZone().inDaylightTime(new Date()) ? 'X' : ' ');

		if(gwRegInfo != null)
        {
            RfcIntParameter CURRENT_RESOURCES = new RfcIntParameter("CURRENT_RESOURCES");
            exp[1] = CURRENT_RESOURCES;
            CURRENT_RESOURCES.setInt(gwRegInfo.getWaiting());

            RfcIntParameter MAXIMAL_RESOURCES = new RfcIntParameter("MAXIMAL_RESOURCES");
            exp[2] = MAXIMAL_RESOURCES;
            MAXIMAL_RESOURCES.setInt(gwRegInfo.getTotal());
        }
        
        act_cntl.RfcSendData(exp, null, null);
        act_cntl.flushServerConnection();
    }

    public DefaultStructure clientExecute(RfcIoOpenCntl act_cntl) throws RfcException
    {
        final IRfcParameter[] exp = new IRfcParameter[1];
        RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
        exp[0] = rfcsi;

        boolean isClient = act_cntl.rfc_role == 'C';
        boolean isStateless = !act_cntl.isStateful();

        // Only a stateless client connection is switched. The finally block restores it even if
        // the call throws, and already stateful or server-role connections are left as they are.
        if(isClient && isStateless) // make connection stateful temporarily
            act_cntl.setStateful(true);

        try
        {                
            act_cntl.RfcCallReceive("RFC_SYSTEM_INFO", null, exp, null, null);
        }
        finally
        {
            if(isClient && isStateless)
                act_cntl.setStateful(false);
        }

        return rfcsi.getStructure();
    }

    public String[] getDocumentation()
    {
        return documentation;
    }
}
