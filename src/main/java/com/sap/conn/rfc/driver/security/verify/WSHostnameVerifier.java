/*
 * Decides whether the peer certificate of a TLS session was issued for the host the connection
 * targets. verify takes the first peer certificate and hands it to matches. For an IP literal,
 * matches looks only at IP address entries of the subject alternative names. For a host name it
 * looks at DNS entries, or at the subject's common name only when there are no DNS entries. Parse,
 * lookup and peer errors are traced at level 1 and turned into false instead of being thrown.
 */
package com.sap.conn.rfc.driver.security.verify;

import com.sap.conn.jco.rt.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Checks that the partner's certificate is for the host: an IP address must be one of the IP
 * addresses of the subject alternative names, a host name one of their DNS names, where "*" may
 * stand for the whole leftmost label. Without DNS names the most specific common name of the
 * subject is taken.
 */
public class WSHostnameVerifier implements HostnameVerifier
{
    /**
     * These are the GeneralName tags found at index 0 of each getSubjectAlternativeNames entry;
     * for both tags the value at index 1 is a String.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    @Override
    public boolean verify(String host, SSLSession session)
    {
        try {
            Certificate[] certs = session.getPeerCertificates();
            // Only the end-entity certificate at index 0 is checked. An empty chain or a non-X.509
            // certificate gives false.
            if (certs.length > 0 && certs[0] instanceof X509Certificate && matches(host, (X509Certificate) certs[0])) {
                return true;
            }
            if (Trace.isOn(1)) {
                Trace.fireTrace(1, "[JCoRFC] The certificate of the partner is not for host " + host);
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException | InvalidNameException | UnknownHostException e) {
            if (Trace.isOn(1)) {
                Trace.fireTrace(1, "[JCoRFC] Host name verification of " + host + " failed", e);
            }
        }
        return false;
    }

    private static boolean matches(String host, X509Certificate cert)
            throws CertificateParsingException, InvalidNameException, UnknownHostException
    {
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        // InetAddress objects are compared, so "::1" matches an entry "0:0:0:0:0:0:0:1". An IP
        // host never falls back to the common name.
        if (isIPAddress(host)) {
            InetAddress address = InetAddress.getByName(host);
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    if (((Integer) altName.get(0)).intValue() == SAN_IP
                            && address.equals(InetAddress.getByName((String) altName.get(1)))) {
                        return true;
                    }
                }
            }
            return false;
        }
        // Both sides lose case and one trailing dot, so "Host.Example.COM." and "host.example.com"
        // match.
        host = normalize(host);
        boolean hasDNSName = false;
        if (altNames != null) {
            for (List<?> altName : altNames) {
                if (((Integer) altName.get(0)).intValue() == SAN_DNS) {
                    hasDNSName = true;
                    if (matchesName(host, normalize((String) altName.get(1)))) {
                        return true;
                    }
                }
            }
        }
        // If any DNS entry exists but none matches, the result is false even when the common name
        // would match.
        if (!hasDNSName) {
            List<Rdn> rdns = new LdapName(cert.getSubjectX500Principal().getName()).getRdns();
            // the last of the list is the leftmost, most specific name
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("CN".equalsIgnoreCase(rdns.get(i).getType())) {
                    // Only the first common name found is compared; any further CN is ignored.
                    return matchesName(host, normalize(rdns.get(i).getValue().toString()));
                }
            }
        }
        return false;
    }

    private static boolean matchesName(String host, String pattern)
    {
        // "*.example.com" matches "a.example.com": dot is 1 and ".example.com" equals the pattern
        // minus "*". It rejects "example.com" (".com") and "a.b.example.com". A "*" inside a label
        // is compared literally.
        if (pattern.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
        return host.equals(pattern);
    }

    private static String normalize(String name)
    {
        name = name.toLowerCase(Locale.ROOT);
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    private static boolean isIPAddress(String host)
    {
        // Any colon counts as an IPv6 literal. Otherwise four dot-separated groups of one to three
        // digits are needed, so "10.0.1" is treated as a name.
        return host.indexOf(':') >= 0 || host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    }
}
