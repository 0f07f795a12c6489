/*
 * Helper a monitored component can call to test database access: it borrows a pooled connection,
 * runs a one-row query and records the outcome as details on the given MonitorData.
 */
package com.cynovan.admin.monitor;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.exception.ExceptionUtilities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class MonitorUtilities {

    public static String DB_CHECK_QUERY = "select getDate()";

    /**
     * Returns true only when the query yields a row, whose first column becomes the query detail,
     * otherwise "n/a" or "No result". On any exception the status is set to failure and the stack
     * trace added, and the accessible and query details are still added afterwards as false and
     * n/a. The connection goes back to the pool in finally.
     */
    public static boolean checkDatabaseConnectivity(MonitorData md) {
        boolean dbConnectivity = false;
        String queryStatus = "n/a";

        Connection connection = DBConnectionPool.getConnection();
        try {
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(DB_CHECK_QUERY);

            if (rs != null) {
                dbConnectivity = rs.next();
                if (dbConnectivity) {
                    queryStatus = rs.getString(1);
                }
            } else {
                queryStatus = "No result";
            }
            statement.close();
        } catch (Exception ex) {
            md.setStatus(MonitorConstants.COMPONENT_FAILURE);
            md.addDetail("DB Exception", ExceptionUtilities.extractStackTrace(
                    ex));

        } finally {
            DBConnectionPool.returnConnection(connection);
        }
        md.addDetail("DB Accessible", String.valueOf(dbConnectivity));
        md.addDetail("DB Query (" + DB_CHECK_QUERY + "))", queryStatus);
        return dbConnectivity;
    }
}
