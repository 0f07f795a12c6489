/*
 * Writes a WPTreeNode hierarchy to a Writer as HTML, depth first. renderTable emits one table row
 * per node, indented by depth. renderOld emits nested spans with plus/minus/join connector images,
 * and each node's children sit inside a span shown or hidden by isOpened. Node text, icon names
 * and URLs pass through MiscUtilities.escapeHtml. Write errors are logged as warnings, except in
 * renderNodeOld.
 */
package com.cynovan.util.web;

import com.cynovan.util.db.tree.WPTreeNode;

import java.util.Iterator;

import org.apache.log4j.Category;

public class HTMLTreeRenderer {
    /**
     * Deepest level reached so far by renderTableNode. It is kept across calls on the same
     * instance.
     */
    int m_maxLevel = 0;
    int m_count = 0;
    
    /** Creates a new instance of HTMLTreeRenderer */
    public HTMLTreeRenderer() {
    }
    
    /**
     * Wraps the recursive rows in one table. The root is rendered at level 0, so it gets no
     * indent.
     */
    public void renderTable(java.io.Writer out, WPTreeNode node) {
        try {
            out.write("<table>\r\n");
            renderTableNode(out, node, 0);            
            out.write("</table>\r\n");
        } catch(Exception ex) {
            m_logCAT.warn("Error rendering tree: "+ex.getMessage());
        }        
    }

    /**
     * The outer span with ID root contains the whole branch output of renderNodeOld. It starts
     * with an empty indent.
     */
    public void renderOld(java.io.Writer out, WPTreeNode node) {
        try {
            out.write("<span STYLE='position:relative; display:inline' ID='root'>\r\n");
            renderNodeOld(out, node, "");
            out.write("</span>\r\n");
        } catch(Exception ex) {
            m_logCAT.warn("Error rendering tree: "+ex.getMessage());
        }        
    }

    /**
     * A null node writes nothing. Each child is rendered one level deeper, so the indent grows by
     * two non-breaking spaces per level: a grandchild of the root gets four.
     */
    public void renderTableNode(java.io.Writer out, WPTreeNode node, int level) {
        if (node == null)
            return;
        try {
            if (level > m_maxLevel)
                m_maxLevel = level;
            
            out.write("<tr");
            out.write("><td>");
            
            //render the indent
            for (int x = 0; x < level; x++) {
                out.write("&nbsp;&nbsp;");                
            }
            
            //display the icon
            out.write("<img border='0' src='images/status/"+MiscUtilities.escapeHtml(node.getIconName())+"'>");
            
            //render the entry
            out.write("<a href='"+MiscUtilities.escapeHtml(node.getURL())+"' target='content'>");
            out.write(MiscUtilities.escapeHtml(node.toString()));
            out.write("</a></td></tr>\r\n");

            //render all the children
            Iterator iter = node.childIterator();
            // A null iterator is treated like a node with no children.
            if (iter == null)
                return;
            while (iter.hasNext()) {
                WPTreeNode childNode = (WPTreeNode) iter.next();
                renderTableNode(out, childNode, level+1);
            }
        } catch(Exception ex) {
            m_logCAT.warn("Error rendering tree: "+ex.getMessage());
        }
    }

    /**
     * indentStr is the run of connector images for this node's row. newIndent extends it by one
     * image and is handed to this node's children.
     */
    public void renderNodeOld(java.io.Writer out, WPTreeNode node, String indentStr) {
        try {
            String padding;
            String newIndent = indentStr;
            // The root adds no padding. A child of the root gets a blank image. Deeper nodes get a
            // vertical line only when their parent has later siblings, compared by DB ID, so the
            // line continues down to those siblings.
            if (node.getParent() != null) {
                if (node.getParent().getParent() == null) {
                    // grandparent null, this is the root level
                    padding = "images/status/blank.gif";
                }
                else {
                    if ( (node.getParent().getParent().getCountChildren() > 1)
                    && (node.getParent().getParent().getChild(node.getParent().getParent().getCountChildren()-1).getDBID() !=  node.getParent().getDBID()) ) {
                        // grandparent has more children and I am not
                        // bottom child of grandparent
                        padding = "images/status/line.gif";
                    }
                    else {
                        padding = "images/status/blank.gif";
                    }
                                    
                }
                // Every image is 18 by 16 pixels so that the indents line up column by column.
                newIndent += "<img src='" + padding
                + "' width='18' height='16' border='0' hspace='0' vspace='0' align='absmiddle'>\r\n";
            }
            
            // The icon file name is built from parts. An opened node with children at top level
            // gives minusonly.gif, a closed last child with children gives plusbottom.gif, a
            // middle leaf gives join.gif, and a top-level leaf also gives join.gif.
            String iconUrl = "images/status/";
            if (node.getCountChildren() > 0) {
                // has children
                if (node.isOpened()) {
                    iconUrl += "minus";
                }
                else {
                    iconUrl += "plus";
                }
            }
            else {
                //no children, leaf node
                iconUrl += "join";
            }
            
            if (node.getParent() == null) {
                // Top level
                if (node.getCountChildren() > 0) {
                    iconUrl += "only"; //need to add the "only" one.
                }
            }
            else if (node.getParent().getChild(node.getParent().getCountChildren()-1).getDBID() == node.getDBID()) {
                //bottom child
                iconUrl += "bottom";
            }
            iconUrl += ".gif" ;
            
            // The entryDIV, plusMinusIcon and treeBranch IDs all carry the node's DB ID, which
            // ties a node's row, its toggle icon and its child container together.
            out.write("<NOBR><SPAN ID='entryDIV"+node.getDBID()+"' CLASS='menuItem'>"+indentStr);
            if (node.getCountChildren() > 0) {
                out.write("<A HREF='#'>");
                out.write("<img src='" + iconUrl
                    + "' width='18' height='16' border='0' hspace='0' vspace='0' align='absmiddle' name='plusMinusIcon"+node.getDBID()+"'></a>\r\n");
            }
            else {
                out.write("<img src='" + iconUrl
                    + "' width='18' height='16' border='0' hspace='0' vspace='0' align='absmiddle' name='plusMinusIcon"+node.getDBID()+"'>\r\n");
            }
            
            out.write("<SPAN CLASS='");
            if (node.getCountChildren() > 0) {
                out.write("node");
            }
            else {
                out.write("leaf");
            }
            out.write("'><img border='0' src='images/status/"+MiscUtilities.escapeHtml(node.getIconName())+"'>"+MiscUtilities.escapeHtml(node.toString())+"</SPAN>");
            
            out.write("</span></NOBR><br>\r\n");
            // The child container starts visible only when the node is opened. A leaf still gets
            // an empty container.
            out.write("<span STYLE='position:relative; display: ");
            if (node.isOpened())
                out.write("inline'");
            else
                out.write("none'");
            out.write(" ID='treeBranch"+node.getDBID()+"'>");

            Iterator iter = node.childIterator();
            if (iter != null) {
                while (iter.hasNext()) {
                    WPTreeNode childNode = (WPTreeNode) iter.next();
                    // Children receive newIndent, which carries this node's connector column.
                    renderNodeOld(out, childNode, newIndent);
                }
            }
            out.write("</span>\r\n");
        } catch(Exception ex) {
        }
    }    
    
    private static final Category m_logCAT = Category.getInstance(HTMLTreeRenderer.class.getName()+".GENERAL");}
