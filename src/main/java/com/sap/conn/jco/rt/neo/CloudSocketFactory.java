/*
 * Contract for opening a socket configured by a Properties set, reporting connection failures as
 * IOException.
 */
package com.sap.conn.jco.rt.neo;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

public interface CloudSocketFactory {
    Socket createSocket(Properties props) throws IOException;
}
