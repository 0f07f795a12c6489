/*
 * Holds one data-class record: a name, a description and the table, value column, timestamp column
 * and foreign-key column it refers to. save sends all seven fields to usp_DMSaveUIDataClass and
 * adopts the ID from the first returned row. The static load reads one row by ID from UIDataClass
 * and maps its columns onto a new bean. A copy constructor duplicates every field. main is a
 * manual round trip of save then load against a live connection.
 */
package com.cynovan.util.db.tables;

import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

public class UIDataClass {
  /**
   * General messages log under this class's name, while SQL text logs under the WPDatabaseCalls
   * category, shared with the other table classes.
   */
  protected final static Category m_logCAT = Category.getInstance(UIDataClass.class.getName()+".GENERAL");
  protected final static Category m_logCAT_SQL = Category.getInstance(WPDatabaseCalls.class.getName()+".SQL");

  /**
   * Fields start as 0 and empty strings, so save() on a fresh bean sends '' rather than NULL.
   */
  private int ID = 0;
  private String name = "";
  private String description = "";
  private String dataTableName = "";
  private String dataColumnName = "";
  private String timeStampColumnName = "";
  private String FKColumnName = "";

  public UIDataClass() {
    super();
  }

  /**
   * For copies
   */
  public UIDataClass(UIDataClass other) {
    if (this != other) {
      // A null argument throws NullPointerException here; string fields are shared references,
      // which is safe since Strings are immutable.
      this.ID = other.ID;
      this.name = other.name;
      this.description = other.description;
      this.dataTableName = other.dataTableName;
      this.dataColumnName = other.dataColumnName;
      this.timeStampColumnName = other.timeStampColumnName;
      this.FKColumnName = other.FKColumnName;
    }
  }

  /**
   * @param ID The ID to set.
   */
  public void setID(int ID) {
    this.ID = ID;
  }

  /**
   * @param name The name to set.
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param description The description to set.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @param dataTableName The dataTableName to set.
   */
  public void setDataTableName(String dataTableName) {
    this.dataTableName = dataTableName;
  }

  /**
   * @param dataColumnName The dataColumnName to set.
   */
  public void setDataColumnName(String dataColumnName) {
    this.dataColumnName = dataColumnName;
  }

  /**
   * @param timeStampColumnName The timeStampColumnName to set.
   */
  public void setTimeStampColumnName(String timeStampColumnName) {
    this.timeStampColumnName = timeStampColumnName;
  }

  /**
   * @param FKColumnName The FKColumnName to set.
   */
  public void setFKColumnName(String FKColumnName) {
    this.FKColumnName = FKColumnName;
  }

  /**
   * @return Returns the ID.
   */
  public int getID() {
    return this.ID ;
  }

  /**
   * @return The name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The description.
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return The dataTableName.
   */
  public String getDataTableName() {
    return dataTableName;
  }

  /**
   * @return The dataColumnName.
   */
  public String getDataColumnName() {
    return dataColumnName;
  }

  /**
   * @return The timeStampColumnName.
   */
  public String getTimeStampColumnName() {
    return timeStampColumnName;
  }

  /**
   * @return The FKColumnName.
   */
  public String getFKColumnName() {
    return FKColumnName;
  }

