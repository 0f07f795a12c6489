/*
 * Records a monitored transaction through stored procedures on a caller-supplied JDBC connection.
 * AddResource creates the transaction and adds its default escalation rules, returning the new
 * resource id. AddStep then attaches numbered steps to that id, so it must run after AddResource.
 */
package com.cynovan.util.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AddTransaction {

   public static void AddStep(Connection con, int iResourceId, String sStepName,
         String sUrl, int iStepNum, String sPostData, String sSearchString )
   throws SQLException {

      
      // The six placeholders are bound positionally below, so their order must match the
      // procedure's parameter list.
      String sSQLAddStep = "exec usp_TA1AddTransactionStep ?,?,?,?,?,?";
      PreparedStatement pstmt = con.prepareStatement(sSQLAddStep);
      pstmt.setInt(1,iResourceId);
      pstmt.setString(2, sStepName);
      pstmt.setString(3, sUrl);
      pstmt.setInt(4, iStepNum);
      pstmt.setString(5, sPostData);
      pstmt.setString(6, sSearchString);

      // The result set is closed without being read.
      ResultSet rs = pstmt.executeQuery();
      rs.close();
      pstmt.close();


   }


   /** this adds the resource, and default escalation rules. */
   public static int AddResource( Connection con, int iAccountId, String sTxName,
         String sTxDesc, int iFrequency, String sJSLogic )
   throws SQLException {
      int iResourceId = 0;

      String sSQLAddResource = "exec usp_TA1AddTransaction ?,?,?,?,?";
      PreparedStatement pstmt = con.prepareStatement(sSQLAddResource);

      pstmt.setInt(1,iAccountId);
      pstmt.setString(2, sTxName);
      pstmt.setString(3, sTxDesc);
      pstmt.setInt(4, iFrequency);
      pstmt.setString(5, sJSLogic);

      //we'll need to pull the resourceid out of here.
      ResultSet rs = pstmt.executeQuery();
      // Only the first row is read. Its uiresourceid column becomes the id passed to the rules
      // procedure and returned to the caller.
      if (rs.next() == true) {
         iResourceId = rs.getInt("uiresourceid");
         rs.close();
         pstmt.close();

         //add the new transaction-like escalation rules...
         String sSQLAddEscalationRules = "exec usp_TA1addDefaultRules ?";
         // The first statement is already closed here, so the variable is reused for the second
         // call.
         pstmt = con.prepareStatement(sSQLAddEscalationRules);
         pstmt.setInt(1, iResourceId);
         pstmt.executeUpdate();
         pstmt.close();

         return iResourceId;
      }
      else {
         rs.close();
         pstmt.close();
         // An empty result counts as a failure. No rules are added and no id is returned.
         throw new SQLException("Resourceid not returned by stored proc usp_TA1AddTransaction");
      }
   }

}
