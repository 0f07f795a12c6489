/*
 * Holds one view class row and both writes and reads it through JDBC. save passes the fields to a
 * stored procedure and takes back the ID the procedure reports, while load selects a row by ID
 * into a new instance. Both methods log their SQL first. On failure, each logs the exception and
 * the SQL, closes the statement and rethrows. The SQL log category is named after WPDatabaseCalls
 * plus ".SQL", not after this class. main saves a class with ID 1000 and then loads two IDs back.
 */
package com.cynovan.util.db.tables;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Category;

import com.cynovan.util.db.WPDatabaseCalls;

public class UIViewClass {
    protected static final Category m_logCAT = Category.getInstance(UIViewClass.class.getName() + ".GENERAL");
    protected static final Category m_logCAT_SQL = Category.getInstance(WPDatabaseCalls.class.getName() + ".SQL");

    /**
     * There are no initializers, so a new instance has ID 0 and null strings. save sends these as
     * 0 and NULL.
     */
    private int ID;
    private String name;
    private String description;
    private String viewName;
    private String viewType;
    private String viewSubType;

    public UIViewClass() {
        
    }

    /**
     * Copies all six fields from other, which must not be null.
     */
    public UIViewClass(UIViewClass other) {
        if (this != other) {
            this.ID = other.ID;
            this.name = other.name;
            this.description = other.description;
            this.viewName = other.viewName;
            this.viewType = other.viewType;
            this.viewSubType = other.viewSubType;
        }
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setViewSubType(String viewSubType) {
        this.viewSubType = viewSubType;
    }

    public int getID() {
        return this.ID;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getViewName() {
        return this.viewName;
    }

    public String getViewType() {
        return this.viewType;
    }

    public String getViewSubType() {
        return this.viewSubType;
    }

    // Quotes the value as an SQL literal, escaping single quotes; a null field is SQL NULL.
    // Example: O'Brien becomes 'O''Brien'.
    private static String quote(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Calls usp_DMSaveUIViewClass with the ID and five quoted strings (NULL for a null field), in
     * that order. If the procedure returns a row, its UIViewClassID replaces this.ID. If it returns
     * no row, the ID is left unchanged.
     */
    public void save(Connection dbconn)  throws Exception {
        // Example: ID 0 with name "Test" and the other fields null gives "exec
        // usp_DMSaveUIViewClass 0, 'Test', NULL, NULL, NULL, NULL".
        String sSQL = "exec usp_DMSaveUIViewClass " + this.ID
            + ", " + quote(this.name)
            + ", " + quote(this.description)
            + ", " + quote(this.viewName)
            + ", " + quote(this.viewType)
            + ", " + quote(this.viewSubType);
        
        m_logCAT_SQL.info(sSQL);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = dbconn.createStatement();
            rs = stmt.executeQuery(sSQL);
            // Reads only the UIViewClassID column of the first returned row.
            if(rs != null && rs.next()) {
                this.ID = rs.getInt("UIViewClassID");
            }
        } catch(Exception es) {
            // Logs the exception at fatal level, then the failing SQL text at error level.
            m_logCAT_SQL.fatal("Error saving view class to database", es);
            m_logCAT_SQL.error("Previous Error SQL: [" + sSQL + "]");
            // The empty catch absorbs any close failure. That includes the case where stmt is
            // still null because createStatement threw, so the original exception is the one
            // rethrown.
            try { stmt.close(); } catch(Exception e) {}
            throw es;
        }
        // On success, closing the statement also closes rs under JDBC.
        try { stmt.close(); } catch(Exception e) {}
        return;
    }

    /**
     * Returns the class with this ID, or null if no row matches.
     */
    public static UIViewClass load(Connection dbconn, int UIViewClassID) throws Exception {
        Statement stmt = null;
        UIViewClass item = null;

        // Appends the int ID, so ID 4 gives "select * from UIViewClass with (nolock) where
        // UIViewClassID = 4".
        String sql = "select * from UIViewClass with (nolock) where UIViewClassID = " + UIViewClassID;
        m_logCAT_SQL.info(sql);

        ResultSet rs = null;
        try {
            stmt = dbconn.createStatement();
            rs = stmt.executeQuery(sql);
            // Only the first row is used; item stays null when no row matches.
            if (rs != null && rs.next())
            {
                item = new UIViewClass();
                item.setID(rs.getInt("UIViewClassID"));
                // The table columns UIViewClassName and UIViewClassDescription map to name and
                // description. The view fields keep the same column names.
                item.setName(rs.getString("UIViewClassName"));
                item.setDescription(rs.getString("UIViewClassDescription"));
                item.setViewName(rs.getString("viewName"));
                item.setViewType(rs.getString("viewType"));
                item.setViewSubType(rs.getString("viewSubType"));
            }
        } catch(Exception es) {
            m_logCAT_SQL.fatal("Error getting view class.", es);
            m_logCAT_SQL.error("Previous Error SQL: [" + sql + "]");
            try { stmt.close(); } catch(Exception e) {}
            throw es;
        }
        try { stmt.close(); } catch(Exception e) {}
        return item;
    }

    public String toString() {
        // Returns only the name, which is null until it is set or loaded.
        return this.name;
    }

    /**
     * Connects with fixed driver and connection settings, saves a test class, then loads IDs 1000
     * and 4. Any exception is printed rather than rethrown.
     */
    public static void main(String args[]) {

        try
        {
            String driver = "com.jnetdirect.jsql.JSQLDriver";
            String url = "jdbc:JSQLConnect://dbhost.example/database=testdb";
            String login = "sa";
            String password = "<PASSWORD>";
            // Loads and instantiates the driver class by name before DriverManager is asked for a
            // connection.
            Class.forName(driver).newInstance();
            Connection conn = DriverManager.getConnection(url, login, password);

            UIViewClass item = new UIViewClass();

            item.setID(1000);
            item.setName("Test");
            item.setDescription("This is a test");
            item.setViewName("Test View");
            item.setViewType("Test");
            item.setViewSubType("Just a test");

            item.save(conn);

            // Loads by the literal IDs rather than item.getID(), and neither result is inspected.
            item = load(conn, 1000);
            item = load(conn, 4);
        }
        catch (Exception e)
        {e.printStackTrace();}

        // Exits with status 0 whether or not an exception was printed.
        System.exit(0);
    }
}
