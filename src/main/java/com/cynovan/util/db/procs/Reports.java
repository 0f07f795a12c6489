package com.cynovan.util.db.procs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stored procedures of the reports and charts. Each takes the GMT start (inclusive) and end
 * (exclusive), an offset in ms and a breakdown: 'day' and 'hour' group the rows into days or
 * hours of the time shifted by the offset, anything else ('scan') keeps each scan. A download
 * time below 0 or NULL is a failure.
 */
public class Reports {

  /** The bucket of a time column; takes the offset twice. */
  private static String bucket(String column, String breakdown) {
    // The time is shifted by the offset, truncated to the day or hour, then shifted back, so
    // buckets start at local midnight or on the local hour but are given in GMT. For example, with
    // an offset of -5 h (-18000000 ms), 03:30 GMT on day D gives 22:30 on D-1. That truncates to
    // 00:00 on D-1, which is returned as 05:00 GMT on D-1.
    String shifted = "dateadd(millisecond, cast(? as bigint), " + column + ")";
    if ("day".equalsIgnoreCase(breakdown) || "hour".equalsIgnoreCase(breakdown)) {
      // breakdown reaches the SQL only after matching 'day' or 'hour', as DAY or HOUR.
      shifted = "date_trunc(" + breakdown.toUpperCase() + ", " + shifted + ")";
    }
    // For a per-scan breakdown the two shifts cancel and the time is kept.
    return "dateadd(millisecond, -cast(? as bigint), " + shifted + ")";
  }

  /** Per step view and bucket: average successful time, down time (failed scans x scan interval), average size. */
  private static ResultSet steps(Connection c, String filter, int id, Timestamp start, Timestamp end, long offset, String breakdown)
      throws SQLException {
    // Placeholders are bound in text order: both bucket offsets, then id, start and end. Time is
    // null for a failure, so avg skips it. Each failure adds one slot of ScanFrequency minutes in
    // ms, or 1 minute without a set row: frequency 5 adds 300000. filter is spliced in and may
    // only be a fixed column name.
    return Sql.query(c, "select t.UIViewID, t.UIViewName, t.UIResourceID, t.ScheduleTime, avg(t.Time) as DownloadTime,"
      + " sum(case when t.Time is null then t.Slot else 0 end) as TotalDownTime, avg(t.ObjectSizeInBytes) as ObjectSizeInBytes"
      + " from (select v.UIViewID, v.UIViewName, v.UIResourceID, s.StepNumber, " + bucket("ts.ScheduleTime", breakdown) + " as ScheduleTime,"
      + " case when ts.DownloadTime >= 0 then ts.TimeToFirstByte + ts.DownloadTime end as Time, ts.ObjectSizeInBytes,"
      + " coalesce(a.ScanFrequency, 1) * 60000 as Slot from TransactionSummaryData ts join UIView v on v.UIViewID = ts.UIViewID"
      + " left join TAStep s on s.UIViewID = v.UIViewID left join TATransactionSet a on a.UIResourceID = v.UIResourceID"
      + " where " + filter + " = ? and ts.ScheduleTime >= ? and ts.ScheduleTime < ?) t"
      + " group by t.UIViewID, t.UIViewName, t.UIResourceID, t.StepNumber, t.ScheduleTime order by t.StepNumber, t.UIViewID, t.ScheduleTime",
      offset, offset, id, start, end);
  }

  /** usp_execute_transactionfullreport: every step of the transaction. */
  public static ResultSet transactionFullReport(Connection c, int resourceID, Timestamp start, Timestamp end, long offset, String breakdown)
      throws SQLException {
    return steps(c, "v.UIResourceID", resourceID, start, end, offset, breakdown);
  }

  /** usp_execute_transactionsinglestep: one step. */
  public static ResultSet transactionSingleStep(Connection c, int viewID, Timestamp start, Timestamp end, long offset, String breakdown)
      throws SQLException {
    return steps(c, "v.UIViewID", viewID, start, end, offset, breakdown);
  }

