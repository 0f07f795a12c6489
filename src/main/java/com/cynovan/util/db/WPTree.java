/*
 * Builds an in-memory display tree of accounts, their resources and the resources' views for one
 * user, rooted at the highest active ancestor of that user's account. load finds the user's
 * account, walks parent links upward into m_aAncestors, creates the root folder with its
 * resources, then calls outputChildren, which recurses depth-first through child accounts.
 * addResource adds a resource node and hands view queries to getNodeListInOrder. The fields
 * m_aAncestors, m_nLoggedInAccountID and m_fProcessingChildren decide which accounts appear and at
 * which link level: -1 for ancestors, 0 for the user's own account, 1 for descendants.
 */
package com.cynovan.util.db;

import com.cynovan.service.transaction.xml.XmlJspUtil;
import com.cynovan.util.db.tree.WPTreeNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import org.apache.log4j.Category;

public class WPTree {

	protected static final Category m_logCAT = Category.getInstance(WPTree.class.getName() + ".GENERAL");
	protected static final Category m_logCAT_SQL = Category.getInstance(WPTree.class.getName() + ".SQL");

	/**
	 * Stays null until load has found the user's account.
	 */
	WPTreeNode m_rootNode;
	/**
	 * True while the recursion is inside the logged-in account's subtree; it both admits
	 * non-ancestor accounts and picks level 1 instead of -1.
	 */
	boolean m_fProcessingChildren;

	/**
	 * Holds Integer IDs of every account reached while walking upward in load, including the
	 * topmost one but not the logged-in account itself.
	 */
	Vector m_aAncestors = new Vector();

	int m_nLoggedInAccountID;
	/**
	 * The last active account reached by the upward walk in load; it becomes the root node's ID.
	 */
	int m_nRootAccountID;
	int m_nRootLevel;

	public WPTreeNode getRoot() {
		return m_rootNode;
	}

