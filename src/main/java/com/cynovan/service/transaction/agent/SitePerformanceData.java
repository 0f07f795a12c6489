package com.cynovan.service.transaction.agent;

import java.util.Vector;

/**
 * This class holds the performance data of a downloaded object: its URL resource information and its data source information.
 */
public class SitePerformanceData {
    /**
     * HTTP connection information.
     */
    public URLResourceInfo headerInfo;
    /**
     * Vector of data source information.
     */
    public Vector datasourceVector;
    /**
     * Information on the URL like size of the object, Time taken to get first byte, total load time and connection time.
     */
    public URLDataSourceInfo urlDataSourceInfo;

    /**
     * Constructor of the class.
     */
    public SitePerformanceData () {
        headerInfo = null;
        // datasourceVector starts empty; SPImageObject fills urlDataSourceInfo instead.
        datasourceVector = new Vector();
        urlDataSourceInfo = null;
    }

    /**
     * Gets the URL resource info.
     *
     * @return URLResourceInfo
     */
    public URLResourceInfo getURLInfo () {
        return this.headerInfo;
    }

    /**
     * Gets the data source vector.
     *
     * @return Vector
     */
    public Vector getURLDataSource () {
        return this.datasourceVector;
    }
}
