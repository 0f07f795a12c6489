package com.cynovan.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name, whatever the name on the certificate.
 */
class WPHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String urlHostname, SSLSession session)
    {
        return true;
    }
}
