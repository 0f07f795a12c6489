package com.cynovan.service.transaction.agent;

import com.cynovan.util.thread.ThreadPool;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Downloads the objects of a page using pooled SPImageObject tasks and collects the summary of the page download.
 */
public class SitePerformanceObjectDownLoad {
    /**
     * holds the URL Count value.
     */
    private int urlCount;

    /**
     * This variable used for storing All the URLS that need's to be downloaded.
     */
    private Vector urlVector;

    /**
     * holds the Vector size value.
     */
    private int vectSize;

    /**
     * Total download time for a page in millisecond.
     */
    public long totalDownloadTime;

    /**
     * Total size of the objects downloaded.
     */
    public long objectSize;

    /**
     * When true, thresholds come from the caller of getNextObjectURL; otherwise each object
     * supplies its own.
     */
    private boolean transaction = false;
    /**
     * This vector holds object which represents the url and embeded object and it's source address.
     */
    private Vector urlObjectList = null;

    private Vector performanceDataVector = null;
    private Vector summaryDataVector = null;

    private URLResourceInfo baseInfo = null;

    private int completionCount = 0;

    public int connectionThreshold = SiteCheckerConstants.DEFAULT_CONN_THRESHOLD;
    public int warningThreshold = SiteCheckerConstants.DEFAULT_WARN_THRESHOLD;

    public int resourceID;

    public int viewID;

    /**
     * One static pool is shared by all instances, so downloads of different pages compete for the
     * same worker threads.
     */
    private static ThreadPool tp;
    private static final int m_THREAD_WAIT_TIMEOUT = 30 * 1000; // 30 seconds.

    protected boolean bTestNow = false;

    static {
        tp = null;
        tp = new ThreadPool();
    }

    /**
     * Takes the objects of the page and starts the download tasks.
     *
     * @param urlObjectList Vector holding objects.
     * @param udlt holds the performance and summary vectors that receive the results.
     */
    public SitePerformanceObjectDownLoad ( Vector urlObjectList, URLDownLoadTime udlt ) {
        this.bTestNow = false;
        this.urlCount = 0;
        this.vectSize = 0;
        this.totalDownloadTime = 0;
        this.objectSize = 0;
        transaction = false;
        this.urlObjectList = null;

        this.urlVector = urlObjectList;
        this.performanceDataVector = udlt.performanceVector;
        this.summaryDataVector = udlt.summaryVector;

        baseInfo = null;
        this.completionCount = 0;
        this.connectionThreshold = SiteCheckerConstants.DEFAULT_CONN_THRESHOLD;
        this.warningThreshold = SiteCheckerConstants.DEFAULT_WARN_THRESHOLD;

        // Tasks start before the constructor returns; every field they read must already be set by
        // this point.
        this.createObjectThreads( SiteCheckerConstants.CHILD_THREAD_COUNT );
    }

    /**
     * Takes the objects of the page and starts the download tasks.
     *
     * @param transaction whether the thresholds are taken from the caller instead of the objects.
     * @param objectVector Vector holding objects.
     * @param udlt holds the performance and summary vectors that receive the results.
     * @param bTestNow test now flag passed to the summary.
     */
    public SitePerformanceObjectDownLoad ( boolean transaction, Vector objectVector, URLDownLoadTime udlt, boolean bTestNow ) {
        this.bTestNow = false;
        this.urlCount = 0;
        this.vectSize = 0;
        this.totalDownloadTime = 0;
        this.objectSize = 0;

        this.transaction = transaction;
        this.urlVector = objectVector;
        this.performanceDataVector = udlt.performanceVector;
        this.summaryDataVector = udlt.summaryVector;
        baseInfo = null;
        this.bTestNow = bTestNow;
        this.completionCount = 0;
        this.connectionThreshold = SiteCheckerConstants.DEFAULT_CONN_THRESHOLD;
        this.warningThreshold = SiteCheckerConstants.DEFAULT_WARN_THRESHOLD;

        this.createObjectThreads( SiteCheckerConstants.CHILD_THREAD_COUNT );
    }

    /**
     * Adds every object of each vector in urlObjectList to urlVector, skipping duplicates.
     *
     * @param urlObjectList Vector holding objects.
     */
    private void constructVector ( Vector urlObjectList ) {
        Enumeration enumeration = urlObjectList.elements();
        Vector vectObject;
        Enumeration enumObject;
        Object obj;
        while ( enumeration.hasMoreElements() ) {
            vectObject = ( Vector ) enumeration.nextElement();
            enumObject = vectObject.elements();
            while ( enumObject.hasMoreElements() ) {
                obj = enumObject.nextElement();
                if ( !this.urlVector.contains( obj ) ) {
                    this.urlVector.addElement( obj );
                }
            }
        }
    }

    public void createObjectThreads ( int iNumberOfThreads ) {
        // completionCount must equal the number of tasks started, since each task calls
        // notifyComplete exactly once.
        this.completionCount = iNumberOfThreads;
        for ( int i = 0; i < iNumberOfThreads; i++ ) {
            tp.addTask( new SPImageObject( this, this.performanceDataVector ) );
        }
    }

    public synchronized void waitForAllComplete () {
        while ( this.completionCount > 0 ) {
            try {
                long waitTimeStart = System.currentTimeMillis();
                // A wait that lasts the full 30 s is taken as a timeout and ends waiting, even if
                // tasks are still running; shorter wakeups loop and check the count again.
                this.wait( m_THREAD_WAIT_TIMEOUT );
                if ( ( System.currentTimeMillis() - waitTimeStart ) < m_THREAD_WAIT_TIMEOUT ) {
                    continue;
                }
                break;

            }
            catch ( InterruptedException ie ) {
                continue;
            }
        }
        if ( this.baseInfo != null ) {
            // The page's own size is added on top of the object bytes summed by the tasks.
            this.objectSize += this.baseInfo.objectSize;
            summaryDataVector.add( new URLSummaryInfo( baseInfo.resourceID,
                                                       baseInfo.iViewID,
                                                       baseInfo.agentNumber,
                                                       baseInfo.scanFrequency,
                                                       baseInfo.objectStartTime,
                                                       baseInfo.dataSourceURL,
                                                       baseInfo.timeToFirstByte,
                                                       objectSize,
                                                       totalDownloadTime, this.bTestNow ) );
        }
    }

    public synchronized void notifyComplete ( long time, long numBytes, URLResourceInfo baseInfo ) {
        // The slowest task's total becomes the page download time, because tasks run in parallel.
        if ( this.totalDownloadTime < time ) {
            this.totalDownloadTime = time;
        }
        this.objectSize += numBytes;
        if ( baseInfo != null ) {
            this.baseInfo = baseInfo;
        }
        this.completionCount--;
        this.notify();
    }

    public synchronized URLResourceInfo getNextObjectURL ( int warningThreshold, int connectionThreshold ) {
        // Indices grow under this object's lock, so every object is handed to exactly one task;
        // null tells the task to stop.
        if ( this.urlCount >= this.urlVector.size() ) {
            return null;
        }

        URLResourceInfo headerInfo = ( URLResourceInfo ) this.urlVector.elementAt( this.urlCount );
        this.resourceID = headerInfo.resourceID;
        this.viewID = headerInfo.iViewID;

        if ( this.transaction ) {
            this.warningThreshold = warningThreshold;
            this.connectionThreshold = connectionThreshold;
        } else {
            this.warningThreshold = headerInfo.warningThreshold;
            this.connectionThreshold = headerInfo.connectionThreshold;
        }
        this.urlCount++;

        return headerInfo;
    }
}
