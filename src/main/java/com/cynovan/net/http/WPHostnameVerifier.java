package com.cynovan.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts no other host name: HttpsURLConnection asks the verifier only when the host does not
 * match the names on the certificate.
 */
class WPHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String urlHostname, SSLSession session)
    {
        // Returning false makes a host name mismatch fail the connection.
        return false;
    }
}
