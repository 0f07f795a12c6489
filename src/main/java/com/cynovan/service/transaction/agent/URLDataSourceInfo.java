package com.cynovan.service.transaction.agent;

import java.util.Date;

/**
 * The measurement of one downloaded object, as sent in an InsertTxData row.
 */
public class URLDataSourceInfo {
    public int resourceID;
    public int iViewID;
    public int agentNumber;
    public int ObjectType;
    public long objectSize;
    /**
     * milliseconds; negative is an error code.
     */
    public long downLoadTime;
    public long timeToFirstByte;
    public Date objectTimeStamp;
    public Date objectMeasurementTime;
    public String url;

    /**
     * Fields start at 0 and null; any left unset go that way into the InsertTxData row.
     */
    public URLDataSourceInfo () {
    }
}
