package com.cynovan.service.transaction.agent;

import com.cynovan.net.http.WPHttpClient;

import java.util.Date;

/**
 * Describes one object to measure: the page itself (object type 0) or an object found on it.
 */
public class URLResourceInfo {
    /**
     * There is no equals or hashCode, so results are matched to this object by identity. Pass the
     * same instance on.
     */
    public int resourceID;
    public int iViewID;
    public int agentNumber;
    public int scanFrequency;
    /**
     * 0 page, 2 image, 3 embed or object, 4 applet.
     */
    public int objectType;
    public int warningThreshold;
    /**
     * TransactionMonitor fills this with the critical threshold.
     */
    public int connectionThreshold;
    /**
     * size of the page in bytes; objects are sized when they are downloaded.
     */
    public long objectSize;
    public long timeToFirstByte;
    /**
     * Download time of the page in milliseconds; objects start after it.
     */
    public long transURLTime;
    /**
     * Time stamp of the scan.
     */
    public Date startTime;
    /**
     * Time the object's download started.
     */
    public Date objectStartTime;
    /**
     * TransactionMonitor sets url and dataSourceURL to the same address.
     */
    public String url;
    /**
     * Address to request, as written on the page.
     */
    public String dataSourceURL;
    /**
     * Client that requests this object.
     */
    public WPHttpClient httpClient;
}
