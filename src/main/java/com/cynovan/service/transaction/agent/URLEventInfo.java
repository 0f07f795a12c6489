/*
 * Holds the outcome of one executed step, its ids, status, download time, threshold, URL and
 * message, as plain fields set at construction.
 */
package com.cynovan.service.transaction.agent;

/**
 * Status of one executed transaction step, reported in a raisealert Alert.
 */
public class URLEventInfo {
    private int resourceID;
    private int viewID;
    private int eventStatus;
    private long downloadTime;
    private long threshold;
    private String url;
    private String message;

    /**
     * Sets all seven fields; resourceID, viewID, status, download time and URL can be changed
     * later by setters, while threshold and message are fixed here and no method of this class
     * returns them.
     */
    public URLEventInfo ( int resourceID, int viewID, int eventStatus, long downloadTime, long threshold, String url, String message ) {
        this.resourceID = resourceID;
        this.viewID = viewID;
        this.eventStatus = eventStatus;
        this.downloadTime = downloadTime;
        this.threshold = threshold;
        this.url = url;
        this.message = message;
    }

    public void setEventStatus ( int eventStatus ) {
        this.eventStatus = eventStatus;
    }

    public int getEventStatus () {
        return this.eventStatus;
    }

    public void setResourceID ( int resourceID ) {
        this.resourceID = resourceID;
    }

    public void setViewID ( int viewID ) {
        this.viewID = viewID;
    }

    public int getViewID () {
        return this.viewID;
    }

    public void setDownloadTime ( long downloadTime ) {
        this.downloadTime = downloadTime;
    }

    public long getDownloadTime () {
        return this.downloadTime;
    }

    public void setUrl ( String url ) {
        this.url = url;
    }

    public String getUrl () {
        return this.url;
    }
}
