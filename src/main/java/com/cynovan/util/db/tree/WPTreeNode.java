/*
 * Models one node of a tree whose nodes are folders, resources or views, each with a display name,
 * an optional URL, a status code and a database id. addChild links both ways by setting the
 * child's m_parent before storing it, so getParent walks upward while childIterator,
 * getCountChildren and getChild walk downward. getIconName and getAvailType build display strings
 * from the type, the resource sub-type text and, for icons, the status.
 */
package com.cynovan.util.db.tree;

import com.cynovan.util.WPProperties;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents the base class for a tree structure
 * each node containing a name, optional link and status icon
 */
public class WPTreeNode
{
    /**
     * Codes kept in m_type; getIconName maps 1 to folder, 2 to resource icons and 3 to view.
     */
    public final static int TYPE_FOLDER   = 0x01;
    public final static int TYPE_RESOURCE = 0x02;
    public final static int TYPE_VIEW     = 0x03;
    /**
     * type of node, either TYPE_FOLDER or TYPE_RESOURCE or TYPE_VIEW
     */
    protected int    m_type;
    /**
     * Compared without regard to case against the transaction set labels, so it must be non-null
     * for TYPE_RESOURCE nodes or those comparisons throw NullPointerException.
     */
    protected String m_subType;
    protected String m_name;
    protected String m_url;
    /**
     * status of the node, which is reflected in a 'traffic-light' style icon
     */
    protected int    m_status;
    /**
     * children nodes of this node
     */
    protected Vector m_children = new Vector();
    /**
     * Set only by addChild on the parent, so it stays null for a root node.
     */
    protected WPTreeNode m_parent;
    protected boolean m_isOpened = false;
    protected int m_dbID;

    public WPTreeNode(int type, String subType, int dbID, String name, String url, int status)
    {
        m_type    = type;
        m_subType = subType;
        m_name    = name;
        m_url     = url;
        m_status  = status;
        m_dbID    = dbID;
    }

    public String toString()
    {
        return m_name;
    }
    public String getURL()
    {
        return m_url;
    }
    /**
     * return the availability type of a resource node, or an empty string
     */
    public String getAvailType()
    {
        if(m_type == WPTreeNode.TYPE_RESOURCE)
        {
            if(m_subType.equalsIgnoreCase("stress test transaction set"))
                return "stress";
            else if(m_subType.equalsIgnoreCase("transaction set"))
                return "trans";
        }
        return "";
    }
    public String getIconName()
    {
        // Stays blank for unknown types and for resources whose sub-type matches neither label.
        String iconName = "blank";
        switch(m_type)
        {
            case TYPE_RESOURCE: 
                if(m_subType.equalsIgnoreCase("stress test transaction set"))
                    iconName = "stress";
                else if(m_subType.equalsIgnoreCase("transaction set"))
                    iconName = "trans";
                break;
            case TYPE_FOLDER  : iconName = "folder";   break;
            case TYPE_VIEW    : iconName = "view"; break;
        }
        // Blank icons get no status suffix; for example a folder with status STATUS_CRITICAL gives
        // folder_crit.gif, while an unknown type gives blank.gif.
        if(!iconName.equalsIgnoreCase("blank"))
        {
            // status codes: 40 warning, 60 critical, 80 down, anything else normal
            switch(m_status)
            {
                case WPProperties.STATUS_WARNING:
                    iconName += "_warn";
                    break;
                case WPProperties.STATUS_CRITICAL:
                    iconName += "_crit";
                    break;
                case WPProperties.STATUS_DOWN:
                    iconName += "_down";
                    break;
                default:
                    iconName += "_norm";
                    break;

            }
        }
        return iconName + ".gif";
    }
    public void setOpened(boolean flag)
    {
        m_isOpened = flag;
    }
    public boolean isOpened()
    {
        return true;
    }
    public int getDBID()
    {
        return m_dbID;
    }
    public void addChild(WPTreeNode child)
    {
        // The back-reference is set here so that getParent matches the list the child is stored
        // in.
        child.m_parent = this;
        m_children.add(child);
    }
    public WPTreeNode getParent()
    {
        return m_parent;
    }
    public Iterator childIterator()
    {
        return m_children.iterator();
    }
    public int getCountChildren()
    {
        return m_children.size();
    }
    public WPTreeNode getChild(int index)
    {
        // An index at or past the size gives null, while a negative index reaches elementAt and
        // throws.
        if(index>=m_children.size())
            return null;
        return (WPTreeNode)m_children.elementAt(index);
    }
}
