/*
 * Measures one transaction step after its page has been fetched: getImageData turns the page and
 * the objects HTMLParser finds on it into URLResourceInfo entries, runs them through
 * SitePerformanceObjectDownLoad, and matches the measurements gathered in a URLDownLoadTime back
 * to those entries. It returns the InsertTxData rows and leaves the summary row, the step download
 * time and the threshold status in public fields that callers read after the call. Agent and
 * sequence numbers come from the Properties given at construction.
 */
package com.cynovan.service.transaction.agent;

import com.cynovan.net.http.WPHttpClient;
import com.cynovan.service.command.set.XMLGenerator;
import com.cynovan.util.WPProperties;
import com.cynovan.util.exception.CynoVanException;
import com.cynovan.util.exception.WPCustomerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Measures a fetched page of a transaction step and its objects (images, embeds, objects,
 * applets), and gives the step's rows, summary, download time and status.
 */
public class TransactionMonitor {
    private static final Category m_logCAT = Category.getInstance( TransactionMonitor.class.getName() + ".GENERAL" );

    /**
     * 20 normal, 40 over the warning threshold, 60 over the critical threshold.
     */
    public int transactionEventStatus = WPProperties.STATUS_NORMAL;
    /**
     * Download time of the step in milliseconds: the page and its objects.
     */
    public long transactionStepDownloadTime = 0;
    /**
     * The InsertSummaryData row of the step.
     */
    public String sSummaryXML = "";

    private Properties mProperties;
    /**
     * Handed to SitePerformanceObjectDownLoad for each download run.
     */
    private boolean bTestNow;

    /**
     * @param props the transaction's properties (AgentNumber, SequenceNumber, ...)
     * @param bTestNow true for a run requested outside the schedule
     */
    public TransactionMonitor ( Properties props, boolean bTestNow ) {
        this.mProperties = props;
        this.bTestNow = bTestNow;
    }

