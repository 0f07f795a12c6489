/*
 * Console procedures write and read console data: transactions and stress tests with their steps,
 * alert escalation rules, the account tree, and the admin class tables. addResource and addStep
 * hold the shared insert chains. A caller first adds a resource, then passes the returned
 * uiresourceid into each step call. When Sql.probing is true, the writes are skipped and only the
 * final typed select runs, with a null id. The save helper is an update-or-insert keyed on the
 * first column.
 */
package com.cynovan.util.db.procs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stored procedures of the console: creating transactions and stress tests, escalation rules,
 * the account tree and the admin metadata.
 */
public class Console {

  /** Default step limits in ms. */
  private static final int WARN_LIMIT = 10000;
  /**
   * addStep writes both limits into UIDataSourceFields for every new step. Scheduling hands them
   * to agents as warnlimitupper and critlimitupper.
   */
  private static final int CRIT_LIMIT = 20000;

  /** A resource of the class with its set row (%s) and its report view; returns uiresourceid. */
  private static ResultSet addResource(Connection c, String resourceClass, String set, String viewClass, int accountID, String name,
      String description, int frequency, String script) throws SQLException {
    // Stays null while probing, so the closing select still yields an int column named
    // uiresourceid.
    Object id = null;
    if (!Sql.probing(c)) {
      // The class id is looked up by name inside the insert. The generated UIResourceID then keys
      // the set row and the report view.
      id = Sql.insert(c, "insert into UIResource (UIAccountID, UIResourceClassID, UIResourceName, UIResourceDescription)"
        + " select ?, UIResourceClassID, ?, ? from UIResourceClass where UIResourceClassName = ?", accountID, name, description, resourceClass);
      // The table name is concatenated into the SQL; only the constant names passed by
      // addTransaction and addStressTest reach it.
      Sql.update(c, "insert into " + set + " (UIResourceID, TransactionName, TransactionDescription, ScanFrequency, JScriptLogic)"
        + " values (?, ?, ?, ?, ?)", id, name, description, frequency, script);
      Sql.update(c, "insert into UIView (UIViewClassID, UIResourceID, UIViewName, UIViewDescription)"
        + " select UIViewClassID, ?, ?, ? from UIViewClass where UIViewClassName = ?", id, name, description, viewClass);
    }
    // The caller passes this uiresourceid as resourceID to addTransactionStep or
    // addStressTestStep.
    return Sql.query(c, "select cast(? as int) as uiresourceid", id);
  }

  /** A step view with its data source, limits and step row (%s); returns uiviewid. */
  private static ResultSet addStep(Connection c, String stepClass, String step, int resourceID, String name, String url, int number,
      String sendData, String requiredString) throws SQLException {
    Object view = null;
    if (!Sql.probing(c)) {
      // The step view stores the URL as its description.
      view = Sql.insert(c, "insert into UIView (UIViewClassID, UIResourceID, UIViewName, UIViewDescription)"
        + " select UIViewClassID, ?, ?, ? from UIViewClass where UIViewClassName = ?", resourceID, name, url, stepClass);
      // The data source class is looked up under the same name as the view class, e.g.
      // "Transaction Step". Scheduling's step query filters on that name, so a step without it is
      // never dispatched.
      int source = Sql.insert(c, "insert into UIDataSource (UIViewID, UIDataSourceClassID)"
        + " select ?, UIDataSourceClassID from UIDataSourceClass where UIDataSourceClassName = ?", view, stepClass);
      // Each new step starts at status 20 (normal) with escalation level 0, using the class's
      // default limits.
      Sql.update(c, "insert into UIDataSourceFields (UIDataSourceID, WarnLimitUpper, CritLimitUpper, StatusCode, EscalationLevel)"
        + " values (?, ?, ?, 20, 0)", source, WARN_LIMIT, CRIT_LIMIT);
      // StepNumber orders the steps when they are dispatched; only step 1 carries the set's
      // script.
      Sql.update(c, "insert into " + step + " (UIResourceID, UIViewID, StepNumber, URL, SendData, RequiredString) values (?, ?, ?, ?, ?, ?)",
        resourceID, view, number, url, sendData, requiredString);
    }
    return Sql.query(c, "select cast(? as int) as uiviewid", view);
  }

  /** usp_TA1AddTransaction */
  public static ResultSet addTransaction(Connection c, int accountID, String name, String description, int frequency, String script)
      throws SQLException {
    // Same as addStressTest apart from the class, set table and report view names.
    return addResource(c, "Transaction Set", "TATransactionSet", "Transaction Report", accountID, name, description, frequency, script);
  }

