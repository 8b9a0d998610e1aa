/*
 * Extends the public message server view with runtime operations: configuring and matching by
 * properties, listing the application servers of a logon group, and receiving deleted, updated and
 * valid state notifications.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ms.JCoApplicationServer;
import com.sap.conn.jco.ms.JCoMessageServer;
import com.sap.conn.jco.ms.MessageServerQueryException;

import java.util.List;
import java.util.Properties;

interface MessageServerInternal extends JCoMessageServer {
    
    void setProperties(Properties properties) throws JCoException;
    
    boolean matchesProperties(Properties properties);

    List<JCoApplicationServer> getApplicationServerForLgGroup(String lgGroup) throws MessageServerQueryException;

    void deleted();

    void updated();

    void valid();

    boolean containsLogonGroup(String logonGroup);

}
