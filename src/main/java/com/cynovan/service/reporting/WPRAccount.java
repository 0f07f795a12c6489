/*
 * Builds an account and its whole subtree of child accounts from the database when it is
 * constructed, along with each account's transaction resources. The constructor first loads this
 * account's resources and then its children, and each child's constructor repeats this further
 * down the tree. It then walks the loaded subtree in memory to collect the resources of all
 * descendants. The getters return the live lists, so callers share this state. A failure while
 * reading child accounts propagates as SQLException, while a failure while reading resources is
 * only logged.
 */
package com.cynovan.service.reporting;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

public class WPRAccount  {

	private int m_UIAccountID;
	private String m_AccountName;
	
	private List lsUrlResources = new ArrayList();
	private List lsTxResources = new ArrayList ();
	private List lsChildAccounts = new ArrayList();
    /**
     * Resources of every descendant at any depth, in depth-first order: a child's own resources,
     * then that child's descendants', before the next child.
     */
    private List lsTxResourcesOfAllChildren = new ArrayList();
    private List lsAllTxResourcesIncludingChildren = new ArrayList();
	
	/**
	 * SQL text is logged under the ".SQL" category and progress messages under ".GENERAL", so each
	 * can be turned on separately.
	 */
	private static final Category m_logCAT = 
	   Category.getInstance(WPRAccount.class.getName() + ".GENERAL");
	private static final Category m_logCAT_SQL = 
	   Category.getInstance(WPRAccount.class.getName() + ".SQL");
    
    /**
     * @return Returns the lsChildAccounts.
     */
    public List getChildAccounts() {
        // Returns the live list, not a copy, so a caller's changes alter this account.
        return lsChildAccounts;
    }
	
	/**
	 * @return Returns the lsTxResourcesOfAllChildren.
	 */
	public List getTxResourcesOfAllChildren() {
		return lsTxResourcesOfAllChildren;
	}

	/**
	 * @return Returns the lsAllTxResourcesIncludingChildren.
	 */
	public List getAllTxResourcesIncludingChildren() {
		return lsAllTxResourcesIncludingChildren;
	}

	/**
	 * The order of steps matters: the children must be loaded before the descendant walk, because
	 * that walk reads getChildAccounts().
	 */
	public WPRAccount (int UIAccountID, String AccountName) throws SQLException {
	    this.m_UIAccountID = UIAccountID;
	    this.m_AccountName = AccountName;
	    
	    //  get list of tx steps
	    loadTxResourcesFromDB();
	    
	    //  get list of child accounts
	    this.lsChildAccounts = getChildAccountsFromDB();
	    
	    //  add all children, and their children's, resources
	    loadTxResourcesOfAllChildrenFromDB();
	    
	    // The combined list holds this account's resources first, then all descendants'. For
	    // account A with resource r1 and child B holding r2, it is [r1, r2].
	    if (!this.lsTxResources.isEmpty()) {
	        this.lsAllTxResourcesIncludingChildren.addAll(this.lsTxResources);  
	    }
	    
	    if (!this.lsTxResourcesOfAllChildren.isEmpty()) {
	        this.lsAllTxResourcesIncludingChildren.addAll(this.lsTxResourcesOfAllChildren);
	    }
	    
	}

	/* 
	 * inspects all child accounts, and adds all TX resources from each
	 * child account
	 *
	 */
	protected void loadTxResourcesOfAllChildrenFromDB() {
	    loadTxResourcesOfAllChildrenFromDB(this);
	}
	
	/**
	 * Reads only the child lists already built and runs no queries. It appends to this instance's
	 * list whatever acctInstance is, so the recursion gathers everything into the top-level
	 * caller.
	 */
	protected void loadTxResourcesOfAllChildrenFromDB(WPRAccount acctInstance) {
		
	    /* add all tx resources of all child accounts */
	    Iterator iterChildAccounts = acctInstance.getChildAccounts().iterator();
	    
	    while ( iterChildAccounts.hasNext() ) {
	        WPRAccount acctCurrChild = (WPRAccount)iterChildAccounts.next();
	        Iterator iterTxResources = acctCurrChild.getTxResources().iterator();
	        while(iterTxResources.hasNext() ) {
	            this.lsTxResourcesOfAllChildren.add(iterTxResources.next());
	        }

	        /* drill down one level further, continue loading */
	        loadTxResourcesOfAllChildrenFromDB(acctCurrChild);
	    }
	}
	
