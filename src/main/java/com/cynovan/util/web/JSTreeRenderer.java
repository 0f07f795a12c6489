/*
 * Writes a WPTreeNode hierarchy as an inline script that builds a WebFXTree from WebFXTreeItem
 * objects and then writes v1 into the page. Each depth has its own script variable: v1 is the
 * root, and a node at level n is created as v(n+1) and added to v(n). Text, URLs and icon names
 * are HTML-escaped and then escaped for single-quoted JavaScript strings.
 */
package com.cynovan.util.web;

import com.cynovan.util.db.tree.WPTreeNode;

import java.util.Iterator;

import org.apache.log4j.Category;

public class JSTreeRenderer {
    int m_maxLevel = 0;
    int m_count = 0;
    
    /** Creates a new instance of JSTreeRenderer */
    public JSTreeRenderer() {
    }
    
    /**
     * The document.write must come after all nodes are added, because v1 holds the complete tree
     * only once the recursion returns.
     */
    public void renderTable(java.io.Writer out, WPTreeNode node) {
        try {
            out.write("<table>\r\n");
            out.write("<script language=\"JavaScript\">\n");
            renderTableNode(out, node, 0);
            out.write("document.write(v1);\n");
            out.write("</script>\n");
            out.write("</table>\r\n");
        } catch(Exception ex) {
            m_logCAT.warn("Error rendering tree: "+ex.getMessage());
        }        
    }


    public void renderTableNode(java.io.Writer out, WPTreeNode node, int level) {
        if (node == null)
            return;
        try {
            if (level > m_maxLevel)
                m_maxLevel = level;
            //render the entry
            if (level > 0) {
                // The traversal is depth first, so v(level) still holds this node's parent when
                // the add runs. For example, a node at level 2 becomes v3 and is added to v2, the
                // child of the root rendered most recently.
                String lv = "v" + (level + 1);
                String name = node.toString();
                // Only non-root nodes get the Site Performance fallback. The root's text goes
                // through escapeHtml as is.
                if (name == null) {
                    name = "Site Performance";
                }
                out.write(lv + " = new WebFXTreeItem('" + escapeJs(MiscUtilities.escapeHtml(name)) + "', '" + escapeJs(MiscUtilities.escapeHtml(node.getURL())) + "');\n");
                out.write(lv + ".icon = 'images/status/" + escapeJs(MiscUtilities.escapeHtml(node.getIconName())) + "';\n");
                out.write(lv + ".openIcon = 'images/status/" + escapeJs(MiscUtilities.escapeHtml(node.getIconName())) + "';\n");
                out.write("v" + level + ".add(" + lv + ");\n");
            }
            else {
                // The root uses the classic style. Its icon is the same whether the branch is open
                // or closed.
                out.write("v1 = new WebFXTree('" + escapeJs(MiscUtilities.escapeHtml(node.toString())) + "', '" + escapeJs(MiscUtilities.escapeHtml(node.getURL())) + "', 'classic');\n");
                out.write("v1.icon = 'images/status/" + escapeJs(MiscUtilities.escapeHtml(node.getIconName())) + "';\n");
                out.write("v1.openIcon = 'images/status/" + escapeJs(MiscUtilities.escapeHtml(node.getIconName())) + "';\n");
            }

            //render all the children
            Iterator iter = node.childIterator();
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
    
    private static String escapeJs(String s) {
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': buf.append("\\\\"); break;
                case '\'': buf.append("\\'"); break;
                case '"': buf.append("\\\""); break;
                case '\r': buf.append("\\r"); break;
                case '\n': buf.append("\\n"); break;
                case '<': buf.append("\\u003C"); break;
                case '>': buf.append("\\u003E"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    private static final Category m_logCAT = Category.getInstance(JSTreeRenderer.class.getName()+".GENERAL");}
