/*
 * Holds one UIView row plus the name of its view class, and loads such a row by ID over JDBC. load
 * joins UIView with UIViewClass and logs the query at info level under this class name plus
 * ".SQL". It then copies the first row into a new instance through the setters and closes the
 * statement. UIResourceID holds the ID of a UIResource row, the same key that UIResource.load
 * takes.
 */
package com.cynovan.util.db.tables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

public class UIView
{
    static final private Category m_logCAT_SQL = Category.getInstance(UIView.class.getName() + ".SQL");

    /**
     * Defaults are 0 and the empty string. load replaces them with column values, where a SQL NULL
     * becomes null for strings and 0 for ints.
     */
    protected int ID = 0;
    protected int UIViewClassID = 0;
    /**
     * This is not a UIView column; it is filled from the joined UIViewClass table.
     */
    protected String UIViewClassName = "";
    protected int UIResourceID = 0;
    protected String UIViewName = "";
    protected String UIViewDescription = "";
    protected String ViewInstKey = "";
    protected String ViewInstLabel = "";

    public UIView()
    {
    }

    public UIView(
        int ID,
        int UIViewClassID,
        String UIViewClassName,
        int UIResourceID,
        String UIViewName,
        String UIViewDescription,
        String ViewInstKey,
        String ViewInstLabel)
    {
        this.ID = ID;
        this.UIViewClassID = UIViewClassID;
        this.UIViewClassName = UIViewClassName;
        this.UIResourceID = UIResourceID;
        this.UIViewName = UIViewName;
        this.UIViewDescription = UIViewDescription;
        this.ViewInstKey = ViewInstKey;
        this.ViewInstLabel = ViewInstLabel;
    }

    /**
     * Assigns all eight fields from other, which must not be null. The String fields share the
     * same String objects as other's.
     */
    public UIView(UIView other)
    {
        if (this != other) {
            this.ID = other.ID;
            this.UIViewClassID = other.UIViewClassID;
            this.UIViewClassName = other.UIViewClassName;
            this.UIResourceID = other.UIResourceID;
            this.UIViewName = other.UIViewName;
            this.UIViewDescription = other.UIViewDescription;
            this.ViewInstKey = other.ViewInstKey;
            this.ViewInstLabel = other.ViewInstLabel;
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

    public int getUIViewClassID()
    {
        return this.UIViewClassID;
    }

    public void setUIViewClassID(int UIViewClassID)
    {
        this.UIViewClassID = UIViewClassID;
    }

    public String getUIViewClassName()
    {
        return this.UIViewClassName;
    }

    public void setUIViewClassName(String UIViewClassName)
    {
        this.UIViewClassName = UIViewClassName;
    }

    public int getUIResourceID()
    {
        return this.UIResourceID;
    }

    public void setUIResourceID(int UIResourceID)
    {
        this.UIResourceID = UIResourceID;
    }

    public String getUIViewName()
    {
        return this.UIViewName;
    }

    public void setUIViewName(String UIViewName)
    {
        this.UIViewName = UIViewName;
    }

    public String getUIViewDescription()
    {
        return this.UIViewDescription;
    }

    public void setUIViewDescription(String UIViewDescription)
    {
        this.UIViewDescription = UIViewDescription;
    }

    public String getViewInstKey()
    {
        return this.ViewInstKey;
    }

    public void setViewInstKey(String ViewInstKey)
    {
        this.ViewInstKey = ViewInstKey;
    }

    public String getViewInstLabel()
    {
        return this.ViewInstLabel;
    }

    public void setViewInstLabel(String ViewInstLabel)
    {
        this.ViewInstLabel = ViewInstLabel;
    }

    public static UIView load(Connection connection, int UIViewID) throws SQLException
    {
        UIView item = null;

        // Appends the int ID directly, so ID 7 ends the query with "where UIViewID = 7". The inner
        // join drops any view whose UIViewClassID has no UIViewClass row, and such a view loads as
        // null.
        String sql = "select vc.UIViewClassName, v.* from UIView v with (nolock)"
            + " join UIViewClass vc with (nolock) on (vc.UIViewClassID=v.UIViewClassID)"
            + " where UIViewID = " + UIViewID;
        m_logCAT_SQL.info(sql);

        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        // Reads only the first matching row and leaves item null when there is none.
        if (rs != null && rs.next())
        {
            item = new UIView();
            // The key column is labelled UIViewID and is stored in ID. The row must also carry
            // every other label read below.
            item.setID(rs.getInt("UIViewID"));
            item.setUIViewClassID(rs.getInt("UIViewClassID"));
            item.setUIViewClassName(rs.getString("UIViewClassName"));
            item.setUIResourceID(rs.getInt("UIResourceID"));
            item.setUIViewName(rs.getString("UIViewName"));
            item.setUIViewDescription(rs.getString("UIViewDescription"));
            item.setViewInstKey(rs.getString("ViewInstKey"));
            item.setViewInstLabel(rs.getString("ViewInstLabel"));
        }
        // Under JDBC this also closes rs, which is why every column is copied out first.
        statement.close();
        return item;
    }

    public String toString() {

        // Produces one "name = value" line per field, each ending in a newline.
        String ret = null;

        ret = "ID = " + this.ID + "\n";
        ret = ret + "UIViewClassID = " + this.UIViewClassID + "\n";
        ret = ret + "UIViewClassName = " + this.UIViewClassName + "\n";
        ret = ret + "UIResourceID = " + this.UIResourceID + "\n";
        ret = ret + "UIViewName = " + this.UIViewName + "\n";
        ret = ret + "UIViewDescription = " + this.UIViewDescription + "\n";
        ret = ret + "ViewInstKey = " + this.ViewInstKey + "\n";
        ret = ret + "ViewInstLabel = " + this.ViewInstLabel + "\n";

        return ret;
    }
}
