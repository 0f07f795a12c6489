/*
 * Builds the ExecuteTransaction command XML for an agent, either for a normal run or for a stress
 * run. The public overloads fill in defaults: agent 0, interval 0, one concurrent user, and the
 * current time for both start and end. The resource-id form loads step rows through
 * WPDatabaseCalls on a pooled connection, using the stressed query when isStressRunning is set,
 * then hands the row vector to the vector form. The vector form joins XMLGenerator pieces in a
 * fixed order: document and command headers, a normal or stress transaction header, Indra nodes
 * for normal runs, the profile, one node per step, and the matching footers.
 */
package com.cynovan.service.transaction.util;

import com.cynovan.service.command.set.XMLGenerator;
import com.cynovan.util.WPProperties;
import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class GetTransactionXML
{
    /**
     * Every property whose key starts with this prefix adds its value as an Indra node; for
     * example, keys IndraAddress and IndraAddress2 both match.
     */
    final static String COMMAND_SERVLET_PROP_NAME = "IndraAddress";

    /**
     * The only public path that writes the stress header and footer, using the caller's times,
     * interval and user count.
     */
    public static String getStressTxXML( Vector vTxStepsData, int iAgentNumber, Date startTime, Date stopTime, int iInterval, int iConcurrentUsers )
    {
        return getTxXML( vTxStepsData, iAgentNumber, true, iInterval, startTime, stopTime, iConcurrentUsers, true );
    }

    public static String getXML( int iResourceId )
    {
        return getXML( iResourceId, false );
    }

    /**
     * Uses rows the caller has already loaded; it goes through the six-argument form, so start and
     * end are the same instant.
     */
    public static String getXML( Vector tx)
    {
        return getTxXML(tx, 0, false, 0, 1, false);
    }
    public static String getXML( int iResourceId, boolean isStressRunning )
    {
        return getXML( iResourceId, 0, isStressRunning );
    }

    public static String getXML( int iResourceId, int iAgentNumber, boolean isStressRunning )
    {
        return getTxXML( iResourceId, iAgentNumber, false, 0, 1, isStressRunning );
    }

    /**
     * isUnderStress is false, so the normal header and Indra nodes are written, while
     * isStressRunning is still passed to that header; start and end come from two separate Date
     * calls.
     */
    public static String getTxStressScanXML( Vector vTxStepsData, int iAgentNumber )
    {
        return getTxXML( vTxStepsData, iAgentNumber, false, 0, new Date(), new Date(), 1, true );
    }

    public static String getTxXML( int iResourceId, int iAgentNumber, boolean isUnderStress, int iInterval, int iConcurrentUsers, boolean isStressRunning )
    {
        return getTxXML( iResourceId, iAgentNumber, isUnderStress, iInterval, new Date(), new Date(), iConcurrentUsers, isStressRunning );
    }

    public static String getTxXML( int iResourceId, int iAgentNumber, boolean isUnderStress, int iInterval, Date dtStartTime,
            Date dtEndTime, int iConcurrentUsers, boolean isStressRunning )
    {
        Vector vTxStepsData = new Vector();
        // The connection is given back before any XML is built; if a query throws, the exception
        // propagates after the connection is returned.
        Connection connection = DBConnectionPool.getConnection();
        try
        {
            if( isStressRunning )
            {
                vTxStepsData = WPDatabaseCalls.getStressedTransactionData( connection, iResourceId );
            }
            else
            {
                vTxStepsData = WPDatabaseCalls.getTransactionData( connection, iResourceId );
            }
        }
        finally
        {
            DBConnectionPool.returnConnection( connection );
        }
        return getTxXML( vTxStepsData, iAgentNumber, isUnderStress, iInterval, dtStartTime, dtEndTime, iConcurrentUsers, isStressRunning );
    }

    static String getTxXML( Vector vTxStepsData, int iAgentNumber, boolean isUnderStress, int iInterval, int iConcurrentUsers,
            boolean isStressRunning )
    {
        // One Date object serves as both start and end, so the two times are identical.
        Date dt = new Date();
        return getTxXML( vTxStepsData, iAgentNumber, isUnderStress, iInterval, dt, dt, iConcurrentUsers, isStressRunning );
    }

    static String getTxXML( Vector vTxStepsData, int iAgentNumber, boolean isUnderStress, int iInterval, Date dtStartTime,
            Date dtEndTime, int iConcurrentUsers, boolean isStressRunning )
    {
        String sXML = "";

        Hashtable htb = null;

        // vTxStepsData must not be null; each element must be a Hashtable whose keys match the
        // case used here, since Hashtable keys are case-sensitive.
        int vSize = vTxStepsData.size();
        StringBuffer sb = new StringBuffer();
        sb.append( XMLGenerator.generateXMLHeader() );
        sb.append( XMLGenerator.generateCommandListHeader( iAgentNumber ) );
        sb.append( XMLGenerator.generateCommandHeader( "ExecuteTransaction" ) );

        Properties prp = WPProperties.getInstance().getProperties();

        // With an empty vector the result still contains the XML, command-list and command headers
        // and the footers, but no transaction header, profile or steps.
        if( vSize > 0 )
        {
            int iCounter = 0;
            // Transaction-level values (resource id, limits, frequency, retry count, request id,
            // name, script) are read from the first row only.
            htb = (Hashtable)vTxStepsData.get( iCounter );
            if( !isUnderStress )
            {
                // RequestID must be non-null because toString is called on it; each integer column
                // must hold an Integer (see getIntValue).
                sb.append( XMLGenerator.generateTxHeader( getIntValue( htb, "uiresourceid" ), getIntValue( htb, "warnlimitupper" ),
                        getIntValue( htb, "critlimitupper" ), getIntValue( htb, "scanfrequency" ), dtStartTime, dtEndTime, isStressRunning,
                        getIntValue( htb, "RetryCount" ), htb.get( "RequestID" ).toString()) );
                  
                // collect every configured Indra address property
                Enumeration enm = prp.keys();
                String sPropName = "";
                Vector vIndras = new Vector();
                // Properties enumeration order is not defined, so the order of the Indra nodes is
                // not fixed.
                while( enm.hasMoreElements() )
                {
                    sPropName = (String)enm.nextElement();
                    if( sPropName.startsWith( COMMAND_SERVLET_PROP_NAME ) )
                    {
                        vIndras.add( prp.getProperty( sPropName ) );
                    }
                }
                sb.append( XMLGenerator.generateIndraNodes( vIndras ) );
            }
            else
            {
                // The stress header passes 0 for frequency and uses the caller's user count and
                // interval; no retry count, request id or Indra nodes are written.
                sb.append( XMLGenerator.generateStressTxHeader( getIntValue( htb, "uiresourceid" ), getIntValue( htb, "warnlimitupper" ),
                        getIntValue( htb, "critlimitupper" ), 0, dtStartTime, dtEndTime, iConcurrentUsers, iInterval ) );
            }
            sb.append( XMLGenerator.generateTxProfileNode( (String)htb.get( "TransactionName" ), (String)htb.get( "jscriptlogic" ) ) );

            // The loop restarts at row 0, so the first row also produces a step node; with three
            // rows it emits steps for rows 0, 1 and 2 and stops when ++iCounter reaches 3. A
            // do-while is used here because vSize is known to be positive.
            do
            {
                htb = (Hashtable)vTxStepsData.get( iCounter );
                sb.append( XMLGenerator.generateTxStepNode( getIntValue( htb, "stepnumber" ), (String)htb.get( "url" ),
                        getIntValue( htb, "uiviewid" ), (String)htb.get( "senddata" ), (String)htb.get( "requiredstring" ) ) );

            }
            while( ++iCounter < vSize );
        }
        else
        {
            sXML = "error xml";
        }
        // The footer is chosen by the same flag as the header, so the stress footer is paired with
        // the stress header.
        if( isUnderStress )
        {
            sb.append( XMLGenerator.generateStressTxFooter() );
        }
        else
        {
            sb.append( XMLGenerator.generateTxFooter() );
        }
        sb.append( XMLGenerator.generateCommandFooter() );
        sb.append( XMLGenerator.generateCommandListFooter() );
        return sb.toString();
    }

    /**
     * A missing key throws NullPointerException and a non-Integer value throws ClassCastException;
     * a String "5", for example, fails.
     */
    static public int getIntValue( Hashtable htb, String sKey )
    {
        return ( (Integer)htb.get( sKey ) ).intValue();
    }
}
