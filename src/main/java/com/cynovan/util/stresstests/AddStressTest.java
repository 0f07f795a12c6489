package com.cynovan.util.stresstests;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AddStressTest
{

    public AddStressTest()
    {
    }
    
    /**
     * This function copies a flash transaction to a stress test
     * 
     * @param iResourceID   the id of the transaction to copy
     * @param stName        the name of the new stress test to be added
     * @param stDesc        the description of the new stress test to be added
     * @returns             the id of stress test added
     */
    public int CopyTransaction(Connection con, int iResourceID, int accountID, String stName, String stDesc) throws SQLException
    {
        String sSQL = null;
        ResultSet rs = null;
        int resourceID = 0;

        // The id is concatenated into the SQL; as an int it adds only digits.
        sSQL =  "select JScriptLogic from TATransactionSet with (nolock) where UIResourceID = " + iResourceID;
    
        Statement stmt = con.createStatement();
        rs = stmt.executeQuery(sSQL);
        if( rs!=null )
        {
            // If the source transaction has no row, nothing is created and 0 is returned.
            if( rs.next() )
            {
                String jscriptLogic = rs.getString("JScriptLogic");
                
                rs.close();
    
                // Frequency is fixed at 1 for copied stress tests.
                resourceID = AddResource(con, accountID, stName, stDesc, 1, jscriptLogic);
                
                // Steps are copied only once the new resource has a positive id, because each step
                // row refers to that id.
                if(resourceID>0)
                {
                    // The inner join drops steps whose view is missing, so the copy can have fewer
                    // steps than the source.
                    sSQL =  "select a.*, b.UIViewName from TAStep a with (nolock) join UIView b with (nolock) on (b.UIViewID=a.UIViewID) where a.UIResourceID = " + iResourceID;
                    // The statement is reused, which is safe because the first result set was
                    // already closed.
                    rs = stmt.executeQuery(sSQL);
    
                    if(rs!=null)
                    {
                        while(rs.next())
                        {
                            AddStep(con,
                                    resourceID,
                                    rs.getString("UIViewName"),
                                    rs.getString("URL"),
                                    rs.getInt("StepNumber"),
                                    rs.getString("SendData"),
                                    rs.getString("RequiredString")
                                    );
    
                        }
                        rs.close();                    
                    }
                }
            }
        }
        stmt.close();
        // A failure during step copying leaves the resource and the steps copied so far in place.
        return resourceID;
    }
    
    /**
     * This function attaches a new step to a stress test
     * 
     * @param iResourceId     the id of the resource(stress test) to attach a new step to
     * @param sStepName       the name of the new step to be added
     * @param sUrl            the URL associated with the step
     * @param iStepNum        the step number of the new step
     * @param sPostData       post data associated with the step
     * @param sSearchString   the required string associated with the step
     * @returns               void   
     */
    public void AddStep(Connection con, int iResourceId, String sStepName, 
                                 String sUrl, int iStepNum, String sPostData, String sSearchString) throws SQLException
    {
        // Parameter order must match the stored procedure's signature: resource, name, URL, step
        // number, post data, required string.
        String sSQLAddStep = "exec usp_TA1AddStressTestStep ?,?,?,?,?,?";
        PreparedStatement pstmt = con.prepareStatement(sSQLAddStep);
        pstmt.setInt(1, iResourceId);
        pstmt.setString(2, sStepName);
        pstmt.setString(3, sUrl);
        pstmt.setInt(4, iStepNum);
        pstmt.setString(5, sPostData);

        pstmt.setString(6, sSearchString);
        // The procedure is run as a query, so it must return a result set even though the rows are
        // ignored.
        ResultSet rs = pstmt.executeQuery();    
        rs.close();
        pstmt.close();
    }
    
    /**
     * This function adds a stress test
     * @param iAccountId      account id to add the stress test under
     * @param sTxName         the name of the new stress test
     * @param sTxDesc         description of the new stress test
     * @param iFrequency      the frequency of the stress test
     * @param sJSLogic        the javascript logic associated with the stress test
     * @returns               the id of the stress test added
     */
    public int AddResource(Connection con, int iAccountId, String sTxName, 
                                    String sTxDesc, int iFrequency, String sJSLogic) throws SQLException
    {
        int iResourceId = 0;
        String sSQLAddResource = "exec usp_TA1AddStressTest ?,?,?,?,?";
        PreparedStatement pstmt = con.prepareStatement(sSQLAddResource);
        pstmt.setInt(1, iAccountId);
        pstmt.setString(2, sTxName);
        pstmt.setString(3, sTxDesc);
        pstmt.setInt(4, iFrequency);
        pstmt.setString(5, sJSLogic);
        // execute the sp, get identity here so we can use it for step creation
        ResultSet rs = pstmt.executeQuery();
        // The procedure must return a row with a uiresourceid column; without one the method
        // throws rather than returning 0.
        if (rs.next())
        {
            iResourceId = rs.getInt("uiresourceid");
    
            rs.close();
            pstmt.close();
            
            // Default escalation rules are attached only after the id is known.
            String sSQLAddEscalationRules = "exec usp_TA1addDefaultRules ?";
            pstmt = con.prepareStatement(sSQLAddEscalationRules);
            pstmt.setInt(1, iResourceId);
            pstmt.executeUpdate();
            pstmt.close();
        }
        else
        {
            rs.close();
            pstmt.close();
            // The message names a different procedure than the one actually called.
            throw new SQLException("Resourceid not returned by stored proc usp_TA1AddTransaction");
        }

        return iResourceId;
    }
}