  /** usp_TA1AddTransactionStep */
  public static ResultSet addTransactionStep(Connection c, int resourceID, String name, String url, int number, String sendData,
      String requiredString) throws SQLException {
    return addStep(c, "Transaction Step", "TAStep", resourceID, name, url, number, sendData, requiredString);
  }

  /** usp_TA1AddStressTest */
  public static ResultSet addStressTest(Connection c, int accountID, String name, String description, int frequency, String script)
      throws SQLException {
    return addResource(c, "Stress Test Transaction Set", "TAStressTransactionSet", "Stress Report", accountID, name, description,
      frequency, script);
  }

  /** usp_TA1AddStressTestStep */
  public static ResultSet addStressTestStep(Connection c, int resourceID, String name, String url, int number, String sendData,
      String requiredString) throws SQLException {
    // Stress steps go to TAStressStep with the "Stress Step" class, which getNextStressedTx and
    // getNextStress match.
    return addStep(c, "Stress Step", "TAStressStep", resourceID, name, url, number, sendData, requiredString);
  }

  /** usp_TA1addDefaultRules: one rule per warning, critical and down status, with no address yet. */
  public static void addDefaultRules(Connection c, int resourceID) throws SQLException {
    // Runs three times, for statuses 40, 60 and 80 (warning, critical, down).
    for (int status = 40; status <= 80; status += 20) {
      // The account id is copied from the resource row. If the resource does not exist, no rule is
      // inserted.
      Sql.update(c, "insert into UIAlertEscalation (UIResourceID, UIAccountID, esc_cond, event_status, EscalationAddress, notify_Type,"
        + " esc_desc, last_mod) select UIResourceID, UIAccountID, 1, ?, '', 'email', '0Hour:0Minute', ? from UIResource where UIResourceID = ?",
        status, Sql.utcNow(), resourceID);
    }
  }

  /** usp_UIgetAlertEscalationRules4Resource */
  public static ResultSet getAlertEscalationRules(Connection c, int resourceID) throws SQLException {
    // Rules come grouped by status, then by condition within each status.
    return Sql.query(c, "select * from UIAlertEscalation where UIResourceID = ? order by event_status, esc_cond", resourceID);
  }

  /** usp_UIAlertEscalationRuleDelete */
  public static void deleteAlertEscalationRule(Connection c, String ruleID) throws SQLException {
    // The id arrives as text and is cast to uniqueidentifier in SQL, so text that is not a valid
    // identifier makes the statement fail.
    Sql.update(c, "delete from UIAlertEscalation where UIEscalationRuleID = cast(? as uniqueidentifier)", ruleID);
  }

  /** usp_UIAlertEscalationUpdate */
  public static void updateAlertEscalation(Connection c, String ruleID, int escCond, String address, String type, int status,
      String description, Timestamp lastMod) throws SQLException {
    // If no rule has the id, zero rows change and no error is raised.
    Sql.update(c, "update UIAlertEscalation set esc_cond = ?, EscalationAddress = ?, notify_Type = ?, event_status = ?, esc_desc = ?,"
      + " last_mod = ? where UIEscalationRuleID = cast(? as uniqueidentifier)", escCond, address, type, status, description, lastMod, ruleID);
  }

  /** usp_UIAlertEscalationInsert */
  public static void insertAlertEscalation(Connection c, int escCond, String address, String type, int status, int resourceID,
      int accountID, String description, Timestamp lastMod) throws SQLException {
    // Unlike addDefaultRules, the account id comes from the caller rather than from the resource
    // row.
    Sql.update(c, "insert into UIAlertEscalation (esc_cond, EscalationAddress, notify_Type, event_status, UIResourceID, UIAccountID, esc_desc,"
      + " last_mod) values (?, ?, ?, ?, ?, ?, ?, ?)", escCond, address, type, status, resourceID, accountID, description, lastMod);
  }

  /** usp_UIgetAccountDescendantsAndSelfOrderedSelect: the account and all below it, each after its parent. */
  public static ResultSet getAccountDescendantsAndSelf(Connection c, int accountID) throws SQLException {
    // Path joins each id zero-padded to 10 digits, so sorting by Path puts every parent before its
    // children. For example, 7 gives "0000000007" and its child 12 gives "00000000070000000012".
    // The <> check keeps a self-parented row from recursing, and varchar(1000) caps the path at
    // 100 levels.
    return Sql.query(c, "with recursive t(UIAccountID, Path) as (select UIAccountID, cast(lpad(UIAccountID, 10, '0') as varchar(1000))"
      + " from UIAccount where UIAccountID = ? union all select a.UIAccountID, t.Path || lpad(a.UIAccountID, 10, '0') from UIAccount a"
      + " join t on a.UIParentAccountID = t.UIAccountID where a.UIAccountID <> a.UIParentAccountID)"
      + " select UIAccountID from t order by Path", accountID);
  }