  /** usp_execute_transactionfullreport_total: per bucket the whole transaction (all steps of a scan). */
  public static ResultSet transactionFullReportTotal(Connection c, int resourceID, Timestamp start, Timestamp end, long offset,
      String breakdown) throws SQLException {
    // The inner query makes one row per scan (ScheduleTime, RequestID). Total adds up all steps,
    // for example 200 + 300 = 500 ms, and a scan fails if any step failed. The outer query
    // averages only the totals of scans that did not fail.
    return Sql.query(c, "select max(t.UIResourceID) as UIResourceID, t.ScheduleTime, avg(case when t.Failed = 0 then t.Total end) as DownloadTime,"
      + " sum(t.Failed) as CountFailures, sum(t.Failed * t.Slot) as TotalDownTime, avg(t.Size) as ObjectSizeInBytes"
      + " from (select max(v.UIResourceID) as UIResourceID, " + bucket("ts.ScheduleTime", breakdown) + " as ScheduleTime,"
      + " sum(ts.TimeToFirstByte + ts.DownloadTime) as Total, sum(ts.ObjectSizeInBytes) as Size,"
      + " max(case when ts.DownloadTime >= 0 then 0 else 1 end) as Failed, max(coalesce(a.ScanFrequency, 1)) * 60000 as Slot"
      + " from TransactionSummaryData ts join UIView v on v.UIViewID = ts.UIViewID left join TATransactionSet a on a.UIResourceID = v.UIResourceID"
      + " where v.UIResourceID = ? and ts.ScheduleTime >= ? and ts.ScheduleTime < ? group by ts.ScheduleTime, ts.RequestID) t"
      + " group by t.ScheduleTime order by t.ScheduleTime",
      offset, offset, resourceID, start, end);
  }

  /** Percent of a scan's objects downloaded without error, per view and bucket, from the given scans and steps tables. */
  private static ResultSet components(Connection c, String scans, String steps, String filter, int viewID, Timestamp start, Timestamp end,
      long offset, String breakdown) throws SQLException {
    // One scan is one ObjectTimeStamp: 9 of 10 objects with a download time of 0 or more give
    // 90.0. The 100.0 keeps the division decimal. The filter holds the one viewID placeholder,
    // between the offsets and the start and end.
    return Sql.query(c, "select t.UIViewID, t.UIViewName, t.ScheduleTime, avg(t.Pct) as PercentCompDownload from (select v.UIViewID, v.UIViewName,"
      + " s.StepNumber, " + bucket("x.ObjectTimeStamp", breakdown) + " as ScheduleTime,"
      + " 100.0 * sum(case when x.ObjectDownloadTimeInMS >= 0 then 1 else 0 end) / count(*) as Pct"
      + " from " + scans + " x join UIView v on v.UIViewID = x.UIViewID left join " + steps + " s on s.UIViewID = v.UIViewID"
      + " where " + filter + " and x.ObjectTimeStamp >= ? and x.ObjectTimeStamp < ?"
      + " group by v.UIViewID, v.UIViewName, s.StepNumber, x.ObjectTimeStamp) t"
      + " group by t.UIViewID, t.UIViewName, t.StepNumber, t.ScheduleTime order by t.StepNumber, t.UIViewID, t.ScheduleTime",
      offset, offset, viewID, start, end);
  }

  private static final String VIEW = "v.UIViewID = ?";
  /**
   * All views of the given view's resource; requiring a step row drops the report view itself.
   */
  private static final String RESOURCE_OF_VIEW = "s.UIViewID is not null and v.UIResourceID = (select UIResourceID from UIView where UIViewID = ?)";

  /** usp_get_componentdata: every step of the report view's transaction. */
  public static ResultSet componentData(Connection c, int viewID, Timestamp start, Timestamp end, long offset, String breakdown)
      throws SQLException {
    return components(c, "TAScans", "TAStep", RESOURCE_OF_VIEW, viewID, start, end, offset, breakdown);
  }

  /** usp_get_componentdata_single_step */
  public static ResultSet componentDataSingleStep(Connection c, int viewID, Timestamp start, Timestamp end, long offset, String breakdown)
      throws SQLException {
    return components(c, "TAScans", "TAStep", VIEW, viewID, start, end, offset, breakdown);
  }

  /** usp_get_stress_componentdata */
  public static ResultSet stressComponentData(Connection c, int viewID, Timestamp start, Timestamp end, long offset, String breakdown)
      throws SQLException {
    return components(c, "TAStressScans", "TAStressStep", RESOURCE_OF_VIEW, viewID, start, end, offset, breakdown);
  }

  /** usp_get_stress_componentdata_single_step */
  public static ResultSet stressComponentDataSingleStep(Connection c, int viewID, Timestamp start, Timestamp end, long offset,
      String breakdown) throws SQLException {
    return components(c, "TAStressScans", "TAStressStep", VIEW, viewID, start, end, offset, breakdown);
  }

  /** usp_get_resources_with_missing_data: active transactions with no summary in their last two scan intervals. */
  public static ResultSet resourcesWithMissingData(Connection c) throws SQLException {
    // ScanFrequency is in minutes: a frequency of 5 looks back 10 minutes from now.
    return Sql.query(c, "select r.UIResourceID, r.UIResourceName from UIResource r join TATransactionSet a on a.UIResourceID = r.UIResourceID"
      + " where r.IsResourceActive = 1 and not exists (select 1 from TransactionSummaryData ts join UIView v on v.UIViewID = ts.UIViewID"
      + " where v.UIResourceID = r.UIResourceID and ts.ScheduleTime >= dateadd(minute, -2 * a.ScanFrequency, cast(? as timestamp)))",
      Sql.utcNow());
  }
}