    /**
     * Downloads the objects of the page the client has just fetched, five at a time.
     *
     * @param client the client that fetched the page
     * @param sHTMLPage the page
     * @return the InsertTxData rows: the page (object type 0), then each object
     */
    public String getImageData ( WPHttpClient client, String sHTMLPage ) throws CynoVanException, WPCustomerException {
        // A missing or non-numeric property becomes 0 through getIntProperty, so rows are still
        // built with agent or sequence 0.
        int agent = getIntProperty( "AgentNumber" );
        int sequence = getIntProperty( "SequenceNumber" );

        // The page entry reuses the client that fetched it, with object type 0, and copies size
        // and time to first byte from that fetch.
        URLResourceInfo page = newResourceInfo( client, client, agent, 0, client.getCurrentURL() );
        page.objectSize = client.getSize();
        page.timeToFirstByte = client.getTimeToFirstByte();

        Vector objects = new Vector();
        objects.addElement( page );
        HTMLParser parser = new HTMLParser( page, client.getCurrentURL(), sHTMLPage );
        Enumeration found = parser.urlVector.elements();
        while ( found.hasMoreElements() ) {
            String entry = ( String ) found.nextElement();
            // Each parser entry carries its object type after the last "*t="; for example
            // "img/a.gif*t=2" gives URL "img/a.gif" and type 2. Objects get a cloned client, while
            // ids, thresholds and times still come from the page's client.
            int pos = entry.lastIndexOf( "*t=" );
            objects.addElement( newResourceInfo( client, client.cloneMe(), agent,
                    Integer.parseInt( entry.substring( pos + 3 ) ), entry.substring( 0, pos ) ) );
        }

        URLDownLoadTime udlt = new URLDownLoadTime();
        SitePerformanceObjectDownLoad download = new SitePerformanceObjectDownLoad( true, objects, udlt, bTestNow );
        // Blocks until every object's download has finished, so udlt's vectors are complete before
        // they are read.
        download.waitForAllComplete();

        // Measurements are keyed by the URLResourceInfo they came from; URLResourceInfo defines no
        // equals or hashCode, so the lookup below only matches the very instances placed in
        // objects.
        Hashtable measured = new Hashtable();
        Enumeration results = udlt.performanceVector.elements();
        while ( results.hasMoreElements() ) {
            SitePerformanceData data = ( SitePerformanceData ) results.nextElement();
            measured.put( data.headerInfo, data.urlDataSourceInfo );
        }
        StringBuffer sbXML = new StringBuffer();
        // Rows follow the order of objects, page first; an object without a measurement is logged
        // and left out instead of failing the step.
        for ( int i = 0; i < objects.size(); i++ ) {
            URLDataSourceInfo ds = ( URLDataSourceInfo ) measured.get( objects.elementAt( i ) );
            if ( ds == null ) {
                m_logCAT.warn( "No measurement for " + ( ( URLResourceInfo ) objects.elementAt( i ) ).dataSourceURL );
                continue;
            }
            sbXML.append( XMLGenerator.generateDataInsertXMLNode( ds.resourceID, ds.iViewID, ds.url, ds.objectTimeStamp,
                    ds.objectMeasurementTime, ds.ObjectType, ds.agentNumber, sequence, ( int ) ds.objectSize,
                    ds.timeToFirstByte, ds.downLoadTime ) );
        }

        // Only the first summary is used; with none, sSummaryXML keeps what it held before, the
        // empty string on a fresh monitor.
        if ( udlt.summaryVector.size() > 0 ) {
            URLSummaryInfo summary = ( URLSummaryInfo ) udlt.summaryVector.elementAt( 0 );
            sSummaryXML = XMLGenerator.generateSummaryDataInsertXMLNode( summary.resourceID, summary.viewID, summary.url,
                    summary.scheduleTime, summary.startTime, summary.agentNumber, summary.timeToFirstByte,
                    summary.totalSize, summary.totalDownloadTime );
        }

        transactionStepDownloadTime = download.totalDownloadTime;
        // Comparisons are strict and critical is tested first: with warning 4000 and critical
        // 8000, 8000 ms gives warning and 8001 ms gives critical.
        if ( transactionStepDownloadTime > client.getCriticalThreshHold() ) {
            transactionEventStatus = WPProperties.STATUS_CRITICAL;
        } else if ( transactionStepDownloadTime > client.getWarningThreshHold() ) {
            transactionEventStatus = WPProperties.STATUS_WARNING;
        } else {
            transactionEventStatus = WPProperties.STATUS_NORMAL;
        }
        m_logCAT.debug( "Step " + client.getCurrentURL() + ": " + objects.size() + " objects, "
                + transactionStepDownloadTime + " ms, status " + transactionEventStatus );
        return sbXML.toString();
    }

    /**
     * Fills ids, frequency, thresholds and times from the page's client and sends requests through
     * objectClient; the critical threshold goes into connectionThreshold, and url and
     * dataSourceURL start equal.
     */
    private URLResourceInfo newResourceInfo ( WPHttpClient page, WPHttpClient objectClient, int agent, int type, String url ) {
        URLResourceInfo info = new URLResourceInfo();
        info.resourceID = page.getResourceID();
        info.iViewID = page.getViewID();
        info.agentNumber = agent;
        info.scanFrequency = page.getFrequency();
        info.objectType = type;
        info.warningThreshold = page.getWarningThreshHold();
        info.connectionThreshold = page.getCriticalThreshHold();
        info.transURLTime = page.getDownloadTime();
        info.startTime = page.getTimeStamp();
        info.objectStartTime = info.startTime;
        info.url = url;
        info.dataSourceURL = url;
        info.httpClient = objectClient;
        return info;
    }

    /**
     * An absent key reads as "0"; surrounding spaces are trimmed before parsing.
     */
    private int getIntProperty ( String key ) {
        try {
            return Integer.parseInt( mProperties.getProperty( key, "0" ).trim() );
        } catch ( NumberFormatException nfex ) {
            m_logCAT.error( "Invalid " + key + ": " + nfex.getMessage() );
            return 0;
        }
    }
}
