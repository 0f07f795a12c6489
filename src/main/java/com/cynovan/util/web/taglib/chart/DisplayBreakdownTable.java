/*
 * Writes an HTML table of page-load timings taken from the data source of the enclosing ChartData
 * tag, with one row per category and one column per non-error series. doStartTag picks the stress
 * layout when the data source's view class starts with "Stress" and the transaction layout
 * otherwise. The transaction layout fills any view ID, date range or breakdown level the tag
 * attributes left empty from request parameters, then reloads the data set from the session's
 * ChartDataCache. getChartURL builds each cell's link to a finer breakdown, printValue writes one
 * cell value, and doEndTag clears the per-use state.
 */
package com.cynovan.util.web.taglib.chart;

import com.cynovan.service.reporting.chart.ChartDataCache;
import com.cynovan.service.reporting.chart.ViewXYDataList;
import com.cynovan.service.reporting.chart.ViewXYDataPoint;
import com.cynovan.service.reporting.chart.ViewXYDataSeries;
import com.cynovan.util.web.MiscUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Category;

public class DisplayBreakdownTable extends TagSupport {

	protected static final Category m_logCAT = Category.getInstance(DisplayBreakdownTable.class.getName() + ".GENERAL");

	/**
	 * -1 means no level was given; displayTXBreakdown then reads it from the "level" request
	 * parameter.
	 */
	int breakDown = -1;
	/**
	 * Formats in UTC, set by the constructor; getChartURL declares its own local df that shadows
	 * this one.
	 */
	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	/**
	 * An empty string means the value was not set, so displayTXBreakdown fills it from the
	 * request.
	 */
	String sViewID = "", sGMTStartDate = "", sGMTEndDate = "";
	/**
	 * Holds the data set last rendered: displayTXBreakdown loads it from the cache and
	 * displayStressBreakdown takes it from ChartData. The local ds in doStartTag shadows it.
	 */
	ViewXYDataList ds;
	
	public static final int SERIES_URL_DOWNLOADTIME = 0;
	public static final int SERIES_URL_TIMETOFIRSTBYTE = 1;
	

	public ViewXYDataList getDataSource() {
		return ds;
	}

