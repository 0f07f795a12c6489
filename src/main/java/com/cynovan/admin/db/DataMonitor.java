/*
 * Runs as a standalone check: loads the application properties, borrows a pooled connection, runs
 * the stored procedure usp_get_resources_with_missing_data and counts the rows it returns. The
 * connection goes back to the pool in the finally block whether or not the query fails.
 */
package com.cynovan.admin.db;

import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class DataMonitor {
    protected static final Category m_logCAT =
            Category.getInstance(DataMonitor.class.getName() + ".GENERAL");

    public static void main(String[] args) throws Exception {
        WPProperties.getInstance().load();

        int count = 0;

        String sSQL = "exec usp_get_resources_with_missing_data";
        PreparedStatement pStmt = null;
        ResultSet rs = null;
        Connection connection = DBConnectionPool.getConnection();

        try {
            pStmt = connection.prepareStatement(sSQL);
            rs = pStmt.executeQuery();

            while (rs.next()) {
                count++;
            }
        } catch (SQLException es) {
            es.printStackTrace();
            m_logCAT.error("Checking data failured", es);
        } finally {
            DBConnectionPool.returnConnection(connection);
        }

        // Only more than ten rows is reported, so exactly 10 stays silent, and a failed query
        // leaves count at 0 and reports nothing.
        if (count > 10) {
            //report to the user
            String str = "Data Monitor. Missing data for " + count + " resources.";
            m_logCAT.error(str);

            System.out.println(str);
        }

    }
}
