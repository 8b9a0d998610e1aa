/*
 * Implements the RFC_SYSTEM_INFO function in both directions. execute answers an incoming call by
 * filling the RFCSI_EXPORT structure with local host, address, release, operating system and time
 * zone data. When gateway registration info is available it adds the waiting and total resource
 * counts, then sends the reply and flushes. clientExecute calls the same function on the partner
 * and returns the structure it receives.
 */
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

final public class RfcSystemInfo implements IRfcFunction {

	private final static String[] documentation = {

			"Gives some information about the environment.",
			"",
			"EXPORTING",
			"  RFCSI_EXPORT   LIKE RFCSI",
	};

	public RfcSystemInfo() {
		super();
	}

	public String getName() {
		return "RFC_SYSTEM_INFO";
	}

	public void execute(RfcIoOpenCntl act_cntl) throws RfcException {
		
		
		IRfcParameter[] exp;

		// Input is fetched with empty parameter lists before the reply is built, since the
		// function only exports.
		act_cntl.RfcGetData(null, null, null, null, null);                  

		RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");                 
		exp = new IRfcParameter[1];

		GatewayRegInfo gwRegInfo = RfcApi.runtime.getGatewayRegInfo(act_cntl);
		if (gwRegInfo != null) {
			// Three slots when gateway info exists; slots 1 and 2 are filled by the resource block
			// further down.
			exp = new IRfcParameter[3];
		}
		exp[0] = rfcsi;

		DefaultStructure rfcsiStructure = rfcsi.getStructure(); 

		// RFCSI fields are set by position, and indices 4, 5 and 17 all receive the host name.
		rfcsiStructure.setValue(0, AbSysInfo.proto);                      
		rfcsiStructure.setValue(1, AbSysInfo.charset);                    
		rfcsiStructure.setValue(2, AbSysInfo.rfcinttype);                 
		rfcsiStructure.setValue(3, AbSysInfo.rfcflotyp);                     
		rfcsiStructure.setValue(4, AbSysInfo.host);                       
		rfcsiStructure.setValue(5, AbSysInfo.host);                       

		// 17 rfchost2
		rfcsiStructure.setValue(17, AbSysInfo.host);                       

		rfcsiStructure.setValue(15, AbSysInfo.ipAddress);                 

		// Field 19 is left untouched when no IPv6 address is known.
		if (AbSysInfo.ipv6Address != null) {
			rfcsiStructure.setValue(19, AbSysInfo.ipv6Address);               
		}

		// Standalone reports "<extern>"; otherwise the profile value gets a runtime suffix, so
		// "ABC" in J2EE becomes "ABC J2EE".
		String sys_id = "<extern>";                                         
		if (!Environment.inStandalone()) {

			sys_id = JCoRuntime.getProfileParameter("SAPSYSTEMNAME");        
			sys_id += Environment.inJTS()? " JTS" : " J2EE";                                              
		}
		rfcsiStructure.setValue(6, sys_id);                                 

		// rfcrel, rfcrel2                                                      
		rfcsiStructure.setValue(10, "720");                                      
		rfcsiStructure.setValue(16, "720");                                       

		String operatingSystem=System.getProperty("os.name");
		if (operatingSystem != null && operatingSystem.equals("Windows 2000")) {
			operatingSystem = "Windows 2k";
		}
		rfcsiStructure.setValue(12, operatingSystem);                            
		
		Calendar calendar = Calendar.getInstance();
		// ZONE_OFFSET is the raw offset in milliseconds without daylight saving and is sent in
		// seconds, so 3600000 becomes 3600. Field 14 is 'X' while daylight time is in effect now,
		// else blank.
		rfcsiStructure.setValue(13, calendar.get(Calendar.ZONE_OFFSET) / 1000);  
		rfcsiStructure.setValue(14, calendar.getTimeZone().inDaylightTime(new Date()) ? 'X' : ' '); 

		if (gwRegInfo != null) {

			RfcIntParameter currentResources = new RfcIntParameter("CURRENT_RESOURCES");

			exp[1] = currentResources;
			currentResources.setInt(gwRegInfo.getWaiting());

			RfcIntParameter maximalResources = new RfcIntParameter("MAXIMAL_RESOURCES");
			exp[2] = maximalResources;
			maximalResources.setInt(gwRegInfo.getTotal());

		}

		act_cntl.RfcSendData(exp, null, null);
		act_cntl.flushServerConnection();
	}

	public DefaultStructure clientExecute(RfcIoOpenCntl act_cntl)
	throws RfcException {
		IRfcParameter[] exp = new IRfcParameter[1];

		RFCSI rfcsi = new RFCSI(act_cntl, "RFCSI_EXPORT");
		exp[0] = rfcsi;

		// A client on a stateless handle is made stateful only for this call, and the finally
		// block restores it even if the call throws.
		boolean isClient = (act_cntl.rfc_role == 'C');
		boolean isStateless = !act_cntl.isStateful();

		if (isClient && isStateless) {
			act_cntl.setStateful(true);
		}
		try {
			act_cntl.RfcCallReceive(getName(), null, exp, null, null);
		} finally {
			if (isClient && isStateless) {
				act_cntl.setStateful(false);
			}
		}
		// RfcCallReceive fills rfcsi through the exp array, so its structure holds the partner's
		// answer.
		return rfcsi.getStructure(); 
	}

	public String[] getDocumentation() {
		return documentation;
	}
}
