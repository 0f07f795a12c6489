package com.cynovan.util.db.procs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Stored procedures of the schedulers and the agents' data: dispatching transactions and stress
 * tests (each run logged in CommandServerLog under a RequestID), and storing what agents send.
 */
public class Scheduling {

  /** Steps of one run: %1$s its columns, %2$s its table (x), %3$s the set and %4$s the step table, %5$s its key. */
  private static final String STEPS = "select %1$s, a.UIResourceID as uiresourceid, a.TransactionName,"
    + " a.ScanFrequency as scanfrequency, case when b.StepNumber = 1 then a.JScriptLogic else '' end as jscriptlogic,"
    + " b.UIViewID as uiviewid, b.URL as url, b.StepNumber as stepnumber, b.SendData as senddata,"
    + " b.RequiredString as requiredstring, f.WarnLimitUpper as warnlimitupper, f.CritLimitUpper as critlimitupper"
    + " from %2$s x join %3$s a on a.UIResourceID = x.UIResourceID join %4$s b on b.UIResourceID = a.UIResourceID"
    + " join UIDataSource d on d.UIViewID = b.UIViewID"
    + " join UIDataSourceClass dc on dc.UIDataSourceClassID = d.UIDataSourceClassID"
    + " join UIDataSourceFields f on f.UIDataSourceID = d.UIDataSourceID"
    + " where dc.UIDataSourceClassName = ? and %5$s = ? order by b.StepNumber";

  /**
   * Fills %1$s for log rows. With a null key, "%5$s = ?" matches no row, so the select returns its
   * columns only.
   */
  private static final String LOG_STEPS = "x.ScheduledTime, x.RetriesLeft, x.RequestID";

  /** The start of the current slot of a scan frequency in minutes. */
  private static LocalDateTime slot(int frequency) {
    // Multiplied as a long so large frequencies do not overflow int.
    long seconds = frequency * 60L;
    // Rounds down to a multiple of the frequency since the epoch: with frequency 5, 10:07:42 gives
    // 10:05:00. Every scheduler thus computes the same slot.
    return LocalDateTime.ofEpochSecond(Sql.utcNow().toEpochSecond(ZoneOffset.UTC) / seconds * seconds, 0, ZoneOffset.UTC);
  }

  /**
   * Logs a run of a slot. The log's unique slot index makes a second scheduler that claims the same
   * slot before the first one's log row is committed fail here: it then gets no run.
   */
  private static Object claim(Connection c, String insert, Object... args) {
    // Any SQLException, not only the unique index one, yields null and so no run.
    try {
      return Sql.insert(c, insert, args);
    } catch (SQLException taken) {
      return null;
    }
  }

  /** usp_get_nextcmd: one active transaction of this frequency not yet run in this slot, or one set back for a retry. */
  public static synchronized ResultSet getNextCmd(Connection c, int frequency, String ip) throws SQLException {
    Object id = null;
    if (!Sql.probing(c)) {
      // Retries go before new runs, the oldest RequestID first.
      id = Sql.value(c, "select top 1 l.RequestID from CommandServerLog l join TATransactionSet t on t.UIResourceID = l.UIResourceID"
        + " where l.State = 'retry' and l.Stressed = 0 and t.ScanFrequency = ? order by l.RequestID", frequency);
      if (id != null) {
        // Requiring State = 'retry' lets only one caller take a retry; 0 rows means it was taken.
        if (Sql.update(c, "update CommandServerLog set State = 'sent', IPAddress = ? where RequestID = ? and State = 'retry'", ip, id) == 0) {
          id = null;
        }
      } else {
        LocalDateTime slot = slot(frequency);
        Object resource = Sql.value(c, "select top 1 t.UIResourceID from TATransactionSet t join UIResource r on r.UIResourceID = t.UIResourceID"
          + " where r.IsResourceActive = 1 and t.ScanFrequency = ? and not exists (select 1 from CommandServerLog l"
          + " where l.UIResourceID = t.UIResourceID and l.Stressed = 0 and l.ScheduledTime = ?) order by t.UIResourceID", frequency, slot);
        if (resource != null) {
          // RetriesLeft starts from the set's RetryCount.
          id = claim(c, "insert into CommandServerLog (UIResourceID, ScheduledTime, RetriesLeft, IPAddress, Stressed, State)"
            + " select UIResourceID, ?, RetryCount, ?, 0, 'sent' from TATransactionSet where UIResourceID = ?", slot, ip, resource);
        }
      }
    }
    return Sql.query(c, String.format(STEPS, LOG_STEPS, "CommandServerLog", "TATransactionSet", "TAStep", "x.RequestID"),
      "Transaction Step", id);
  }

