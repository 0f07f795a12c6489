/*
 * Loads one UI resource's name, public flag and stress count when its start tag runs, and holds
 * them for nested tags that find it as their ancestor. The ID comes from the tag attribute or,
 * failing that, from the session. Both queries run on one pooled statement, and the end tag resets
 * the fields so a reused instance starts from defaults.
 */
package com.cynovan.util.web.taglib.stress;

import com.cynovan.util.db.DBConnectionPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Category;

public class StressTestData extends TagSupport
{   final static protected Category m_logCAT     = Category.getInstance(StressTestData.class.getName() + ".GENERAL");
    final static protected Category m_logCAT_SQL = Category.getInstance(StressTestData.class.getName() + ".SQL");

    protected int UIResourceID;  
    protected boolean isPublic;

    protected String resourceName;
    protected int stressCount;
    
    public StressTestData()
    {
        release();	
    }

    public void setUIResourceID(int n)
    {
    	UIResourceID = n;
    }
    
    public int getUIResourceID() {
    	return UIResourceID;
    }

    public boolean getIsPublic() {
    	return isPublic;
    	}
  
    public String getResourceName() {
    	return resourceName;
    	}
    			
    public int getStressTestCount() {
    	return stressCount;
    	}
    		
    public int doStartTag() throws JspException
    {   pageContext.getRequest();
     	HttpSession session = pageContext.getSession();
        
		Connection cn = DBConnectionPool.getConnection();
		Statement stmt = null;
		try
		{  if (UIResourceID <= 0) {
			 try{
      			UIResourceID =  Integer.parseInt(String.valueOf(session.getAttribute("selectedResourceID")));  
     		 }
      		 catch(NumberFormatException e){}
			}

        String sSQL;
            sSQL = 
              "select UIResourceName, PublicFlag " +
              "from UIResource " +
              "where UIResourceID = " + UIResourceID;
          	stmt = cn.createStatement();
	       	m_logCAT_SQL.info(sSQL);
            ResultSet rs = stmt.executeQuery(sSQL);
            if(rs != null){
                 	if(rs.next())
                    { isPublic = rs.getInt("PublicFlag") != 0;
                      resourceName = rs.getString("UIResourceName");
                    }
                    rs.close();
                    
                // The stored procedure's first row supplies StressCount; with no row the count
                // stays 0.
                sSQL = 
                    "usp_UICanStressResource " + UIResourceID;
                rs = stmt.executeQuery(sSQL);
                if (rs != null) {
                	if (rs.next()) 
                		stressCount = rs.getInt("StressCount");
                	rs.close();
                }                    
            }
		} catch (SQLException e) {
				// SQL errors are only logged, so nested tags see whatever fields were set before
				// the failure.
				m_logCAT.error(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				m_logCAT.error(e);
			}
             	// The connection goes back to the pool on every path out of the try, including
             	// after an error.
             	DBConnectionPool.returnConnection(cn);
		}
        // The body is always evaluated so nested tags can read these fields.
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
    	release();
    	return EVAL_PAGE;
    }
    
    /**
     * Also runs from the constructor and at the end of each use to set the defaults: public, empty
     * name, count 0.
     */
    public void release() {
    	UIResourceID = 0;
		isPublic = true;
		resourceName = "";
		stressCount = 0;
    }
				    

}
