package com.cynovan.util.db.procs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Stored procedures of the step statuses (20 normal, 40 warning, 60 critical, 80 down) and their
 * roll-up to views, resources and accounts.
 */
public class Status {

  /**
   * usp_insert_uidatasourcestatus: the view's current status; a change restarts its escalation
   * (EscalationLevel 0) and its ScheduledTime, the scan at which the status began, from which the
   * escalation delays count. A NULL status keeps the status and updates the rest.
   */
  public static void insertUIDataSourceStatus(Connection c, int viewID, int agent, Timestamp eventTime, Integer status, String message,
      Timestamp scheduleTime, long downloadTime) throws SQLException {
    // coalesce(?, StatusCode) = StatusCode holds when the status is NULL or unchanged. Each case
    // compares with the StatusCode the row had before this update, as in standard SQL. Parameters
    // follow placeholder order, with status bound four times. A null scheduleTime uses the current
    // time.
    Sql.update(c, "update UIDataSourceFields set"
      + " EscalationLevel = case when coalesce(?, StatusCode) = StatusCode then EscalationLevel else 0 end,"
      + " StatusChangeTimeStamp = case when coalesce(?, StatusCode) = StatusCode then StatusChangeTimeStamp else ? end,"
      + " StatusCode = coalesce(?, StatusCode), StatusMessage = ?,"
      + " ScheduledTime = case when coalesce(?, StatusCode) = StatusCode and ScheduledTime is not null then ScheduledTime else ? end,"
      + " ObjectDownloadTimeInMS = ? where UIDataSourceID in (select UIDataSourceID from UIDataSource where UIViewID = ?)",
      status, status, eventTime, status, message, status, scheduleTime != null ? scheduleTime : new Timestamp(System.currentTimeMillis()),
      downloadTime, viewID);
  }

  /**
   * usp_evaluate_uidatasourcestatus: rolls the worst status up to the step views, the resources,
   * their report views, and the accounts up to the top.
   */
  public static void evaluateUIDataSourceStatus(Connection c) throws SQLException {
    // Step views first, then resources from them, then report views from the resources; another
    // order would roll up stale values.
    Sql.update(c, "update UIView v set StatusCode = (select max(f.StatusCode) from UIDataSource d"
      + " join UIDataSourceFields f on f.UIDataSourceID = d.UIDataSourceID where d.UIViewID = v.UIViewID)"
      + " where exists (select 1 from UIDataSource d where d.UIViewID = v.UIViewID)");
    // A resource with no step views is set to 20.
    Sql.update(c, "update UIResource r set Status = coalesce((select max(v.StatusCode) from UIView v join UIDataSource d on d.UIViewID = v.UIViewID"
      + " where v.UIResourceID = r.UIResourceID), 20)");
    // Views without a data source are report views and take their resource's status.
    Sql.update(c, "update UIView v set StatusCode = (select r.Status from UIResource r where r.UIResourceID = v.UIResourceID)"
      + " where not exists (select 1 from UIDataSource d where d.UIViewID = v.UIViewID)");

    Map<Integer, Integer> parent = new HashMap<>();
    Map<Integer, Integer> worst = new HashMap<>();
    ResultSet rs = Sql.query(c, "select UIAccountID, UIParentAccountID from UIAccount");
    while (rs.next()) {
      // getObject keeps a missing parent as null, which ends the walk up.
      parent.put(rs.getInt(1), (Integer) rs.getObject(2));
      // Every account starts at 20, so one with no active resource is set back to normal.
      worst.put(rs.getInt(1), 20);
    }
    rs = Sql.query(c, "select UIAccountID, max(Status) from UIResource where IsResourceActive = 1 group by UIAccountID");
    while (rs.next()) {
      // up the tree to the top, which has no parent (or is its own)
      for (Integer a = rs.getInt(1), last = null; a != null && !a.equals(last); last = a, a = parent.get(a)) {
        // Keeps the worst: a 60 in account 7 under 3 raises both 7 and 3 to at least 60.
        worst.merge(a, rs.getInt(2), Math::max);
      }
    }
    for (Map.Entry<Integer, Integer> e : worst.entrySet()) {
      Sql.update(c, "update UIAccount set status = ? where UIAccountID = ?", e.getValue(), e.getKey());
    }
  }
}
