package com.sap.conn.rfc.driver.security;

import com.sap.conn.jco.ext.DataProviderException;
import com.sap.conn.jco.rt.Obfuscator;
import com.sap.conn.jco.rt.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * SSL context provider for p12 files. Automatically updates the SSL context
 * when the underlying p12 file has changed.
 */
public class P12FileSSLContextProvider implements SSLContextProvider {

    private final File p12File;
    private final String p12FilePath;
    private byte[] p12FilePwd;
    /**
     * Long.MIN_VALUE is lower than any timestamp, so the next reload check loads the file until a
     * load has completed.
     */
    private long p12FileLastLoaded = Long.MIN_VALUE;

    private X509Certificate clientCert = null;

    /**
     * Whether the single client certificate with a private key has to be
     * looked up in the keystore.
     */
    private boolean checkClientCertForLogon = false;

    protected SSLContext sslContext;

    /**
     * With no file, reloadP12FileIfChanged does nothing, and a subclass must set sslContext
     * itself.
     */
    protected P12FileSSLContextProvider() {
        this.p12File = null;
        this.p12FilePath = null;
    }

    /**
     * Existence and read access are checked before loading so that the error names the file. A
     * load failure is thrown from the constructor.
     */
    public P12FileSSLContextProvider(final String p12filepath, final byte[] obfuscatedPwd, final boolean checkClientCertForLogon)
    {

        this.checkClientCertForLogon = checkClientCertForLogon;
        p12File = new File(p12filepath);
        if(!p12File.exists()) {
            String path = p12File.getAbsolutePath();
            // The absolute path is added only when the configured path was relative.
            if(p12filepath.equals(path))
                throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(32+p12filepath.length()).append("Configured p12 file \"").append(p12filepath).append("\" not found").toString(), null);
            else
                throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(52+p12filepath.length() + path.length()).append("Configured p12 file \"").append(p12filepath).append("\" not found at path location \"").append(path).append('\"').toString(), null);
        }
        if(!p12File.canRead()) {
            String path = p12File.getAbsolutePath();
            throw new DataProviderException(DataProviderException.Reason.IO_ERROR, new StringBuilder(33+path.length()).append("Read access to p12 file \"").append(path).append("\" denied").toString(), null);
        }
        p12FilePath = p12filepath;
        p12FilePwd = obfuscatedPwd;
        loadSSLContextFromFile();
    }

    private void loadSSLContextFromFile() {
        KeyStore ks = null;
        InputStream p12Stream = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
            p12Stream = new BufferedInputStream(new FileInputStream(p12File));
            // The password is kept as a char[] so it can be zeroed below once the key manager
            // factory has it.
            char[] pwd = Obfuscator.decode(p12FilePwd).toCharArray();
            ks.load(p12Stream, pwd);
            // An empty keystore is not rejected. It is only traced at level 2.
            if(ks.size() == 0 && Trace.isOn(Trace.ERROR)) {
                String path = p12File.getAbsolutePath();
                Trace.fireTrace(Trace.ERROR, new StringBuilder(158+path.length())
                        .append("P12 file \"").append(path).append("\" does not contain any keystore entries.") // first sentence
                        .append(" Either the file is empty or the currently used JRE's KeyStore implementation does not support PKCS12 files.").toString());
            }
            KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password is also used to recover the private keys, so key entries must
            // share it.
            kmf.init(ks, pwd);
            // Errors from this check are DataProviderExceptions and pass the catch unwrapped.
            // sslContext and the reload baseline then keep their previous values.
            if(this.checkClientCertForLogon) {
                searchForCertsWithPrivateKey(ks, kmf);
            }
            // keep sensitive information as short as possible in the heap:
            Arrays.fill(pwd, '\0');
            pwd = null;
            // The trust managers are built from the same keystore, so by default the certificates
            // in the p12 file are the trust anchors.
            TrustManager[] trustManagers = createTrustManagers(ks);
            // The new context is set only once initialized, so readers never see it half done and
            // a failure keeps the previous one.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), trustManagers, null);
            sslContext = context;
            // reset reloading baseline after all operations were completed successfully:
            p12FileLastLoaded = System.currentTimeMillis();
            kmf = null;
            //pwd is already overwritten with 0
            trustManagers = null;
            ks = null;
        } catch (IOException | NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | KeyManagementException ex) {
            // The baseline is not updated on failure, so the next access tries to load the file
            // again.
            String path = p12File.getAbsolutePath();
            throw new DataProviderException(DataProviderException.Reason.INVALID_CONFIGURATION, new StringBuilder(45+path.length()).append("Failed to create SSL context from p12 file \"").append(path).append('\"').toString(), ex);
        }
        finally {
            // Close errors are ignored so they cannot replace the result or the exception of the
            // load.
            try {
                if (p12Stream != null) {
                    p12Stream.close();
                }
            }
            catch (IOException ex) {
            }
        }
    }

    /**
     * Search for a x509 certificate with a matching private key in the keystore.
     * Exactly one private key has to be present, otherwise an exception is thrown.
     *
     * @param ks Keystore where we search for the certificate
     * @param kmf Key manager factory initialized with the keystore
     * @throws KeyStoreException
     */
    private void searchForCertsWithPrivateKey(KeyStore ks, KeyManagerFactory kmf) throws KeyStoreException {
        // Exactly one alias with a private key is accepted across all X509 key managers. None or
        // more than one throws. clientCert is set only here, so it stays null when
        // checkClientCertForLogon is false.
        String singleAlias = null;

        ArrayList<String> aliases = Collections.list(ks.aliases());

        for(KeyManager keyManager : kmf.getKeyManagers()){
            if(keyManager instanceof X509KeyManager){
                for(String alias : aliases){
                    if(((X509KeyManager)keyManager).getPrivateKey(alias) != null){

                        if(singleAlias != null){
                            throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
                                    new StringBuilder(100 + p12FilePath.length())
                                            .append("Configured p12 file at path location \"")
                                            .append(p12FilePath)
                                            .append("\" contains multiple private keys. This would lead to undefined logon behaviour.")
                                            .toString(), null);
                        }else{
                            singleAlias = alias;
                        }
                    }
                }
            }
        }

        if(singleAlias == null) {
            throw new DataProviderException(DataProviderException.Reason.IO_ERROR,
                    new StringBuilder(100 + p12FilePath.length())
                            .append("Configured p12 file at path location \"")
                            .append(p12FilePath)
                            .append("\" contains no private keys. This would lead to undefined logon behaviour.")
                            .toString(), null);
        }

        // For a key entry this is the first certificate of its chain.
        clientCert = (X509Certificate)ks.getCertificate(singleAlias);

        if(Trace.isOn(Trace.WARNING)){
            Trace.fireTrace(Trace.WARNING, "Extracting client " +clientCert.toString());
        }
    }

    /**
     * Extension point for customized trust manager creation. The default
     * implementation builds trust managers using the default settings.
     *
     * @param ks Keystore to initialize the trust manager factory.
     * @return Array of trust managers
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    protected TrustManager[] createTrustManagers(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
        // Subclasses can override this to trust something other than the entries of the p12 file.
        TrustManagerFactory tmf =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return tmf.getTrustManagers();
    }

    @Override
    public SSLContext getSSLContext() {
        // The file timestamp is checked on every call, so a replaced file takes effect on the next
        // use.
        reloadP12FileIfChanged();
        return sslContext;
    }

    @Override
    public X509Certificate getClientCertificate(){
        reloadP12FileIfChanged();
        return clientCert;
    }

    /**
     * File.lastModified returns 0 for a missing file, so a deleted file keeps the last loaded
     * context.
     */
    private void reloadP12FileIfChanged() {
        if (p12File != null) {
            long lastModified = p12File.lastModified();
            if (lastModified > p12FileLastLoaded) {
                synchronized (p12File) {
                    // This is checked again under the lock so that threads queued behind a reload
                    // do not load the file a second time.
                    if (lastModified > p12FileLastLoaded) {
                        loadSSLContextFromFile();
                    }
                }
            }
        }
    }

    /**
     * Check if this provider instance is relevant for the given p12 file and update it if so.
     * Actual updates can be costly, so comparisons of the parameters with the current values are done early.
     *
     * @param p12filepath Path to p12 file
     * @param obfuscatedPwd obfuscated password
     * @return false if the path does not belong to this provider, true otherwise
     */
    public boolean update(final String p12filepath, final byte[] obfuscatedPwd) {
        // Cheap comparisons come first. Identical bytes mean no work. A differently encoded but
        // equal password only replaces the stored bytes.
        if (!p12FilePath.equals(p12filepath)) {
            return false;
        }
        if (Arrays.equals(p12FilePwd, obfuscatedPwd)) {
            return true;
        }
        if (Obfuscator.decode(p12FilePwd).equals(Obfuscator.decode(obfuscatedPwd))) {
            p12FilePwd = obfuscatedPwd;
            return true;
        }
        // must reload, as password was changed actually
        synchronized(p12File) {
            // The baseline is reset first, so if this load fails, the next getSSLContext retries
            // with the new password.
            p12FileLastLoaded = Long.MIN_VALUE;
            p12FilePwd = obfuscatedPwd;
            loadSSLContextFromFile();
        }
        return true;
    }

}