  /** usp_get_nextstressedtx: a scan of a stress test running now, once per slot of its frequency. */
  public static synchronized ResultSet getNextStressedTx(Connection c, int frequency, String ip) throws SQLException {
    Object id = null;
    LocalDateTime now = Sql.utcNow();
    if (!Sql.probing(c)) {
      LocalDateTime slot = slot(frequency);
      // Only tests that are due, not past their StopTime and not complete, and have no run in this
      // slot yet.
      Object resource = Sql.value(c, "select top 1 t.UIResourceID from TAStressTransactionSet t join TAStressSchedulerLog s on s.UIResourceID = t.UIResourceID"
        + " where s.Scheduled <= ? and s.StopTime > ? and s.TestComplete = 0 and t.ScanFrequency = ? and not exists (select 1 from CommandServerLog l"
        + " where l.UIResourceID = t.UIResourceID and l.Stressed = 1 and l.ScheduledTime = ?) order by t.UIResourceID", now, now, frequency, slot);
      if (resource != null) {
        // Stress runs get no retries. The retry updates below only touch rows with Stressed = 0,
        // or with retries left.
        id = claim(c, "insert into CommandServerLog (UIResourceID, ScheduledTime, RetriesLeft, IPAddress, Stressed, State)"
          + " values (?, ?, 0, ?, 1, 'sent')", resource, slot, ip);
      }
    }
    return Sql.query(c, String.format(STEPS, LOG_STEPS, "CommandServerLog", "TAStressTransactionSet", "TAStressStep", "x.RequestID"),
      "Stress Step", id);
  }

  /** usp_reset_cmdserverlogentry: the run could not be sent; it is dispatched again. */
  public static void resetCmdServerLogEntry(Connection c, int requestID) throws SQLException {
    Sql.update(c, "update CommandServerLog set State = 'retry' where RequestID = ? and Stressed = 0", requestID);
  }

  /** usp_delete_stressedcmdserverlogentry */
  public static void deleteStressedCmdServerLogEntry(Connection c, int requestID) throws SQLException {
    Sql.update(c, "delete from CommandServerLog where RequestID = ? and Stressed = 1", requestID);
  }