	public String getName() {
		return m_AccountName;
	}
	
	public int getID() {
		return m_UIAccountID;
	}

	/**
	 * Gets URL resources.
	 */
	public List getURLResources() {
		return lsUrlResources;
	}
	
	/**
	 * Gets TX resources.
	 */
	public List getTxResources() {
		return lsTxResources;
	}

    /**
     * retrieve list of child accounts
     */
    public List getChildAccountsFromDB() throws SQLException {

        // load child accounts
        List lsChildAccounts = new ArrayList();
        // Matching on UIParentAccountID returns only direct children; deeper levels come from each
        // child's own constructor.
        String szSQL = "select a.* from UIAccount a where a.UIParentAccountID = "
            + getID();

        m_logCAT_SQL.debug(szSQL);
        m_logCAT.debug("= Retrieving child accounts for " + this.getName());

        Connection dbc = DBConnectionPool.getConnection();
        Statement stmt = null;
        WPRAccount acctChild = null;
        // The statement and the connection are released in the finally block, even when the
        // query or a child account throws.
        try {
            stmt = dbc.createStatement();
            ResultSet rs = stmt.executeQuery(szSQL);
            if ( rs != null ) {
                while ( rs.next() ) {
                    // Each child's constructor runs its own child query while this connection is
                    // still held, so building a tree keeps one pooled connection per level open at
                    // once. A cycle in parent IDs would never end the recursion.
                    acctChild = new WPRAccount(
                        rs.getInt("UIAccountID"), rs.getString("AccountName"));
                    lsChildAccounts.add(acctChild);
                }
            }
        } finally {
            if (stmt != null) stmt.close();
            DBConnectionPool.returnConnection(dbc);
        }

        // Returns a new list, which the constructor assigns over the field's initial empty list.
        return lsChildAccounts;
    }

    
    protected void loadTxResourcesFromDB() {
		loadTxResourceFromDB(this, 0);
    }
    
    protected void loadTXResourceFromDB(int UIResourceID) {
    	loadTxResourceFromDB(this, UIResourceID);
    }
    
	protected void loadTxResourceFromDB(WPRAccount acctInstance, int UIResourceID) {
	
		String szSQL = ""; 
		// A positive ID limits the query to that one resource of the account. Zero or less loads
		// all of the account's resources sorted by name, which is how loadTxResourcesFromDB calls
		// it.
		if ( UIResourceID > 0 ) {
			// The join keeps only resources that have a TAStep with StepNumber 1, and the URL
			// taken is that first step's URL.
			szSQL = "select a.*, b.URL from UIResource a with (nolock) join " +
			"TAStep b with (nolock) on (b.UIResourceID = a.UIResourceID)" +
			" where a.UIResourceID = " + UIResourceID + " AND a.UIAccountID = "
				+ acctInstance.getID() + " AND b.StepNumber = 1";
		} else {
			szSQL = "select a.*, b.URL from UIResource a with (nolock) join " +
			"TAStep b with (nolock) on (b.UIResourceID = a.UIResourceID)" +
			" where a.UIAccountID = " + acctInstance.getID() 
				+ " AND b.StepNumber = 1 order by a.uiresourcename";
		}
		
		m_logCAT_SQL.debug(szSQL);
		m_logCAT.debug("= Retrieving resources for " + this.getName());
		
		
		WPRResource resInstance = null;
		
		Connection dbc = DBConnectionPool.getConnection();
		try {
			Statement stmt = dbc.createStatement();
			ResultSet rs = stmt.executeQuery(szSQL);
			while ( rs.next() ) {
				resInstance = new WPRResource(rs.getInt("UIResourceID"), 
										    rs.getString("UIResourceName"),
										    rs.getString("URL"));
				// Rows go into this object's list, not acctInstance's, and repeated calls append
				// to it without clearing it.
				getTxResources().add(resInstance);
			}
		
			stmt.close();
		} catch (SQLException es) {
			// A failing query is only logged; resources read before the failure stay in the list,
			// and the constructor carries on.
			m_logCAT.error("Exception while retrieving resources", es);
		}
		// Placed after the catch, so the connection goes back to the pool whether or not the query
		// threw an SQLException.
		DBConnectionPool.returnConnection(dbc);
	}
	
}