	/**
	 * Linear scan of the recorded ancestor IDs; an empty vector yields false.
	 */
	public boolean inAncestors(int nAccountID) {
		int i;
		if (m_aAncestors.size() > 0) {
			for (i = 0; i < m_aAncestors.size(); i++) {
				if (nAccountID == ((Integer)m_aAncestors.elementAt(i)).intValue()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when no active account matches the username or when an exception escapes;
	 * errors raised inside addResource and outputChildren are caught there, so true can still come
	 * with a partial tree.
	 */
	public boolean load(Connection oconn, String username) {
		String sql;
		ResultSet rs;
		Statement stmt = null;

		m_logCAT.info("Loading Client Tree");

		m_fProcessingChildren = false;

		// Get account for this user.
		sql = "SELECT u.UIAccountID, a.Accountname, a.UIParentAccountID, a.status FROM UIUserData u with (nolock),";
		sql += " UIAccount a with (nolock)";
		sql += " WHERE u.UIAccountID=a.UIAccountID";
		sql += " and a.Active_Flag=1 and a.Delete_Flag=0";
		sql += " and u.UserName=?";

		m_logCAT_SQL.info(sql);

		try {

			// This plain statement serves the ancestor and root-resource queries, while the
			// username goes through a separate prepared statement with a bound parameter.
			stmt = oconn.createStatement();

			PreparedStatement userStmt = oconn.prepareStatement(sql);
			userStmt.setString(1, username);
			rs = userStmt.executeQuery();
			if (rs.next()) {
				int nAccountID = rs.getInt("UIAccountID");
				String sAccountName = rs.getString("AccountName");
				int nParentID = rs.getInt("UIParentAccountID");
				int nAccountStatus = rs.getInt("status");

				rs.close();
				userStmt.close();

				m_logCAT.debug("Got account (UIAccountID=" + nAccountID + ", AccountName=" + sAccountName + ") for user='" + username + "'");

				m_nLoggedInAccountID = nAccountID;

				// Top account always has self as their parent. Use this to stop loop.
				if (nParentID == nAccountID) {
					// A self-parented account is already the top, so the upward loop is skipped
					// and the user's own account becomes the root.
					nParentID = 0;
				}

				int i=0;
				// Example: user in account 7, parent 3, whose parent is 1, and 1 is its own
				// parent; the loop records 3, then 1, stops on the self-parent, and root becomes
				// 1. A missing or inactive parent also ends the loop, leaving the last found
				// account as root.
				while (nParentID != 0) {

					// Get this account's parent.
					sql = "SELECT a.UIAccountID, a.Accountname, a.UIParentAccountID, a.status";
					sql += " FROM UIAccount a with (nolock)";
					sql += " WHERE a.UIAccountID=" + nParentID;
					sql += " AND a.Active_Flag=1 AND a.Delete_Flag=0";

					m_logCAT_SQL.info(sql);

					rs = stmt.executeQuery(sql);
					if (rs.next()) {
						nAccountID = rs.getInt("UIAccountID");
						sAccountName = rs.getString("Accountname");
						nParentID = rs.getInt("UIParentAccountID");

						m_logCAT.debug("Got ancestor account (UIAccountID=" + nAccountID + ", AccountName='" + sAccountName + "')");

						// Checks the last column read, UIParentAccountID, so a NULL parent ends
						// the walk.
						if (rs.wasNull()) {
							nParentID = 0;
						}

						m_aAncestors.add(new Integer(nAccountID));

						// Keep going until we find the top parent account (parent is same as current account)
						if (nParentID == nAccountID) {
							nParentID = 0;
						}
					} else {
						nParentID = 0;
					}
					rs.close();
					i++;
				}

				// We've found the top account. This is the root account of the tree we display.
				m_nRootAccountID = nAccountID;

				// Determine display level (For drillthrough, etc...)
				if (m_nRootAccountID != m_nLoggedInAccountID) {
					m_nRootLevel = -1;
				} else {
					m_nRootLevel = 0;
				}

				// Determine display level and set processing children flag.
				int nRootLevel;
				// When the user owns the root, every account under it belongs to the user's
				// subtree, so the flag is set before recursion and all child accounts are included
				// at level 1.
				if (m_nRootAccountID == m_nLoggedInAccountID) {
					nRootLevel = 0;
					m_fProcessingChildren = true;
				} else {
					nRootLevel = -1;
				}

				// Create root node.
				m_rootNode = new WPTreeNode(WPTreeNode.TYPE_FOLDER, "", m_nRootAccountID,
								sAccountName, "GroupTabs.jsp?accountid=" + m_nRootAccountID + "&level=" + nRootLevel, nAccountStatus);

				// Now get resources for root account and add them to root node.
				sql = "SELECT r.UIResourceID, r.UIResourceName, rc.UIResourceClassName, r.status,"
						+ " (select count(UIViewID) from UIView v where v.UIResourceID = r.UIResourceID)"
						+ " as ViewCount"
						+ " FROM UIResource r with (nolock)"
						+ " join UIResourceClass rc with (nolock) on r.UIResourceClassID = rc.UIResourceClassID"
						+ " WHERE r.UIAccountID=" + m_nRootAccountID
						+ " AND r.isResourceActive <> 0";

				m_logCAT_SQL.info(sql);

				// If the root account is not the logged-in account, only show its public resources.
				if (m_nRootAccountID != m_nLoggedInAccountID) {
					sql += " and r.PublicFlag <> 0";
				}

				rs = stmt.executeQuery(sql);
				while (rs.next()) {
					addResource(oconn, m_rootNode, rs.getInt("UIResourceID"), rs.getString("UIResourceName"),
							rs.getString("UIResourceClassName"), rs.getInt("status"), rs.getInt("ViewCount"),
							nRootLevel);
				}
				stmt.close();

				// Starts the depth-first walk below the root, relying on the ancestor list and
				// flag set above.
				outputChildren(oconn, m_rootNode);
			} else {
				m_logCAT.info("No account found for user='" + username + "'");
				userStmt.close();
				stmt.close();
				return false;
			}
		} catch(Exception e) {
			m_logCAT.fatal("Error loading client tree.", e);
			return false;
		}
		return true;
	}

	/**
	 * Adds one resource node whose name has the identifier removed for display and for the link.
	 * Views come in two stages onto the same node: general views when viewCount exceeds 2, then
	 * step views only for the two transaction-set classes. Exceptions are logged and swallowed, so
	 * any children added before a failure remain.
	 */
	public void addResource(Connection oconn, WPTreeNode parentItem, int nUIResourceID, String sUIResourceName,
				String sUIResourceType, int statusCode, int viewCount, int nRelativeLevel) {

		WPTreeNode treeItem = null;
		String sql;

		try {
			boolean isXmlTransaction = false;
			if (XmlJspUtil.isXMLTransaction(sUIResourceName)) {
				isXmlTransaction = true;
			}

			m_logCAT.debug("Adding resource (UIResourceID=" + nUIResourceID + ", UIResourceName=" +
						XmlJspUtil.removeNameIdentifier(sUIResourceName) + ", status=" + statusCode + ")");

			treeItem = new WPTreeNode(WPTreeNode.TYPE_RESOURCE, sUIResourceType, nUIResourceID, XmlJspUtil.removeNameIdentifier(sUIResourceName),
						"ResourceTabs.jsp?UIResourceID=" + nUIResourceID + "&UIResourceClass="
						+ URLEncoder.encode(sUIResourceType, "UTF-8")
						+ "&UIResourceName="
						+ URLEncoder.encode(XmlJspUtil.removeNameIdentifier(sUIResourceName), "UTF-8")
						+ "&isXmlTransaction=" + isXmlTransaction
						+ "&level=" + nRelativeLevel, statusCode);

			parentItem.addChild(treeItem);

			// ViewCount counts every UIView of the resource, step views included; for example a
			// count of 3 lists the non-step views, while 2 lists none here.
			if (viewCount > 2) {
				sql = "SELECT UIViewName, UIViewDescription, UIViewid, uiviewclassname, StatusCode "
						+ " FROM UIView uv, uiviewclass uvc with (nolock) "
						+ " WHERE UIResourceID = " + nUIResourceID
						+ " and uv.uiviewclassid = uvc.uiviewclassid"
						+ " and (uiviewclassname != 'Transaction Step' " // regular transaction and
						+ " and uiviewclassname != 'Stress Step')" 			// stress transaction view step must be filtered out
						+ " order by uiviewid asc";

				treeItem = getNodeListInOrder(treeItem, sql, oconn, parentItem, nUIResourceID, sUIResourceName,
						sUIResourceType, statusCode, nRelativeLevel, isXmlTransaction);
			}

			// Step views are appended after any general views and ordered by their step number.
			if (sUIResourceType.equalsIgnoreCase("transaction set")) {
				sql = "SELECT uv.UIViewName, uv.UIViewDescription, uv.UIViewid, uvc.uiviewclassname, uv.StatusCode"
						+ " FROM UIView uv with (nolock)"
						+ " join uiviewclass uvc with (nolock) on uv.uiviewclassid = uvc.uiviewclassid"
						+ " join TAStep ts with (nolock) on uv.UIViewID = ts.UIViewID"
						+ " WHERE uv.UIResourceID = " + nUIResourceID
						+ " and uvc.uiviewclassname = 'Transaction Step'"
						+ " order by ts.StepNumber asc";

			}
			else if (sUIResourceType.equalsIgnoreCase("stress test transaction set")) {
				sql = "SELECT uv.UIViewName, uv.UIViewDescription, uv.UIViewid, uvc.uiviewclassname, uv.StatusCode"
						+ " FROM UIView uv with (nolock)"
						+ " join uiviewclass uvc with (nolock) on uv.uiviewclassid = uvc.uiviewclassid"
						+ " join TAStressStep ts with (nolock) on uv.UIViewID = ts.UIViewID"
						+ " WHERE uv.UIResourceID = " + nUIResourceID
						+ " and uvc.uiviewclassname = 'Stress Step'"
						+ " order by ts.StepNumber asc";

			}
			else {
				// Other resource classes have no step query, so the method ends here with only the
				// resource node and any general views.
				return;
			}

			treeItem = getNodeListInOrder(treeItem, sql, oconn, parentItem, nUIResourceID, sUIResourceName,
						sUIResourceType, statusCode, nRelativeLevel, isXmlTransaction);

		} catch (UnsupportedEncodingException el) {
			m_logCAT.error("HTML encoding exception: " + el);
			System.out.println("Exception: " + el.getMessage());
			el.printStackTrace();
		} catch (Exception e) {
			m_logCAT.error("Error adding resource to tree: ", e);
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
		}

		return;
	}


	/**
	 * Runs the given query and adds one TYPE_VIEW child to treeItem per row, in result order, then
	 * returns the same treeItem. A failure is logged, and rows added before it are kept.
	 */
	public WPTreeNode getNodeListInOrder(WPTreeNode treeItem, String sql, Connection conn, WPTreeNode parentItem,
			int nUIResourceID, String sUIResourceName, String sUIResourceType, int statusCode, int nRelativeLevel,
			boolean isXmlTransaction) {
		String viewName, viewClass;
		int viewStatus, nUIViewID;

		m_logCAT_SQL.info(sql);

		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()) {

				viewName = rs.getString("UIViewName");
				// The description is read but not stored.
				rs.getString("UIViewDescription");
				viewStatus = rs.getInt("StatusCode");
				viewClass = rs.getString("UIViewClassName");
				nUIViewID = rs.getInt("UIViewID");

				// Each text value placed in the link is URL-encoded as UTF-8.
				treeItem.addChild(new WPTreeNode(WPTreeNode.TYPE_VIEW, viewClass, nUIViewID, viewName,
									"viewTabs.jsp?UIResourceID=" + nUIResourceID
									+ "&UIResourceClass="
									+ URLEncoder.encode(sUIResourceType, "UTF-8")
									+ "&UIViewID=" + nUIViewID
									+ "&UIViewClass="
									+ URLEncoder.encode(viewClass, "UTF-8")
									+ "&UIResourceName="
									+ URLEncoder.encode(XmlJspUtil.removeNameIdentifier(sUIResourceName), "UTF-8")
									+ "&isXmlTransaction=" + isXmlTransaction
									+ "&UIViewName=" + URLEncoder.encode(viewName, "UTF-8"), viewStatus));
			}
			rs.close();
			stmt.close();
		} catch(Exception e) {
			m_logCAT.fatal("Error adding resource and views.", e);
		}

		return treeItem;
	}

	/**
	 * Adds each qualifying child account of parent as a folder with its resources, then recurses
	 * into it before moving to the next sibling. Rows come sorted by AccountName.
	 */
	public void outputChildren(Connection oconn, WPTreeNode parent) {
		String sql, sAccountName;
		WPTreeNode treeItem;
		int nUIAccountID, nStatus;
		Statement stmt;
		ResultSet rs;

		// Get list of child accounts.
		// only do a top level query if we're handling the top node.
		if (parent.getDBID() == 1) {
			sql = "SELECT UIAccountId, AccountName, status FROM UIAccount with (NOLOCK) WHERE (UIParentAccountID is null";
			sql += " OR UIParentAccountID = UIAccountID) AND uiaccountid <> 1 AND Active_Flag = 1 AND Delete_Flag = 0 ORDER BY AccountName";
		} else {
			sql = "SELECT UIAccountId, AccountName, status FROM UIAccount with (NOLOCK) WHERE UIParentAccountID = "
					+ parent.getDBID() + " AND UIAccountID <> UIParentAccountID AND Active_Flag = 1 AND Delete_Flag = 0 ORDER BY AccountName";
		}

		m_logCAT_SQL.info(sql);

		try {
			stmt = oconn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()) {

				nUIAccountID = rs.getInt("UIAccountID");
				sAccountName = rs.getString("AccountName");
				nStatus = rs.getInt("status");

				// Skip accounts that aren't ancestors and aren't us or our children.
				if (inAncestors(nUIAccountID) || m_nLoggedInAccountID == nUIAccountID || m_fProcessingChildren) {

					boolean fPublic = false;
					int level;

					// If this is us, signal we are processing children.
					if (m_nLoggedInAccountID == nUIAccountID) {
						m_fProcessingChildren = true;
						level = 0;
					} else if (!m_fProcessingChildren) {
						// Ancestor account: drillthrough level, only show public resources.
						fPublic = true;
						level = -1;
					} else {
						// Descendant account.
						level = 1;
					}

					treeItem = new WPTreeNode(WPTreeNode.TYPE_FOLDER, "", nUIAccountID, sAccountName,
							"GroupTabs.jsp?accountid=" + nUIAccountID + "&level=" + level, nStatus);
					parent.addChild(treeItem);

					// Now get resources for this account and add them to tree item.
					sql = "SELECT r.UIResourceID, r.UIResourceName, rc.UIResourceClassName,"
						+ " r.status, (select count(UIViewID) from UIView v where" + " v.UIResourceID = r.UIResourceID)"
						+ " as ViewCount"
						+ " FROM UIResource r with (nolock)"
						+ " join UIResourceClass rc with (nolock) on r.UIResourceClassID = rc.UIResourceClassID"
						+ " WHERE r.UIAccountID=" + nUIAccountID
						+ " AND r.isResourceActive <> 0";

					// Ancestor accounts show only resources marked public.
					if (fPublic) {
						sql += " and r.PublicFlag <> 0";
					}


					m_logCAT_SQL.info(sql);

					Statement stmt1 = oconn.createStatement();
					ResultSet rs1 = stmt1.executeQuery(sql);

					while (rs1.next()) {
						int nUIResourceID = rs1.getInt("UIResourceID");
						String sUIResourceName = rs1.getString("UIResourceName");
						String sUIResourceClass = rs1.getString("UIResourceClassName");
						nStatus = rs1.getInt("status");
						int nViewCount = rs1.getInt("ViewCount");

						m_logCAT.debug("Got resource (UIResourceID=" + nUIResourceID + ", UIResourceName=" +
										sUIResourceName + ", status=" + nStatus + ")");

						// Inside the user's subtree every resource, including those of the user's
						// own account whose folder is level 0, gets level 1.
						if (m_fProcessingChildren) {
							addResource(oconn, treeItem, nUIResourceID, sUIResourceName, sUIResourceClass, nStatus, nViewCount, 1);
						} else {
							// Ancestor account: its resources are shown at drillthrough level.
							addResource(oconn, treeItem, nUIResourceID, sUIResourceName, sUIResourceClass, nStatus,
									nViewCount, -1);
						}
					}

					// Recursion happens while the flag is still set, so the user's whole subtree
					// is admitted.
					outputChildren(oconn, treeItem);

					if (m_nLoggedInAccountID == nUIAccountID) {
						// Clearing the flag after leaving the user's subtree makes later siblings
						// and accounts higher up pass the ancestor filter again.
						m_fProcessingChildren = false;
					}

					// These result sets are closed only after recursion, so each open level of the
					// walk keeps its own statement open.
					rs1.close();
					stmt1.close();
				} else {
					m_logCAT.debug("Not processing account, not an ancestor, ourself, or a child.");
				}
			}

			rs.close();
			stmt.close();
		} catch(Exception e) {
			m_logCAT.fatal("Error processing children.", e);
		}
	}
}
