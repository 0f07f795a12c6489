/*
 * Adds eleven transactions that have no data and runs DataMonitor's main with standard output
 * swapped for an in-memory stream, then looks for the count of 11 in what it printed.
 */
package com.cynovan.admin.db;

import static org.junit.Assert.assertTrue;

import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.web.AddTransaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.Test;

public class DataMonitorTest {
    /** More than ten active transactions without recent data are reported with their count. */
    @Test
    public void reportsResourcesWithMissingData() throws Exception {
        Connection connection = TestDatabase.create();
        for (int x = 0; x < 11; x++) {
            AddTransaction.AddResource(connection, 1, "Tx" + x, "", 60, "");
        }
        // The real System.out is kept and restored in finally, so a failing main does not leave
        // later tests printing into the buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            DataMonitor.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString(), out.toString().contains("Data Monitor. Missing data for 11 resources."));
    }
}
