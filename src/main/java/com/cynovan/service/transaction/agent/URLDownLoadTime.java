package com.cynovan.service.transaction.agent;

import java.util.Vector;

/**
 * Receives the results of a page download: one SitePerformanceData per object and the
 * URLSummaryInfo of the page.
 */
public class URLDownLoadTime {
    /**
     * Entries are matched to objects by headerInfo, not by position.
     */
    public Vector performanceVector = new Vector();
    public Vector summaryVector = new Vector();
}