  /** usp_insert_transsummarydata: stores a step's summary and closes its run. */
  public static void insertTransSummaryData(Connection c, int requestID, int viewID, int agent, String url, Timestamp scheduleTime,
      Timestamp actualTime, int timeToFirstByte, long downloadTime, long objectSize, String ip) throws SQLException {
    Sql.update(c, "insert into TransactionSummaryData (UIViewID, AgentNumber, URL, ScheduleTime, ActualTime, TimeToFirstByte,"
      + " DownloadTime, ObjectSizeInBytes, RequestID, IPAddress) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      viewID, agent, url, scheduleTime, actualTime, timeToFirstByte, downloadTime, objectSize, requestID, ip);
    // Every step's summary marks its run done, whatever its state.
    Sql.update(c, "update CommandServerLog set State = 'done' where RequestID = ?", requestID);
  }

  /** usp_log_tafailure: a failed run with retries left is dispatched again with one retry fewer. */
  public static void logTAFailure(Connection c, int requestID, String message) throws SQLException {
    // Only a sent run with retries left goes back. At 0 the row stays 'sent': RetryCount 2 allows
    // two retries.
    Sql.update(c, "update CommandServerLog set State = 'retry', RetriesLeft = RetriesLeft - 1, Message = ?"
      + " where RequestID = ? and State = 'sent' and RetriesLeft > 0", message, requestID);
  }

  /** usp_insert_tascans */
  public static void insertTAScans(Connection c, int viewID, int objectType, int agent, int sequence, Timestamp objectTime, String url,
      int size, Timestamp start, int timeToFirstByte, long downloadTime, int requestID) throws SQLException {
    Sql.update(c, "insert into TAScans (UIViewID, ObjectType, AgentNumber, SequenceNumber, ObjectTimeStamp, ObjectURL, ObjectSizeInBytes,"
      + " ObjectStartMeasurement, TimeToFirstByte, ObjectDownloadTimeInMS, RequestID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      viewID, objectType, agent, sequence, objectTime, url, size, start, timeToFirstByte, downloadTime, requestID);
  }

  /** usp_insert_tastressscans */
  public static void insertTAStressScans(Connection c, int viewID, int objectType, int agent, int sequence, Timestamp objectTime, String url,
      int size, Timestamp start, int timeToFirstByte, long downloadTime) throws SQLException {
    Sql.update(c, "insert into TAStressScans (UIViewID, ObjectType, AgentNumber, SequenceNumber, ObjectTimeStamp, ObjectURL, ObjectSizeInBytes,"
      + " ObjectStartMeasurement, TimeToFirstByte, ObjectDownloadTimeInMS) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
      viewID, objectType, agent, sequence, objectTime, url, size, start, timeToFirstByte, downloadTime);
  }

  /** usp_get_nextstress: closes tests past their stop time and hands out one due test, marked dispatched. */
  public static synchronized ResultSet getNextStress(Connection c) throws SQLException {
    Object id = null;
    if (!Sql.probing(c)) {
      LocalDateTime now = Sql.utcNow();
      // Tests are closed first, so an expired test is never handed out.
      Sql.update(c, "update TAStressSchedulerLog set TestComplete = 1 where TestComplete = 0 and StopTime <= ?", now);
      id = Sql.value(c, "select top 1 TAStressSchedulerLogID from TAStressSchedulerLog"
        + " where Dispatched = 0 and TestComplete = 0 and Scheduled <= ? and StopTime > ? order by Scheduled", now, now);
      // With no due test, id is null and this matches no row.
      Sql.update(c, "update TAStressSchedulerLog set Dispatched = 1 where TAStressSchedulerLogID = ?", id);
    }
    return Sql.query(c, String.format(STEPS, "x.Interval as interval, x.Scheduled, x.StopTime, x.ConcurrentUsers",
      "TAStressSchedulerLog", "TAStressTransactionSet", "TAStressStep", "x.TAStressSchedulerLogID"), "Stress Step", id);
  }

  /** usp_TA1StressTestInsert */
  public static void stressTestInsert(Connection c, int resourceID, Timestamp scheduled, int users, Timestamp stop, int interval)
      throws SQLException {
    Sql.update(c, "insert into TAStressSchedulerLog (UIResourceID, Scheduled, ConcurrentUsers, StopTime, Interval, TestComplete)"
      + " values (?, ?, ?, ?, ?, 0)", resourceID, scheduled, users, stop, interval);
  }

  /** dbo.udf_get_available_stress_time: the start, or the earliest later start as long that overlaps no pending test. */
  public static ResultSet getAvailableStressTime(Connection c, Timestamp start, Timestamp stop) throws SQLException {
    if (start != null && stop != null) {
      // The window keeps its length as start moves.
      long length = stop.getTime() - start.getTime();
      Object busyUntil;
      // Any pending test that overlaps [start, start + length) moves start to the latest StopTime
      // among them, and the check repeats. For example, a 1 h window from 10:00 against a test
      // from 10:30 to 11:15 moves to 11:15 and is checked again. Each StopTime found is after
      // start, so start only moves forward. A null start or stop comes back unchanged.
      while ((busyUntil = Sql.value(c, "select max(StopTime) from TAStressSchedulerLog where TestComplete = 0 and Scheduled < ? and StopTime > ?",
          new Timestamp(start.getTime() + length), start)) != null) {
        start = (Timestamp) busyUntil;
      }
    }
    return Sql.query(c, "select cast(? as datetime) as StartTime", start);
  }

  /** usp_UICanStressResource: -1 (no limit) for an active stress test, else 0. */
  public static ResultSet canStressResource(Connection c, int resourceID) throws SQLException {
    return Sql.query(c, "select case when exists (select 1 from UIResource r join UIResourceClass rc on rc.UIResourceClassID = r.UIResourceClassID"
      + " where r.UIResourceID = ? and r.IsResourceActive = 1 and rc.UIResourceClassName = 'Stress Test Transaction Set') then -1 else 0 end"
      + " as StressCount", resourceID);
  }
}
