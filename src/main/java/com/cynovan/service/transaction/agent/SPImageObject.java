/*
 * Takes the objects of a page one at a time from a shared SitePerformanceObjectDownLoad, times
 * each one, and stores the measurements. Several of these tasks run in the pool against the same
 * coordinator. Each call to getNextObjectURL hands out the next unclaimed URLResourceInfo.
 * updateObjectURL turns that entry into a URLDataSourceInfo and adds a SitePerformanceData to the
 * shared vector. When nothing is left, run reports its summed time and bytes back through
 * notifyComplete.
 */
package com.cynovan.service.transaction.agent;

import com.cynovan.net.http.WPHttpClient;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

/**
 * This task requests the objects that are on the page one after another, using the below measurements.
 * 1. GetLoadTime
 * 2. GetTimeToFirstByte
 * 3. GetSize
 */
public final class SPImageObject implements Runnable {
    /**
     * URL resource information.
     */
    private URLDataSourceInfo dataSourceInfo;
    /**
     * holds current image URL object.
     */
    private URL uObjectLocation;
    /**
     * header information
     */
    private URLResourceInfo headerInfo;
    /**
     * holds current SPThread Name.
     */
    private String Guid;
    /**
     * HTTP client object
     */
    private WPHttpClient httpClient;
    /**
     * holds the URL information.
     */
    private String transURL;
    /**
     * Coordinator shared by all tasks it created; it hands out objects and counts down
     * completions.
     */
    SitePerformanceObjectDownLoad objectDownLoadThread = null;
    /**
     * Vector shared with the other tasks and the caller, which collects one SitePerformanceData
     * per measured object.
     */
    private Vector performanceDataVector = null;

    /**
     * Creates a new SPImageObject
     *
     * @param objectDownLoadThread the download that hands out the objects to request
     * @param performanceDataVector vector receiving the measured performance data
     */
    public SPImageObject ( SitePerformanceObjectDownLoad objectDownLoadThread, Vector performanceDataVector ) {
        this.dataSourceInfo = null;
        this.uObjectLocation = null;
        this.headerInfo = null;
        this.Guid = null;
        this.httpClient = null;
        this.transURL = null;
        this.objectDownLoadThread = null;
        this.performanceDataVector = null;
        this.objectDownLoadThread = objectDownLoadThread;
        this.performanceDataVector = performanceDataVector;
    }

    /**
     * Requests the next objects until none are left, then reports the totals to the download object.
     */
    public void run () {
        // Running time of this task. Each non-page object's start time is offset by it, so the
        // objects appear to load one after another.
        long urlDTime = 0L;
        long numBytes = 0L;
        URLDataSourceInfo dataSource = null;
        URLResourceInfo headerInfo = objectDownLoadThread.getNextObjectURL( SiteCheckerConstants.DEFAULT_WARN_THRESHOLD, SiteCheckerConstants.DEFAULT_CONN_THRESHOLD );
        URLResourceInfo baseInfo = null;

        // The first entry this task receives starts the clock at its own transURLTime.
        if ( headerInfo != null ) {
            urlDTime = headerInfo.transURLTime;
            headerInfo.objectStartTime = new Date( headerInfo.startTime.getTime() + urlDTime );
        }

        while ( headerInfo != null ) {
            // object type 0 is the page itself
            if ( headerInfo.objectType != 0 ) {
                headerInfo.objectStartTime = new Date( headerInfo.startTime.getTime() + urlDTime );
            } else {
                // The page entry is kept so that notifyComplete can pass it on. It stays null if
                // this task never received the object of type 0.
                baseInfo = headerInfo;
            }
            dataSource = updateObjectURL( headerInfo );
            if ( dataSource != null ) {
                // Only non-page objects add to the running time, and a failed load (-32000) adds
                // nothing. For example, objects of 200 and 300 ms after a page with transURLTime
                // 1000 give 1500.
                urlDTime += ( dataSource.ObjectType == 0 || dataSource.downLoadTime < 0 ) ? 0 : dataSource.downLoadTime;
                numBytes += ( dataSource.ObjectType == 0 ) ? 0 : dataSource.objectSize;
            }
            // The thresholds come from the client of the object just measured. The coordinator
            // uses them only when it was built in transaction mode.
            headerInfo = objectDownLoadThread.getNextObjectURL( headerInfo.httpClient.getWarningThreshHold(),
                    headerInfo.httpClient.getCriticalThreshHold() );
        }

        // Called exactly once per task, even with no objects (0, 0, null), so the coordinator's
        // completion count reaches zero.
        objectDownLoadThread.notifyComplete( urlDTime, numBytes, baseInfo );
    }

