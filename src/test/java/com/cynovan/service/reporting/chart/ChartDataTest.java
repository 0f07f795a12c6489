/*
 * Checks the chart data classes in memory, plus one database read. Stacked series are combined
 * into a maximum. A series can be built from a TreeMap of points keyed by category, or from a
 * single empty point. getGmtTXStepRawData turns two TAScans rows of one view into two series whose
 * times count from the earliest start.
 */
package com.cynovan.service.reporting.chart;

import static org.junit.Assert.assertEquals;

import com.cynovan.util.db.DBConnectionPool;
import com.cynovan.util.db.TestDatabase;
import com.cynovan.util.web.AddTransaction;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Test;

/** The series and lists behind the charts, and the objects of one scan. */
public class ChartDataTest
{
  /**
   * Pairs times[i] with values[i], so both arrays must have the same length.
   */
  static ViewXYDataSeries series(String name, long[] times, double[] values)
  {
    ViewXYDataSeries s = new ViewXYDataSeries(name);
    for (int i = 0; i < times.length; i++)
      s.addData(new ViewXYDataPoint(times[i], values[i]));
    return s;
  }

  @Test
  public void seriesAddedOneAtATimeStackTheirMaximaOnce()
  {
    ViewXYDataset list = new ViewXYDataset();
    list.setIsStacked(true);
    list.addSeries(series("Home", new long[] { 3600000, 7200000 }, new double[] { 2.5, 1 }));
    list.addSeries(series("Basket", new long[] { 3600000, 7200000 }, new double[] { 1, 4 }));
    list.addSeries(series("Pay", new long[] { 3600000 }, new double[] { 0.5 }));
    // The expected 7 is each series' maximum added once, 2.5 + 4 + 0.5. It is not the highest
    // stack at a single time, which would be 2.5 + 1 + 0.5 = 4 or 1 + 4 = 5.
    assertEquals(7.0, list.getMaximumYValue().doubleValue(), 0);
    // The latest time over all three series.
    assertEquals(7200000L, list.getMaximumTime().longValue());
  }

  @Test
  public void seriesReadsPointsGivenAsAMapOrMadeEmpty()
  {
    TreeMap points = new TreeMap();
    ViewXYDataPoint p = new ViewXYDataPoint(3600000, 1.5);
    points.put(p.getCategory(), p);
    assertEquals(1.5, new ViewXYDataSeries("Home", 1, points).getYValue(0).doubleValue(), 0);

    ViewXYDataSeries s = new ViewXYDataSeries("Basket");
    s.addData(new ViewXYDataPoint());
    // A series holding only an empty point has a maximum of zero.
    assertEquals(0.0, s.getMaximumYValue().doubleValue(), 0);
  }

  @Test
  public void scanObjectsStartWhereTheirMeasurementStarts() throws Exception
  {
    Connection c = TestDatabase.create();
    try {
      int res = AddTransaction.AddResource(c, 1, "Shop", "", 1, "");
      AddTransaction.AddStep(c, res, "Home", "http://localhost/", 1, "", "");
      Statement s = c.createStatement();
      ResultSet rs = s.executeQuery("select UIViewID from UIView where UIViewName = 'Home'");
      rs.next();
      int view = rs.getInt(1);
      // Each row gives an object type, URL, start time and download time in ms. The page starts at
      // 10:00:00.000 and takes 300 ms; the logo starts 250 ms later and takes 40 ms, so series 1
      // spans 250 to 290.
      String[][] objects = { { "1", "http://localhost/", "10:00:00.000", "300" }, { "2", "http://localhost/logo.gif", "10:00:00.250", "40" } };
      for (String[] o : objects)
        s.executeUpdate("insert into TAScans (UIViewID, ObjectType, ObjectTimeStamp, ObjectURL, ObjectSizeInBytes, ObjectStartMeasurement,"
          + " ObjectDownloadTimeInMS) values (" + view + ", " + o[0] + ", '2024-03-04 10:00:00', '" + o[1] + "', 100, '2024-03-04 " + o[2] + "', " + o[3] + ")");
      RawDataIntervalDataSet scan = new ChartDataCache().getGmtTXStepRawData(view, new Date(1709546340000L), false); // 09:59 GMT
      assertEquals(2, scan.getSeriesCount());
      assertEquals(250, scan.getLowTime(1));
      assertEquals(290, scan.getHighTime(1));
    } finally {
      DBConnectionPool.returnConnection(c);
    }
  }
}
