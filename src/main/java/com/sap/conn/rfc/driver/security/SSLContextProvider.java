package com.sap.conn.rfc.driver.security;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

/**
 * Provides the SSL context of a destination or server, and the client certificate it logs on with.
 */
public interface SSLContextProvider
{
    SSLContext getSSLContext();

    /**
     * @return the certificate of the single private key, null unless the client certificate is
     *         looked up for the logon
     */
    X509Certificate getClientCertificate();
}
