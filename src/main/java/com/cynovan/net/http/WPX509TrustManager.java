package com.cynovan.net.http;

import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Category;

/**
 * Client chains are always accepted. Server chains must pass the JVM's default trust manager.
 */
class WPX509TrustManager implements X509TrustManager
{
    private static final Category   m_logCAT     = Category.getInstance( WPX509TrustManager.class.getName() + ".GENERAL" );
    private boolean isFileWrite = false;
    private String  fileName = "";

    public void checkClientTrusted(X509Certificate[] chain)
    {
        isClientTrusted(chain);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) 
    {
        // Delegates, so both overloads accept any client chain.
        isClientTrusted(chain);
    }

    /**
     * Accepts every client certificate chain.
     *
     * @param chain   The certificate chain that is checked.
     *
     * @return boolean  Always true.
     */
    public boolean isClientTrusted(X509Certificate[] chain) 
    {
        return true;
    }

    public String writeFile(boolean isWrite)
    {
        if(isWrite)
        {
            isFileWrite = true;
            // Every writeFile(true) call picks a new "Key<millis>.cer" name in the working
            // directory. writeFile(false) returns the current name and does not turn writing off.
            fileName = "Key"+System.currentTimeMillis()+".cer";
        }
        return fileName;
    }
    
    public void checkServerTrusted(X509Certificate[] chain) throws CertificateException
    {
        // "UNKNOWN" is passed on as the auth type to the default manager.
        checkServerTrusted(chain, "UNKNOWN");
    }

    /**
     * Writes the chain to the file when file writing is on, then checks it against the trust store
     * named by javax.net.ssl.trustStore (the Java key store): an untrusted chain throws.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // Writing happens before the check, so rejected chains are saved too.
        isServerTrusted(chain);
        TrustManagerFactory tmf = null;
        try
        {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM default trust store.
            tmf.init((KeyStore) null);
        }
        catch (GeneralSecurityException e)
        {
            throw new CertificateException(e);
        }
        ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
    }
    
    /**
     * Writes the server certificate chain to the file when file writing is on; checkServerTrusted
     * then checks the chain.
     *
     * @param chain   The certificate chain that is written.
     *
     * @return boolean  Always true.
     */
    public boolean isServerTrusted(X509Certificate[] chain) 
    {
        if(isFileWrite)
        {
            try
            {
                // Mode "rw" does not truncate, so each chain is written from offset 0 over any
                // older content. The certificates are stored back to back in encoded form. A write
                // failure is ignored, and checkServerTrusted still runs its check.
                RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
                for(int y = 0; y < chain.length; y++)
                {
                    m_logCAT.info("The Cert :="+chain[y].toString());                
                    byte[] byt = chain[y].getEncoded();
                    raf.write(byt);
                }
                raf.close();
                return true;
            }
            catch(Exception e)
            {
            }
        }
        return true;
    }

    /**
     * Returns no accepted issuers.
     *
     * @return X509Certificate[]  Always null.
     */
    public X509Certificate[] getAcceptedIssuers() 
    {
        return null;
    }
}
