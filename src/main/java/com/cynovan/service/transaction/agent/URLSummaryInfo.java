package com.cynovan.service.transaction.agent;

import java.util.Date;

/**
 * Summary of one page download, as sent in an InsertSummaryData row.
 */
public class URLSummaryInfo {
    public int resourceID;
    public int viewID;
    public int agentNumber;
    public int scanFrequency;
    /**
     * Actual time of the run.
     */
    public Date startTime;
    /**
     * Scheduled slot the run belongs to.
     */
    public Date scheduleTime;
    public String url;
    public long timeToFirstByte;
    public long totalSize;
    public long totalDownloadTime;

    public URLSummaryInfo ( int resourceID, int viewID, int agentNumber, int scanFrequency, Date startTime, String url,
                            long timeToFirstByte, long totalSize, long totalDownloadTime, boolean bTestNow ) {
        this.resourceID = resourceID;
        this.viewID = viewID;
        this.agentNumber = agentNumber;
        this.scanFrequency = scanFrequency;
        this.startTime = startTime;
        // The slot comes from startTime, so for positive times scheduleTime is never later than
        // startTime.
        this.scheduleTime = new Date( getScheduleTime( scanFrequency, startTime.getTime(), bTestNow ) );
        this.url = url;
        this.timeToFirstByte = timeToFirstByte;
        this.totalSize = totalSize;
        this.totalDownloadTime = totalDownloadTime;
    }

    /**
     * Gives the scheduled slot a run belongs to: the start of the frequency interval holding the
     * actual time. A test-now run, or one without a frequency (stress runs pass -1), keeps its
     * actual time.
     *
     * @param scanFrequency minutes between scheduled runs
     * @param actualTime time of the run in milliseconds
     * @param bTestNow true for a run requested outside the schedule
     * @return the slot in milliseconds
     */
    public static long getScheduleTime ( int scanFrequency, long actualTime, boolean bTestNow ) {
        if ( bTestNow || scanFrequency <= 0 ) {
            return actualTime;
        }
        // The long factors keep large frequencies from overflowing int.
        long slot = scanFrequency * 60L * 1000L;
        // Slots count from the epoch in UTC: a 15-minute slot and a run at 10:07:30 UTC give
        // 10:00:00. A 7-minute slot is not aligned to midnight.
        return actualTime - ( actualTime % slot );
    }
}
