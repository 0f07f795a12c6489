package com.cynovan.util.db.tables;

import com.cynovan.util.db.WPDatabaseCalls;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

/**
 * Bean for one UIDataSourceClass row, with an id, a name and a description.
 */
public class UIDataSourceClass {

  /**
   * Logs under the WPDatabaseCalls ".SQL" category, like UIDataClass.
   */
  private static final Category m_logCAT_SQL = Category.getInstance(WPDatabaseCalls.class.getName() + ".SQL");

  /**
   * Unlike UIDataClass, the strings start as null, so save() on a fresh bean saves them as NULL.
   */
  private int ID;
  private String name;
  private String description;

  public UIDataSourceClass() {
  }

  /**
   * For copies
   */
  public UIDataSourceClass(UIDataSourceClass other) {
    // Copies the id and shares the string references.
    if (this != other) {
      this.ID = other.ID;
      this.name = other.name;
      this.description = other.description;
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
   * @return Returns the ID.
   */
  public int getID() {
    return this.ID;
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
   * Save to the db
   * @throws SQLException 
   */
  public void save(Connection connection) throws SQLException {
    // Used only for logging; the values are bound as parameters below.
    String sql =
        "exec usp_DMSaveUIDataSourceClass "
            + this.ID
            + ", "
            + "'"
            + this.name
            + "'"
            + ", "
            + "'"
            + this.description
            + "'";
    m_logCAT_SQL.info(sql);

    PreparedStatement statement = null;
    statement = connection.prepareStatement("exec usp_DMSaveUIDataSourceClass ?, ?, ?");
    statement.setInt(1, this.ID);
    statement.setString(2, this.name);
    statement.setString(3, this.description);

    ResultSet rs = null;
    rs = statement.executeQuery();

    if (rs != null) {
      if (rs.next()) {
        // When the procedure returns a row, this bean takes the UIDataSourceClassID it reports.
        this.ID = rs.getInt("UIDataSourceClassID");
      }
    }
    
    statement.close();
  }

  /**
   * Load by id
   * @param connection dbconnection
   * @param UIDataSourceClassID id of data source class.
   * @return data source class, or null if not found or on error
   */
  public static UIDataSourceClass load(Connection connection, int UIDataSourceClassID) {
    // Stays null when no row matches or when the query fails.
    UIDataSourceClass item = null;

    String sql =
        "select * "
            + "from UIDataSourceClass with (nolock) "
            + "where UIDataSourceClassID = "
            + UIDataSourceClassID;
    m_logCAT_SQL.info(sql);

    try {
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery(sql);

      if (rs != null) {
        if (rs.next()) {
          item = new UIDataSourceClass();
          item.setID(rs.getInt("UIDataSourceClassID"));
          item.setName(rs.getString("UIDataSourceClassName"));
          item.setDescription(rs.getString("UIDataSourceClassDescription"));
        }
      }

      statement.close();
    }
    catch (SQLException es) {
      // The error is logged and swallowed, so a failure looks the same as not found.
      m_logCAT_SQL.error("Error getting data source class.", es);
    }

    return item;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return this.name;
  }

  /**
   * @param args
   */
  public static void main(String[] args) {
    // Manual check: saves a sample with id 1000, then loads ids 1000 and 1.
    try {
      String driver = "com.jnetdirect.jsql.JSQLDriver";
      String url = "jdbc:JSQLConnect://dbhost.example/database=testdb";
      String login = "sa";
      String password = "<password>";

      Class.forName(driver).newInstance();
      Connection conn = DriverManager.getConnection(url, login, password);

      UIDataSourceClass item = new UIDataSourceClass();
      item.setID(1000);
      item.setName("Test");
      item.setDescription("This is a test");
      item.save(conn);

      item = UIDataSourceClass.load(conn, 1000);
      item = UIDataSourceClass.load(conn, 1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    System.exit(0);
  }

}