  /**
   * Save the data class to the database
   * @throws SQLException 
   */
  public void save(Connection dbconn) throws SQLException {
    // This text is only logged; the executed statement at 415 binds the same seven values as
    // parameters.
    String sSQL = "exec usp_DMSaveUIDataClass " +
                     this.ID + ", " +
                     "'" + this.name + "'" + ", " +
                     "'" + this.description + "'" + ", " +
                     "'" + this.dataTableName + "'" + ", " +
                     "'" + this.dataColumnName + "'" + ", " +
                     "'" + this.timeStampColumnName + "'" + ", " +
                     "'" + this.FKColumnName + "'";
      m_logCAT_SQL.info (sSQL);

      // Parameter order must match the procedure: ID, name, description, table, data column,
      // timestamp column, FK column.
      PreparedStatement stmt = dbconn.prepareStatement ("exec usp_DMSaveUIDataClass ?, ?, ?, ?, ?, ?, ?");
      stmt.setInt (1, this.ID);
      stmt.setString (2, this.name);
      stmt.setString (3, this.description);
      stmt.setString (4, this.dataTableName);
      stmt.setString (5, this.dataColumnName);
      stmt.setString (6, this.timeStampColumnName);
      stmt.setString (7, this.FKColumnName);
      ResultSet rs = null;
      // If the first row carries a UIDataClassID, it replaces this.ID; for example, a bean saved
      // with ID 0 ends up holding the ID the procedure returns. With no row, the ID is left
      // unchanged.
      rs = stmt.executeQuery ();
      if (rs != null) {
        if (rs.next()) {
          this.ID = rs.getInt ("UIDataClassID");
        }
      }
      stmt.close();        
  }

  /**
   * Load data class by ID
   * @param UIDataClassID ID of dataclass
   * @return data class
   * @throws Exception 
   */
  public static UIDataClass load(Connection dbconn, int UIDataClassID)
      throws Exception {

    // Stays null when no row has the given ID.
    UIDataClass item = null;

    String sql =
      "select * "
      + "from UIDataClass with (nolock) "
      + "where UIDataClassID = " + UIDataClassID;
    m_logCAT_SQL.info (sql);

    try {
      Statement stmt = dbconn.createStatement ();
      ResultSet rs = stmt.executeQuery(sql);

      if (rs != null) {
        if (rs.next()) {
          item = new UIDataClass();
          item.setID (rs.getInt ("UIDataClassID"));
          item.setName (rs.getString ("UIDataClassName"));
          item.setDescription (rs.getString ("UIDataClassDescription"));
          // The bean's dataTableName comes from the FullyQualifiedDataTableName column, not a
          // column of the same name.
          item.setDataTableName (rs.getString ("FullyQualifiedDataTableName"));
          item.setDataColumnName (rs.getString ("DataColumnName"));
          item.setTimeStampColumnName (rs.getString ("TimeStampColumnName"));
          item.setFKColumnName (rs.getString ("FKColumnName"));
        }
      }

      stmt.close ();
    }
    catch (Exception es) {
      m_logCAT_SQL.fatal ("Error getting data class.", es);
      m_logCAT_SQL.error ("Previous Error SQL: [" + sql + "]");
      
      throw (es);
    }
    
    return item;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Returns name as is, which may be null after load if the column holds NULL.
    return this.name;
  }

  /**
   * @param args
   */
  public static void main(String[] args) {
    // Saves a bean with ID 1000, then loads IDs 1000 and 4; any exception is printed, not
    // rethrown.
    try
    {
      String driver           = "com.jnetdirect.jsql.JSQLDriver";
      String url              = "jdbc:JSQLConnect://dbhost.example/database=testdb";
      String login            = "sa";
      String password         = "<password>";

      Class.forName (driver).newInstance ();
      Connection conn = DriverManager.getConnection (url,login,password);

      UIDataClass item = new UIDataClass();
      item.setID(1000);
      item.setName("Test");
      item.setDescription("This is a test");
      item.setDataTableName("[WebPartner].[dbo].[TestData]");
      item.setDataColumnName("[Value]");
      item.setTimeStampColumnName("[TimeStamp]");
      item.setFKColumnName("TestParentID");
      item.save(conn);
      
      // Reloads by the literal 1000, not item.getID(), so it finds the saved row only if the
      // procedure kept that ID.
      item = UIDataClass.load( conn, 1000 );
      item = UIDataClass.load( conn, 4 );
    }
    catch( Exception e ) { e.printStackTrace(); }

    // Runs whether or not an exception was printed, ending the JVM with status 0.
    System.exit(0);
  }
}
