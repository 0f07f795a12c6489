/*
 * Holds one row of the UIResource table together with its class name, and reads such rows over
 * JDBC. The static loaders run a query through a plain Statement, copy each result row into a new
 * instance through the setters, and close the statement before returning. load fetches one
 * resource by ID, joined to UIResourceClass for the class name. loadAll runs any query the caller
 * supplies, as long as it yields the same columns. Each query is logged at info level, before it
 * runs, to a category named after this class plus ".SQL".
 */
package com.cynovan.util.db.tables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class UIResource
{
    
    static final private Category m_logCAT_SQL = Category.getInstance(UIResource.class.getName() + ".SQL");

    /**
     * Fields default to 0 and the empty string. When a loader overwrites them, a SQL NULL in a
     * string column replaces the empty default with null, and a SQL NULL in an int column reads as
     * 0.
     */
    protected int ID = 0;
    protected int UIAccountID = 0;
    protected int UIResourceClassID = 0;
    /**
     * This is not a UIResource column; it is filled from the joined UIResourceClass table.
     */
    protected String UIResourceClassName = "";
    protected int publicFlag = 0;
    protected String UIResourceName = "";
    protected String UIResourceDescription = "";
    protected int isResourceActive = 0;
    protected int status = 0;

    public UIResource() {

    }

    public UIResource(
        int ID,
        int UIAccountID,
        int UIResourceClassID,
        String UIResourceClassName,
        int publicFlag,
        String UIResourceName,
        String UIResourceDescription,
        int isResourceActive,
        int status
    )
    {
        this.ID = ID;
        this.UIAccountID = UIAccountID;
        this.UIResourceClassID = UIResourceClassID;
        this.UIResourceClassName = UIResourceClassName;
        this.publicFlag = publicFlag;
        this.UIResourceName = UIResourceName;
        this.UIResourceDescription = UIResourceDescription;
        this.isResourceActive = isResourceActive;
        this.status = status;
    }

    /**
     * Assigns all nine fields from other, so other must not be null. The String fields end up
     * referring to the same String objects as other's.
     */
    public UIResource(UIResource other)
    {
        if (this != other) {
            this.ID = other.ID;
            this.UIAccountID = other.UIAccountID;
            this.UIResourceClassID = other.UIResourceClassID;
            this.UIResourceClassName = other.UIResourceClassName;
            this.publicFlag = other.publicFlag;
            this.UIResourceName = other.UIResourceName;
            this.UIResourceDescription = other.UIResourceDescription;
            this.isResourceActive = other.isResourceActive;
            this.status = other.status;
        }
    }

    public int getID()
    {
        return this.ID;
    }

    public void setID(int ID)
    {
        this.ID = ID;
    }

    public int getUIAccountID()
    {
        return this.UIAccountID;
    }

    public void setUIAccountID(int UIAccountID)
    {
        this.UIAccountID = UIAccountID;
    }

    public int getUIResourceClassID()
    {
        return this.UIResourceClassID;
    }

    public void setUIResourceClassID(int UIResourceClassID)
    {
        this.UIResourceClassID = UIResourceClassID;
    }

    public String getUIResourceClassName()
    {
        return this.UIResourceClassName;
    }

    public void setUIResourceClassName(String UIResourceClassName)
    {
        this.UIResourceClassName = UIResourceClassName;
    }

    public int getPublicFlag()
    {
        return this.publicFlag;
    }

    public void setPublicFlag(int publicFlag)
    {
        this.publicFlag = publicFlag;
    }

    public String getUIResourceName()
    {
        return this.UIResourceName;
    }

    public void setUIResourceName(String UIResourceName)
    {
        this.UIResourceName = UIResourceName;
    }

    public String getUIResourceDescription()
    {
        return this.UIResourceDescription;
    }

    public void setUIResourceDescription(String UIResourceDescription)
    {
        this.UIResourceDescription = UIResourceDescription;
    }

    public int getIsResourceActive()
    {
        return this.isResourceActive;
    }

    public void setIsResourceActive(int isResourceActive)
    {
        this.isResourceActive = isResourceActive;
    }

    public int getStatus()
    {
        return this.status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /** 
     * Get a list of UIResource items that match the given query
     * 
     * @param connection the connection to the database
     * @param sql a query that returns the UIResource columns and UIResourceClassName
     */
    public static List loadAll(Connection connection, String sql) throws SQLException
    {
        // Stays null only if executeQuery hands back no result set. A query that matches no rows
        // gives an empty list, not null.
        List resources = null;

        m_logCAT_SQL.info(sql);

        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        if (rs != null)
        {
            resources = new ArrayList();
            // Every row must carry all nine column labels read below, including
            // UIResourceClassName, or getInt and getString throw SQLException.
            while (rs.next())
            {
                UIResource item = new UIResource();
                // The key column is labelled UIResourceID and is stored in ID.
                item.setID(rs.getInt("UIResourceID"));
                item.setUIAccountID(rs.getInt("UIAccountID"));
                item.setUIResourceClassID(rs.getInt("UIResourceClassID"));
                item.setUIResourceClassName(rs.getString("UIResourceClassName"));
                item.setPublicFlag(rs.getInt("PublicFlag"));
                item.setUIResourceName(rs.getString("UIResourceName"));
                item.setUIResourceDescription(rs.getString("UIResourceDescription"));
                item.setIsResourceActive(rs.getInt("IsResourceActive"));
                item.setStatus(rs.getInt("Status"));
                resources.add(item);
            }
        }
        // Under JDBC, closing the statement also closes rs, so the list must be fully built before
        // this call.
        statement.close();
        return resources;
    }

    public static UIResource load(Connection connection, int UIResourceID) throws SQLException
    {
        UIResource item = null;

        // Appends the int ID to the text, so ID 42 ends the query with "where UIResourceID = 42".
        // Because of the inner join, a resource whose UIResourceClassID has no UIResourceClass row
        // is not found. The with (nolock) hints are the SQL Server way of reading without taking
        // shared locks.
        String sql = "select rc.UIResourceClassName, r.* from UIResource r with (nolock)"
            + " join UIResourceClass rc with (nolock) on (rc.UIResourceClassID=r.UIResourceClassID)"
            + " where UIResourceID = " + UIResourceID;
        m_logCAT_SQL.info(sql);

        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        // Only the first row is read; when there is no row, null is returned.
        if (rs != null && rs.next())
        {
            item = new UIResource();
            item.setID(rs.getInt("UIResourceID"));
            item.setUIAccountID(rs.getInt("UIAccountID"));
            item.setUIResourceClassID(rs.getInt("UIResourceClassID"));
            item.setUIResourceClassName(rs.getString("UIResourceClassName"));
            item.setPublicFlag(rs.getInt("PublicFlag"));
            item.setUIResourceName(rs.getString("UIResourceName"));
            item.setUIResourceDescription(rs.getString("UIResourceDescription"));
            item.setIsResourceActive(rs.getInt("IsResourceActive"));
            item.setStatus(rs.getInt("Status"));
        }
        statement.close();
        return item;
    }

    public String toString()
    {
        // Builds one "name = value" line per field, each ending in a newline, in declaration
        // order. A null string prints as "null".
        String ret = null;

        ret = "ID = " + this.ID + "\n";
        ret = ret + "UIAccountID = " + this.UIAccountID + "\n";
        ret = ret + "UIResourceClassID = " + this.UIResourceClassID + "\n";
        ret = ret + "UIResourceClassName = " + this.UIResourceClassName + "\n";
        ret = ret + "publicFlag = " + this.publicFlag + "\n";
        ret = ret + "UIResourceName = " + this.UIResourceName + "\n";
        ret = ret + "UIResourceDescription = " + this.UIResourceDescription + "\n";
        ret = ret + "isResourceActive = " + this.isResourceActive + "\n";
        ret = ret + "status = " + this.status + "\n";

        return ret;
    }
}
