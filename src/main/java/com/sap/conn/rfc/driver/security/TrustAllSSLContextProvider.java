/*
 * Builds TLS contexts whose trust managers accept any certificate chain. One shared instance
 * without keys is made on first request, while instances built from a p12 file get the accept-all
 * trust managers through the createTrustManagers override. update refuses to load a file into the
 * keyless instance.
 */
package com.sap.conn.rfc.driver.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL context provider that trusts every server certificate, with the keys of a p12 file or with
 * none.
 */
public class TrustAllSSLContextProvider extends P12FileSSLContextProvider
{
    /**
     * The two check methods return without throwing, which is how an X509TrustManager accepts a
     * chain; the accepted issuer list is empty.
     */
    private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    } };

    private static TrustAllSSLContextProvider emptyKeystoreInstance;

    /**
     * Sets the inherited sslContext itself, with null key managers so no client key is offered,
     * and a null random so the TLS implementation picks its own.
     */
    private TrustAllSSLContextProvider() throws GeneralSecurityException
    {
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, TRUST_ALL, null);
    }

    public TrustAllSSLContextProvider(String p12filepath, byte[] obfuscatedPwd, boolean checkClientCertForLogon)
    {
        super(p12filepath, obfuscatedPwd, checkClientCertForLogon);
    }

    /**
     * @return the provider without keys
     */
    public static synchronized TrustAllSSLContextProvider getEmptyKeystoreInstance()
    {
        // The method is synchronized, so concurrent first calls create only one instance; if TLS
        // is missing the field stays null and the next call tries again.
        if (emptyKeystoreInstance == null) {
            try {
                emptyKeystoreInstance = new TrustAllSSLContextProvider();
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("TLS is not available: " + e, e);
            }
        }
        return emptyKeystoreInstance;
    }

    /**
     * The provider without keys belongs to no p12 file.
     */
    @Override
    public boolean update(String p12filepath, byte[] obfuscatedPwd)
    {
        // The keyless instance answers false without calling the superclass; every other instance
        // returns what the superclass update gives.
        return this != emptyKeystoreInstance && super.update(p12filepath, obfuscatedPwd);
    }

    @Override
    protected TrustManager[] createTrustManagers(KeyStore ks)
    {
        return TRUST_ALL;
    }
}