  /** usp_select_public_resources: the account's own active resources and the public ones of the accounts above it. */
  public static ResultSet selectPublicResources(Connection c, int accountID) throws SQLException {
    // up climbs from the account through its parents and stops at a row that is its own parent.
    // The account id is bound twice, and "and" binds tighter than "or".
    return Sql.query(c, "with recursive up(UIAccountID, UIParentAccountID) as (select UIAccountID, UIParentAccountID from UIAccount"
      + " where UIAccountID = ? union all select a.UIAccountID, a.UIParentAccountID from UIAccount a join up on a.UIAccountID = up.UIParentAccountID"
      + " where up.UIParentAccountID <> up.UIAccountID)"
      + " select r.*, rc.UIResourceClassName from UIResource r join UIResourceClass rc on rc.UIResourceClassID = r.UIResourceClassID"
      + " where r.IsResourceActive = 1 and (r.UIAccountID = ? or r.PublicFlag <> 0 and r.UIAccountID in (select UIAccountID from up))"
      + " order by r.UIResourceName", accountID, accountID);
  }

  /** usp_getCommandServerConfigByType */
  public static ResultSet getCommandServerConfigByType(Connection c, String type) throws SQLException {
    return Sql.query(c, "select * from CommandServerConfig where Type = ?", type);
  }

  /** Saves the row under the id (a new one when the id is not above 0) and returns the id. */
  private static ResultSet save(Connection c, String table, String[] columns, Object... values) throws SQLException {
    // values[0] is the id, and values must line up one-to-one with columns, whose first entry is
    // the key column.
    Object id = values[0];
    if (!Sql.probing(c)) {
      // An id of 0 or below, arriving boxed as an Integer, asks for a new row.
      if ((Integer) id <= 0) {
        // The new id is the current max + 1, so an empty table gives 1. It is written back into
        // values[0] so the insert uses it too.
        values[0] = id = Sql.value(c, "select coalesce(max(" + columns[0] + "), 0) + 1 from " + table);
      }
      // For columns {A, B, C} this builds "A = ?, B = ?, C = ?"; the key column also sets itself.
      String set = String.join(" = ?, ", columns) + " = ?";
      // The id is appended for the where clause. Only when no row matches does the insert run.
      if (Sql.update(c, "update " + table + " set " + set + " where " + columns[0] + " = ?", append(values, id)) == 0) {
        // Builds one placeholder per column: "?" followed by columns.length - 1 copies of ", ?".
        Sql.update(c, "insert into " + table + " (" + String.join(", ", columns) + ") values (?" + ", ?".repeat(columns.length - 1) + ")",
          values);
      }
    }
    // The result column is named after the key column, e.g. UIDataClassID.
    return Sql.query(c, "select cast(? as int) as " + columns[0], id);
  }

  private static Object[] append(Object[] values, Object last) {
    // The copy leaves the caller's array unchanged and adds one slot for the where-clause id.
    Object[] all = java.util.Arrays.copyOf(values, values.length + 1);
    all[values.length] = last;
    return all;
  }

  /** usp_DMSaveUIDataClass */
  public static ResultSet saveUIDataClass(Connection c, int id, String name, String description, String table, String dataColumn,
      String timeStampColumn, String fkColumn) throws SQLException {
    // The values follow the column order, the id first.
    return save(c, "UIDataClass", new String[] { "UIDataClassID", "UIDataClassName", "UIDataClassDescription", "FullyQualifiedDataTableName",
      "DataColumnName", "TimeStampColumnName", "FKColumnName" }, id, name, description, table, dataColumn, timeStampColumn, fkColumn);
  }

  /** usp_DMSaveUIDataSourceClass */
  public static ResultSet saveUIDataSourceClass(Connection c, int id, String name, String description) throws SQLException {
    return save(c, "UIDataSourceClass", new String[] { "UIDataSourceClassID", "UIDataSourceClassName", "UIDataSourceClassDescription" },
      id, name, description);
  }

  /** usp_DMSaveUIViewClass */
  public static ResultSet saveUIViewClass(Connection c, int id, String name, String description, String viewName, String viewType,
      String viewSubType) throws SQLException {
    return save(c, "UIViewClass", new String[] { "UIViewClassID", "UIViewClassName", "UIViewClassDescription", "viewName", "viewType",
      "viewSubType" }, id, name, description, viewName, viewType, viewSubType);
  }
}