	public DisplayBreakdownTable() {
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Numeric strings go through the range-checked int overload, so "2" sets 2. Anything that
	 * fails to parse, such as "hour", is matched by name instead.
	 */
	public void setLevel(String level) {
		try {
			setBreakDownLevel(Integer.parseInt(level));
		} catch (Exception e) {
			setBreakDownLevel(level);
		}
	}

	/**
	 * Names are matched case-insensitively, and any unrecognised name, such as "week", selects the
	 * day level.
	 */
	public void setBreakDownLevel(String level) {
		if (level.equalsIgnoreCase("drilldown")) {
			breakDown = ViewXYDataList.BREAKDOWN_LEVEL_DRILLDOWN;
		} else
			if (level.equalsIgnoreCase("scan")) {
			breakDown = ViewXYDataList.BREAKDOWN_LEVEL_SCAN;
		} else
			if (level.equalsIgnoreCase("hour")) {
			breakDown = ViewXYDataList.BREAKDOWN_LEVEL_HOUR;
		} else {
			breakDown = ViewXYDataList.BREAKDOWN_LEVEL_DAY;
		}
	}

	/**
	 * Only 1 to 4 inclusive are kept, so 0 and 5 both end up as the scan level.
	 */
	public void setBreakDownLevel(int level) {
		// out-of-range levels fall back to the measurement level
		if (level < 1 || level > 4) {
			level = ViewXYDataList.BREAKDOWN_LEVEL_SCAN;
		}
		breakDown = level;
	}

	public int getBreakDownLevel() {
		return breakDown;
	}

	/**
	 * Passes a null time zone and view ID 0, so the view ID is taken from the enclosing ChartData.
	 */
	public String getChartURL(long gmtTime, int breakDownLevel, boolean isStress) {
		return getChartURL(gmtTime, breakDownLevel, null, 0, isStress);
	}

	/**
	 * Returns "" for levels outside 1 to 4, which getHyperLinkedText renders as plain text.
	 * Timestamps are written as yyyy-MM-dd HH:mm:ss.SSS in UTC and URL-encoded. The drilldown
	 * level yields a javascript popUp call for the exact instant; other levels yield a vChart.jsp
	 * link for a window that starts at gmtTime.
	 */
	public String getChartURL(long gmtTime, int breakDownLevel, TimeZone timezone, int viewid, boolean isStress) {
		if (breakDownLevel < 1 || breakDownLevel > 4) {
			return "";
		}
		StringBuffer url = new StringBuffer();
		ChartData chartData = (ChartData)findAncestorWithClass(this, ChartData.class);
		TimeZone GMTTimeZone = TimeZone.getTimeZone("UTC");
		Calendar GMTCalendar = Calendar.getInstance(GMTTimeZone);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		df.setTimeZone(GMTTimeZone);

		GMTCalendar.setTimeInMillis(gmtTime);
		// Any failure reading or parsing the enclosing tag's view ID is swallowed, which leaves
		// viewid at 0 in the URL.
		if (viewid == 0) {
			try {
				viewid = Integer.parseInt(chartData.getViewID());
			} catch (Exception exception) {
			}

		}

		try {
			if (breakDownLevel == ViewXYDataList.BREAKDOWN_LEVEL_DRILLDOWN) {
				url.append("javascript:popUp('");
				url.append("vChartDrillDown.jsp?UIViewID=");
				url.append(viewid);
				url.append("&GMTTimeStamp=");
				url.append(URLEncoder.encode(df.format(new Date(gmtTime)), "UTF-8"));
				url.append("&tz=");
				url.append(URLEncoder.encode(timezone.getID(), "UTF-8"));
				url.append("&isstress=");
				url.append(isStress);
				url.append("')");

			} else {
				url.append("vChart.jsp?legend=1&UIViewID=");
				url.append(viewid);
				url.append("&level=");
				url.append(breakDownLevel);
				url.append("&ResourceName=");
				url.append(URLEncoder.encode(chartData.getResourceName(), "UTF-8"));
				url.append("&GMTStartDate=");
				url.append(URLEncoder.encode(df.format(GMTCalendar.getTime()), "UTF-8"));
				url.append("&GMTEndDate=");
				// The window end depends on the target level. Hour: start plus one day minus 1 ms,
				// so 00:00:00.000 ends at 23:59:59.999. Scan: start plus one hour minus 1 ms, so
				// 10:00:00.000 ends at 10:59:59.999. Any other level in this switch ends 1 ms
				// after the start.
				switch (breakDownLevel) {
					case ViewXYDataList.BREAKDOWN_LEVEL_DAY :
						// set end date to same as incoming chart
						try {
							GMTCalendar.setTime(df.parse(chartData.getsGMTEndDateString()));
						} catch (Exception parseException) {
							m_logCAT.error("Error parsing date string:  ", parseException);
						}
						break;
					case ViewXYDataList.BREAKDOWN_LEVEL_HOUR :
						GMTCalendar.add(Calendar.DAY_OF_YEAR, 1);
						GMTCalendar.add(Calendar.MILLISECOND, -1);
						break;
					case ViewXYDataList.BREAKDOWN_LEVEL_SCAN :
						GMTCalendar.add(Calendar.HOUR_OF_DAY, 1);
						GMTCalendar.add(Calendar.MILLISECOND, -1);
						break;
					default :
						GMTCalendar.add(Calendar.MILLISECOND, 1);
						break;
				}
				url.append(URLEncoder.encode(df.format(GMTCalendar.getTime()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the URL text built so far is returned.
			m_logCAT.error("Error encoding HTML: ", e);
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();
		}
		return url.toString();
	}

	/**
	 * Returns the value it printed, or 0 for a null point or a NaN point, which shows "Error".
	 * Error points are wrapped in red. Values of zero or below print nothing, and values are
	 * linked only when breakDownLevel is 3 or more, in which case link must be non-null.
	 */
	private double printValue(JspWriter out, DecimalFormat decimalFormat, ViewXYDataPoint dataPoint, String link, int breakDownLevel) throws IOException {
		double dValue = 0;
		if (dataPoint == null) {
			return 0;
		}

		if (dataPoint.isError()) {
			out.print("<font color='red'>");
		}
		if (dataPoint.isNaN()) {
			out.print("Error");
		} else {
			dValue = dataPoint.getValue().doubleValue();
			if (dValue > 0) {
				if (breakDownLevel >= 3) {
					out.print(getHyperLinkedText(link, decimalFormat.format(dValue)));
				} else {
					out.print(decimalFormat.format(dValue));
				}
			}
		}
		if (dataPoint.isError()) {
			out.print("</font>");
		}
		return dValue;
	}

	/**
	 * Requires an enclosing ChartData tag whose data source is set; the view class decides which
	 * table is drawn.
	 */
	public int doStartTag() throws JspException {
		ChartData chartData = (ChartData)findAncestorWithClass(this, ChartData.class);
		ViewXYDataList ds = chartData.getDataSource();
		if (ds.getViewClass().startsWith("Stress")) {
			return displayStressBreakdown(chartData);
		}
		return displayTXBreakdown(chartData);
	}

	/**
	 * Resets the attribute-driven state, because the container may reuse this handler for the next
	 * occurrence of the tag.
	 */
	public int doEndTag() {
		sViewID = sGMTStartDate = sGMTEndDate = "";
		breakDown = -1;
		return EVAL_PAGE;
	}

	private int displayTXBreakdown(ChartData chartData) throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			ServletRequest request = pageContext.getRequest();
			HttpSession session = pageContext.getSession();
			// Requires the session attribute g_sUserTimeZone. An unknown zone ID yields GMT, as
			// TimeZone.getTimeZone does.
			TimeZone usertimezone = TimeZone.getTimeZone(session.getAttribute("g_sUserTimeZone").toString());
			// Attribute values take precedence. Empty fields are filled from request parameters
			// until doEndTag empties them.
			if (sGMTStartDate.length() == 0) {
				sGMTStartDate = request.getParameter("GMTStartDate");
			}
			if (sGMTEndDate.length() == 0) {
				sGMTEndDate = request.getParameter("GMTEndDate");
			}
			if (sViewID.length() == 0) {
				sViewID = request.getParameter("UIViewID");
			}
			// A missing or non-numeric level parameter selects the hour level; a numeric but
			// out-of-range one becomes the scan level through setBreakDownLevel(int).
			if (breakDown == -1) {
				try {
					setBreakDownLevel(Integer.parseInt(request.getParameter("level")));
				} catch (Exception levelException) {
					setBreakDownLevel(ViewXYDataList.BREAKDOWN_LEVEL_HOUR);
				}
			}

			ChartDataCache cache = ChartDataCache.getCache(session);
			// A missing or non-numeric view ID makes parseInt throw, and the catch below turns
			// that into a JspException.
			ds = cache.getViewXYDataset(Integer.parseInt(sViewID), MiscUtilities.convertGMTStringToGMTDate(sGMTStartDate), MiscUtilities.convertGMTStringToGMTDate(sGMTEndDate), usertimezone, breakDown);

			// Sums the series, one Time column and the total series, less the error series: 4
			// series, 1 total, 1 error gives 4 + 1 + 1 - 1 = 5. This is the title colspan, and the
			// rows are drawn only when it exceeds 1.
			int colCount = ds.getSeriesCount() + 1 + ds.getTotalSeriesCount() - ds.getErrorSeriesCount();
			out.println("<table border='0' cellspacing='0' cellpadding='5' class='list'>");
			out.println("    <tr class='reportTitle'>");
			out.print("        <td colspan='");
			out.print(colCount);
			out.print("'>");
			out.print("Page Load Time Data");
			switch (breakDown) {
				case ViewXYDataList.BREAKDOWN_LEVEL_DAY :
					out.print(": Daily Averages");
					break;
				case ViewXYDataList.BREAKDOWN_LEVEL_HOUR :
					out.print(": Hourly Averages");
					break;
				case ViewXYDataList.BREAKDOWN_LEVEL_SCAN :
					out.print(": Measurements");
					break;
				case ViewXYDataList.BREAKDOWN_LEVEL_DRILLDOWN :
					out.print(": Drilldown Data");
					break;
			}
			ViewXYDataSeries totalSeries = ds.getTotalSeries();
			out.print(" (in seconds)");
			out.println("</td>");
			out.println("    </tr>");
			out.println("    <tr class='reportColumnHeader'>");
			out.println("        <td>Time</td>");
			// Error series get no header, as the row loop gives them no cell.
			for (int j = 0; j < ds.getSeriesCount(); j++) {
				if (!ds.isErrorSeries(j)) {
					out.print("        <td>");
					out.print(MiscUtilities.escapeHtml(ds.getSeriesName(j)));
					out.println("</td>");
				}
			}
			if (totalSeries != null) {
				out.println("        <td>Average<br>Transaction Time</td>");
			}
			out.println("    </tr>");

			// Create date formats.
			DecimalFormat decf = new DecimalFormat("0.000");
			TimeZone gmtTz = TimeZone.getTimeZone("GMT");
			Calendar gmtCal = Calendar.getInstance(gmtTz);
			Calendar userTimeCal = Calendar.getInstance(usertimezone);

			userTimeCal.setTime(ds.getGmtStartDate());

			// Compares the range's start and end day of year in the user's zone. Ranges spanning
			// days label rows by date, single-day ranges by time of day.
			int startDay = userTimeCal.get(Calendar.DAY_OF_YEAR);

			userTimeCal.setTime(ds.getGmtEndDate());

			int endDay = userTimeCal.get(Calendar.DAY_OF_YEAR);
			SimpleDateFormat simpleDateFormatUserTimeZone;
			if (startDay != endDay) {
				simpleDateFormatUserTimeZone = new SimpleDateFormat("MM/dd/yyyy");
			} else {
				simpleDateFormatUserTimeZone = new SimpleDateFormat("hh:mm aa");
			}
			simpleDateFormatUserTimeZone.setTimeZone(usertimezone);

			if (colCount - 1 > 0) {
				List times = ds.getCategories();
				Iterator iter = times.iterator();
				int rowIndex = 0;
				Object category;
				while (iter.hasNext()) {
					category = iter.next();
					// alternate line colors
					if ((rowIndex % 2) == 1) {
						out.println("   <tr class='reportRowDark'>");
					} else {
						out.println("   <tr class='reportRowLight'>");
					}

					out.print("        <td>");
					// Date categories are shown in the user's zone. Below level 3 the label links
					// to the next finer level at that instant; other categories are escaped text.
					if (category instanceof Date) {
						Date gmtDate = (Date)category;
						gmtCal.setTime(gmtDate);
						if (breakDown < 3) {
							out.print(getHyperLinkedText(getChartURL(gmtDate.getTime(), breakDown + 1, usertimezone, 0, false), simpleDateFormatUserTimeZone.format(gmtDate)));
						} else {
							out.print(simpleDateFormatUserTimeZone.format(gmtDate));
						}
					} else {
						out.print(MiscUtilities.escapeHtml(category.toString()));
					}
					out.println("</td>");
					ViewXYDataPoint dp;
					for (int i = 0; i < ds.getSeriesCount(); i++) {
						if (!ds.isErrorSeries(i)) {
							ViewXYDataSeries series = ds.getSeries(i);
							dp = series.getPoint(category);
							out.print("        <td>");
							if (dp != null) {
								// Links to the next finer level for the point's own view ID;
								// printValue only uses the link when breakDown is 3 or more.
								String link = getChartURL(dp.getTime().longValue(), breakDown + 1, usertimezone, series.getUIViewID(), false);
								printValue(out, decf, dp, link, breakDown);
							}
							out.println("</td>");
						}
					}
					if (totalSeries != null) {
						out.print("        <td>");
						dp = totalSeries.getPoint(category);
						// Level 0 and a null link keep the average column unlinked.
						printValue(out, decf, dp, null, 0);
						out.println("</td>");
					}
					out.println("    </tr>");
					rowIndex++;
				}
			}
			out.println("</table>");
		} catch (Exception exception) {
			exception.printStackTrace();
			throw new JspException("I/O problem");
		}
		return SKIP_BODY;
	}

	/**
	 * Takes the data source straight from ChartData with no cache lookup, and keys rows by the
	 * number of users. colCount adds one column for the user count and one for Total.
	 */
	private int displayStressBreakdown(ChartData chartData) throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			pageContext.getRequest();
			HttpSession session = pageContext.getSession();

			ds = chartData.getDataSource();

			TimeZone usertimezone = TimeZone.getTimeZone(session.getAttribute("g_sUserTimeZone").toString());

			int colCount = ds.getSeriesCount() + 2;
			out.println("<table border='0' cellspacing='0' cellpadding='5' class='list'>");
			out.println("    <tr class='reportTitle'>");
			out.print("        <td colspan='");
			out.print(colCount);
			out.println("'>Page Load Time Data (in seconds)</td>");
			out.println("    </tr>");
			out.println("    <tr class='reportColumnHeader'>");
			out.println("        <td>Number of Users</td>");
			for (int j = 0; j < colCount - 2; j++) {
				if (!ds.isErrorSeries(j)) {
					out.print("        <td>");
					out.print(MiscUtilities.escapeHtml(ds.getSeriesName(j)));
					out.println("</td>");
				}
			}
			out.println("        <td>Total</td>");
			out.println("    </tr>");

			DecimalFormat decf = new DecimalFormat("0.000");
			if (colCount - 2 > 0) {
				List numUsers = ds.getCategories();
				Iterator iter = numUsers.iterator();
				int rowIndex = 0;
				Object category;
				while (iter.hasNext()) {
					category = iter.next();
					// alternate line colors
					if ((rowIndex % 2) == 1) {
						out.println("   <tr class='reportRowDark'>");
					} else {
						out.println("   <tr class='reportRowLight'>");
					}

					out.print("        <td>");
					out.print(MiscUtilities.escapeHtml(category.toString()));
					out.println("</td>");
					ViewXYDataPoint dp;
					double sum = 0;
					double dTemp;
					for (int i = 0; i < ds.getSeriesCount(); i++) {
						if (!ds.isErrorSeries(i)) {
							ViewXYDataSeries series = ds.getSeries(i);
							dp = series.getPoint(category);
							out.print("        <td>");
							if (dp != null) {
								// Each value opens a drilldown popup flagged isstress=true.
								String link = getChartURL(dp.getTime().longValue(), ViewXYDataList.BREAKDOWN_LEVEL_DRILLDOWN, usertimezone, series.getUIViewID(), true);
								// Level 3 makes printValue link every positive value.
								dTemp = printValue(out, decf, dp, link, 3);
								// Missing, NaN and non-positive points add nothing to the row sum.
								sum += dTemp;
							}
							out.println("</td>");
						}
					}

					out.print("        <td>");
					// Values 1.2 and 0.8 give "2.000"; a sum of 0 leaves the Total cell blank.
					out.print(sum <= 0 ? "" : decf.format(sum));
					out.println("</td>");

					out.println("    </tr>");
					rowIndex++;
				}
			}
			out.println("</table>");
		} catch (Exception exception) {
			m_logCAT.error("Error displaying stress test breakdown: ", exception);
			exception.printStackTrace();
			throw new JspException("I/O problem");
		}
		return SKIP_BODY;
	}

	/**
	 * An empty link returns the text alone, so ("", "1.500") gives "1.500". Neither argument is
	 * escaped here, and link must be non-null.
	 */
	public String getHyperLinkedText(String link, String text) {
		StringBuffer html = new StringBuffer();
		if (link.length() > 0) {
			html.append("<a href=\"");
			html.append(link);
			html.append("\">");
		}
		html.append(text);
		if (link.length() > 0) {
			html.append("</a>");
		}
		return html.toString();
	}
}