    /**
     * Page objects (type 0) reuse the timings already recorded in headerInfo. All other objects
     * are fetched through the entry's own HTTP client.
     */
    private URLDataSourceInfo updateObjectURL ( URLResourceInfo headerInfo ) {
        int objectSize = 0;
        int timeToFirstByte = 0;
        URLDataSourceInfo dataSource = null;
        SitePerformanceData performanceData = null;
        long downLoadTime = 0L;

        try {
            dataSource = new URLDataSourceInfo();

            SoftReference softRef = new SoftReference( dataSource );
            dataSource = ( URLDataSourceInfo ) softRef.get();

            dataSource.resourceID = headerInfo.resourceID;
            dataSource.iViewID = headerInfo.iViewID;
            dataSource.agentNumber = headerInfo.agentNumber;
            dataSource.ObjectType = headerInfo.objectType;

            if ( dataSource.ObjectType == 0 ) {
                dataSource.objectTimeStamp = headerInfo.startTime;
                dataSource.objectMeasurementTime = headerInfo.startTime;
                dataSource.url = headerInfo.url;
                dataSource.objectSize = headerInfo.objectSize;
                dataSource.downLoadTime = headerInfo.transURLTime;
                
                // Load times of 30000 ms or more are capped. For example, 45000 is reported as
                // 29000, with a time to first byte of 1500.
                if(dataSource.downLoadTime < 30000){
                	dataSource.downLoadTime = headerInfo.transURLTime ;
                	dataSource.timeToFirstByte = headerInfo.timeToFirstByte; 
                }else{
                	dataSource.downLoadTime = 29000 ;
                	dataSource.timeToFirstByte = 1500; 
                }

            } else {
                httpClient = headerInfo.httpClient;

                try {
                    dataSource.downLoadTime = this.httpClient.getLoadTime( headerInfo.dataSourceURL );
                }
                catch ( Exception ex ) {
                    // -32000 marks a failed load. The negative timeToFirstByte skips the next
                    // block, and run adds nothing for it.
                    dataSource.downLoadTime = -32000;
                    dataSource.timeToFirstByte = -32000;
                }
                if ( dataSource.timeToFirstByte >= 0 ) {
                   // A negative load time that was returned rather than thrown keeps its value;
                   // only the time to first byte is read.
                   if ( dataSource.downLoadTime < 0 ) {
                        dataSource.timeToFirstByte = this.httpClient.getTimeToFirstByte();
                    } else {
                        if(dataSource.downLoadTime < 30000){
                        	// The connection time is added after the 30000 check. For example, a
                        	// 1200 ms load with a 300 ms connection gives 1500.
                        	dataSource.downLoadTime += this.httpClient.getConnectionTime();
                        	dataSource.timeToFirstByte = this.httpClient.getTimeToFirstByte();
                    	} else{
                    		dataSource.downLoadTime = 29000 ;
                    		dataSource.timeToFirstByte = 1500; 
                    	}
                    }
                }

                // The URL is taken from the client's current object URL, not from headerInfo.
                dataSource.url = headerInfo.httpClient.getCurrentObjURL();

                dataSource.objectSize = this.httpClient.getSize();
                dataSource.objectTimeStamp = headerInfo.startTime;
                dataSource.objectMeasurementTime = headerInfo.objectStartTime;
            }

            performanceData = new SitePerformanceData();

            softRef = new SoftReference( performanceData );
            performanceData = ( SitePerformanceData ) softRef.get();
            performanceData.urlDataSourceInfo = dataSource;
            performanceData.headerInfo = headerInfo;

            if ( !this.performanceDataVector.contains( performanceData ) ) {
                this.performanceDataVector.addElement( performanceData );
            }
        }
        catch ( Exception excep ) {

            // Any failure after dataSource exists returns it with a zero load time, which adds
            // nothing to the running total.
            dataSource.downLoadTime = 0L;
            downLoadTime = 0L;
            timeToFirstByte = 0;
        }
        finally {
            performanceData = null;
            // The field is cleared so the next object uses only its own entry's client.
            this.httpClient = null;
        }
        return dataSource;
    }
}
