/*
 * Renders a chart of a view's data and writes it to the client as a JPEG. processRequest reads the
 * query parameters, using defaults for optional ones and answering 400 when the view ID or either
 * GMT date cannot be parsed. It then works out the breakdown level and the date labels in the
 * chosen time zone. The data comes from a per-session ChartDataCache, is marked stacked for
 * stacked-bar charts, and goes to createChart, which picks axes and plot from the chart type and
 * stress flag.
 */
package com.cynovan.servlets;

import com.jrefinery.chart.ChartUtilities;
import com.jrefinery.chart.HorizontalCategoryAxis;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.Plot;
import com.jrefinery.chart.StackedVerticalBarRenderer3D;
import com.jrefinery.chart.TextTitle;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.VerticalBarPlot;
import com.jrefinery.chart.VerticalNumberAxis;
import com.jrefinery.chart.VerticalNumberAxis3D;
import com.jrefinery.data.CategoryDataset;
import com.jrefinery.data.Dataset;
import com.cynovan.service.reporting.chart.ChartDataCache;
import com.cynovan.service.reporting.chart.ViewXYDataList;
import com.cynovan.service.reporting.chart.WPHorizontalDateAxis;
import com.cynovan.service.reporting.chart.WPXYItemRenderer;
import com.cynovan.service.reporting.chart.WPXYPlot;
import com.cynovan.util.web.MiscUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public class WPChartServlet extends HttpServlet {
	public static final String CHART_TYPE_LINE = "line";
	public static final String CHART_TYPE_BAR = "bar";
	public static final String CHART_TYPE_STACKEDBAR = "stackedbar";
 	public static final String DATASET_TYPE_DOWNLOAD = "download";
 	public static final String DATASET_TYPE_COMPONENT = "component";
	
 	/**
 	 * Used when width or height is missing, not a number, not positive or above MAX_SIZE.
 	 */
 	public static final int DEFAULT_WIDTH = 620;
 	public static final int DEFAULT_HEIGHT = 300;
 	/**
 	 * Upper bound in pixels for both width and height: width=2500 falls back to 620, height=0 to
 	 * 300.
 	 */
 	public static final int MAX_SIZE = 2000;
 	public static final boolean DEFAULT_LEGEND = false;
 	
	private static final Category m_logCAT = Category.getInstance(WPChartServlet.class.getName() + ".GENERAL");
 	
	ServletContext context = null;
	
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		context = config.getServletContext();
	}
	
	   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		        processRequest(request, response);
	   }

	    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	        processRequest(request, response);
	    }


		protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			HttpSession session=request.getSession();
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
			TimeZone tz;
			String type;
			String dataset;
			int width;
			int height;
			boolean legend;
			boolean stressChart;
			int level = -1;
			int UIViewID;
			Date GMTStartDate;
			Date GMTEndDate;
			
			// Each optional parameter is read in its own try, so a missing or bad value resets
			// only that setting to its default.
			try {
				type = request.getParameter("type");
				if (type == null)
					throw new Exception();
			}
			catch (Exception e) {
				// An absent type means a line chart; unknown text is kept and later falls through
				// to the XY plot in createChart.
				type = CHART_TYPE_LINE;
			}
			
			try {
				dataset = request.getParameter("dataset");
				if (dataset == null)
					throw new Exception();
			}
			catch (Exception e) {
				dataset = DATASET_TYPE_DOWNLOAD;
			}
			
			try {
				width = Integer.parseInt(request.getParameter("width"));
				if (width <= 0 || width > MAX_SIZE)
					width = DEFAULT_WIDTH;
			}
			catch (Exception e) {
				width = DEFAULT_WIDTH;
			}

			try {
				height = Integer.parseInt(request.getParameter("height"));
				if (height <= 0 || height > MAX_SIZE)
					height = DEFAULT_HEIGHT;
			}
			catch (Exception e) {
				height = DEFAULT_HEIGHT;
			}

			try {
				// Only the value 1 turns the legend on; 0, 2 or a missing parameter leave it off.
				legend = (Integer.parseInt(request.getParameter("legend")) == 1);
			}
			catch (Exception e) {
				legend = DEFAULT_LEGEND;
			}
			
			try {
				// Only 1 marks a stress chart, which switches the x axis in createChart from dates
				// to number of users.
				stressChart = (Integer.parseInt(request.getParameter("stress")) == 1);
			}
			catch (Exception e) {
				stressChart = false;
			}
			
			try {
				//get desired chart level
				level = Integer.parseInt(request.getParameter("level"));
			}
			catch (Exception e) {
				// -1 marks the level as unset so it is derived below; an explicit 0 or negative
				// value is treated the same way.
				level = -1;
			}
			
			try {
				String timeZone = request.getParameter("tz");
				if (timeZone == null)
					throw new Exception();
				// An ID that TimeZone does not recognise yields GMT rather than an error, so the
				// session zone is used only when tz is absent.
				tz = TimeZone.getTimeZone(timeZone);
			}
			catch (Exception e) {
				tz = TimeZone.getTimeZone(session.getAttribute("g_sUserTimeZone").toString());
			}
		
			//get UIViewID, this is needed when retrieving data from db
			try {
				UIViewID = Integer.parseInt(request.getParameter("UIViewID"));
			}
			catch (Exception e) {
				m_logCAT.error("Unable to parse UIViewID when creating chart.");
				// Without a view ID, or either date below, no data can be requested, so the
				// request ends with 400 and no image.
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			//get GMT start date
			try {
				// Both dates are GMT instants; the day and hour checks below view them in the
				// chosen zone.
				GMTStartDate = MiscUtilities.convertGMTStringToGMTDate(request.getParameter("GMTStartDate"));
			}
			catch (Exception e) {
				m_logCAT.error("Unable to parse GMTStartDate when creating chart.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			//get GMT end date
			try {
				GMTEndDate = MiscUtilities.convertGMTStringToGMTDate(request.getParameter("GMTEndDate"));
			}
			catch (Exception e) {
				m_logCAT.error("Unable to parse GMTEndDate when creating chart.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			//determine the start day and hour, they are needed when formatting dates
			Calendar calUserTimeZone = Calendar.getInstance(tz);
			calUserTimeZone.setTime(GMTStartDate);
			// Day-of-year and hour are read in the chosen zone, so a range near midnight GMT may
			// count as one day or two depending on tz.
			int startDayUserTimeZone = calUserTimeZone.get(Calendar.DAY_OF_YEAR);
			int startHourUserTimeZone = calUserTimeZone.get(Calendar.HOUR_OF_DAY);

			//determine the end day and hour, they are needed when formatting dates
			calUserTimeZone.setTime(GMTEndDate);
			int endDayUserTimeZone = calUserTimeZone.get(Calendar.DAY_OF_YEAR);
			int endHourUserTimeZone = calUserTimeZone.get(Calendar.HOUR_OF_DAY); 
			
			//determine the level if it hasn't been specified
			if (level <= 0) {
				// Reached only when no positive level was given. Line charts use the scan level;
				// other types compare local day, then hour: 09:15 to 11:40 on one day gives hour
				// level, 09:15 to 09:50 gives scan level, and any change of day gives day level.
				if (type.equalsIgnoreCase(CHART_TYPE_LINE)) {
					//line charts always use level 3
					level = ViewXYDataList.BREAKDOWN_LEVEL_SCAN;
				}
				else {
					//determine the level from the date range
					if (startDayUserTimeZone != endDayUserTimeZone) {
						//days are different
						level = ViewXYDataList.BREAKDOWN_LEVEL_DAY;
					}
					else if (startHourUserTimeZone != endHourUserTimeZone) {
						//hours are different
						level = ViewXYDataList.BREAKDOWN_LEVEL_HOUR;				
					}
					else {
						//same hour
						level = ViewXYDataList.BREAKDOWN_LEVEL_SCAN;
					}
				}
			}

			//set formatters timezone
			dateFormat.setTimeZone(tz);
			// Both formatters need the zone before the title text is built, or the times would
			// print in the server's default zone.
			timeFormat.setTimeZone(tz);
			
			
			// Across days the title shows date and time at both ends and the axis adds month and
			// day; within one day only the end time follows "to" and the axis shows hours and
			// minutes.
			String dateStringUserTimezone;
			SimpleDateFormat axisDateFormat;
			if (endDayUserTimeZone != startDayUserTimeZone) {
				//days are different, display full date range and times
				dateStringUserTimezone = dateFormat.format(GMTStartDate) + " " + timeFormat.format(GMTStartDate) + " to " + dateFormat.format(GMTEndDate) + " " + timeFormat.format(GMTEndDate);
				axisDateFormat = new SimpleDateFormat("MM/dd HH:mm");
			}
			else {
				//days are the same, just display the time range
				dateStringUserTimezone = dateFormat.format(GMTStartDate) + " " + timeFormat.format(GMTStartDate) + " to " + timeFormat.format(GMTEndDate);
				axisDateFormat = new SimpleDateFormat("HH:mm");
			}
			
			// Any exception while fetching data, building or writing the chart is logged and
			// answered with 400.
			try {
				//get the cache for this session, this will allow for reduced calls to db
				ChartDataCache cache = ChartDataCache.getCache(session);
				//get data from cache or db
				ViewXYDataList ds;
				//dataset will determine which dataset we use
				if (dataset.equalsIgnoreCase(DATASET_TYPE_COMPONENT)) {
					// Both lookups take the same view, range, zone and level, so the level chosen
					// above is passed through unchanged.
					ds = cache.getComponentDataset(UIViewID, GMTStartDate, GMTEndDate, tz, level);
				}
				else {
					ds = cache.getViewXYDataset(UIViewID, GMTStartDate, GMTEndDate, tz, level);
				}
				//if type is stacked bar, tell dataset it needs stacked records
				ds.setIsStacked(type.equalsIgnoreCase(CHART_TYPE_STACKEDBAR));
				//create the chart, this information will be used for titles
				JFreeChart chart = createChart((Dataset)ds, ds.getViewName(), ds.getResourceName(), dateStringUserTimezone, legend, tz, axisDateFormat, type, stressChart);
				//draw the chart as a jpg, pass the image data back to the user
				response.setContentType("image/jpeg");
	            // No-cache headers and an Expires of 0 ask browsers and proxies to fetch a new
	            // image each time rather than reuse a stored one.
	            response.setHeader("Cache-Control", "no-cache");
	            response.setHeader("Pragma", "no-cache");
	            response.setDateHeader("Expires", 0);
				ChartUtilities.writeChartAsJPEG(response.getOutputStream(), chart, width, height);
			}
			catch (Exception e) {
				e.printStackTrace();
				m_logCAT.error("Error writing chart: ",e);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
		}
		
		
		
		/**
		 * title1 becomes the bold main title; title2 and title3 are added below as small text
		 * titles. Returns null if building the plot or chart throws, for example when a
		 * stacked-bar request gets a dataset that is not a CategoryDataset.
		 */
		protected JFreeChart createChart(Dataset dataSource, String title1, String title2, String title3, boolean legend, TimeZone tz, SimpleDateFormat axisDateFormat, String type, boolean stressChart) {
			Font axisTickFont = new Font("Lucida Sans", Font.PLAIN, 10);
			Font axisLabelFont = new Font("Lucida Sans", Font.PLAIN, 12);
			ValueAxis xAxis;
			
			//Now we can setup the axes, first the x axis
			if (!stressChart) {
				// A date axis in the chosen zone, with vertical tick labels formatted by
				// axisDateFormat and no axis label.
				WPHorizontalDateAxis wpxAxis = new WPHorizontalDateAxis(tz);
				wpxAxis.setTickLabelFormatter(axisDateFormat);
				wpxAxis.setVerticalTickLabels(true);
				wpxAxis.setLabel(null);
				wpxAxis.setLabelFont(axisLabelFont);
				wpxAxis.setTickLabelFont(axisTickFont);
				xAxis = wpxAxis;
			}
			else {
				// Stress charts plot against a numeric user count instead of time.
				xAxis = new HorizontalNumberAxis("Number of Users");
				xAxis.setLabelFont(axisLabelFont);
				xAxis.setTickLabelFont(axisTickFont);
			}
			xAxis.setCrosshairVisible(false);
			
			//setup the axis, value axis, which will be our y axis
			ValueAxis yAxis = new VerticalNumberAxis();
			// Serves the bar and XY plots; the stacked-bar branch builds its own 3D axis instead.
			yAxis.setLabel("Seconds");
			yAxis.setLabelFont(axisLabelFont);
			yAxis.setTickLabelFont(axisTickFont);
			yAxis.setCrosshairVisible(false);
			
			JFreeChart chart;
			try {
				Plot plot;
				//use bar charts instead of line charts?
				if (type.equalsIgnoreCase(CHART_TYPE_STACKEDBAR)) {
					//use stacked bar charts
					VerticalNumberAxis3D y3dAxis = new VerticalNumberAxis3D();
					y3dAxis.setLabel("Seconds");
					y3dAxis.setLabelFont(axisLabelFont);
					y3dAxis.setTickLabelFont(axisTickFont);
					y3dAxis.setTickMarksVisible(true);
					HorizontalCategoryAxis categoryAxis = new HorizontalCategoryAxis("");
					// Labels turn vertical only with five or more categories; four or fewer stay
					// horizontal.
					if (((CategoryDataset)dataSource).getCategoryCount() > 4)
						categoryAxis.setVerticalCategoryLabels(true);
					VerticalBarPlot barPlot = new VerticalBarPlot(categoryAxis, y3dAxis);
					barPlot.setRenderer(new com.jrefinery.chart.StackedVerticalBarRenderer3D());
					plot = barPlot;
				}
				else if (type.equalsIgnoreCase(CHART_TYPE_BAR)) {
					//create a bar chart plot
					HorizontalCategoryAxis categoryAxis = new HorizontalCategoryAxis("");
					// Pairs a blank category axis with the shared y axis; xAxis, and so the stress
					// flag, has no effect on this path.
					plot = new VerticalBarPlot(categoryAxis, yAxis);
				}
				else {
					//create an xy plot with the x axis
					WPXYPlot xyPlot = new WPXYPlot(xAxis, yAxis);
					xyPlot.setXYItemRenderer(new WPXYItemRenderer(3));
					plot = xyPlot; 
				}		

				// setup series colors
				Paint[] wpSeriesPaint = {new Color(42, 96, 170), new Color(123, 84, 155), new Color(114, 165, 64), new Color(139, 103, 87), 
										 new Color(47, 42, 82), Color.black, new Color(82, 84, 73), new Color(232, 217, 232), new Color(230, 57, 108)};
				plot.setSeriesPaint(wpSeriesPaint);
				plot.setInsets(new Insets(15,15,15,15));
				
				//create the chart object
				chart = new JFreeChart(dataSource, plot, title1, new Font("Lucida Sans", Font.BOLD, 14), legend);
			}
			catch (Exception e) {
				//error
				e.printStackTrace();
				// processRequest passes the result straight to the JPEG writer inside its try.
				return null;
			}

			//add title and subtitle
			chart.addTitle(new TextTitle(title2, new java.awt.Font("Lucida Sans", Font.PLAIN, 10)));
			// processRequest passes the resource name as title2 and the date-range text as title3.
			chart.addTitle(new TextTitle(title3, new java.awt.Font("Lucida Sans", Font.PLAIN, 10)));
			Color wpOrange = new java.awt.Color(255, 255, 204);
			chart.setBackgroundPaint(wpOrange);
			return chart;
		}
	


	/**
	 * Builds a chart in the same style as createChart but with a numeric user-count x axis and no
	 * date axis, returning null on error the same way.
	 */
	protected JFreeChart createStressChart(Dataset dataSource, String title1, String title2, String title3, boolean legend, TimeZone tz, String type) {
		Font axisTickFont = new Font("Lucida Sans", Font.PLAIN, 10);
		Font axisLabelFont = new Font("Lucida Sans", Font.PLAIN, 12);

		//setup the x axis		
		HorizontalNumberAxis xAxis = new HorizontalNumberAxis("Number of Users");
		xAxis.setVerticalTickLabels(false);
		xAxis.setLabelFont(axisLabelFont);
		xAxis.setTickLabelFont(axisTickFont);
		
		ValueAxis yAxis = new HorizontalNumberAxis("Seconds");
		yAxis.setLabelFont(axisLabelFont);
		yAxis.setTickLabelFont(axisTickFont);		
		
		JFreeChart chart;
		try {
			Plot plot;
			//use bar charts instead of line charts?
			if (type.equalsIgnoreCase(CHART_TYPE_STACKEDBAR)) {
				//use stacked bar charts
				VerticalNumberAxis3D y3dAxis = new VerticalNumberAxis3D();
				y3dAxis.setLabel("Seconds");
				y3dAxis.setLabelFont(axisLabelFont);
				y3dAxis.setTickLabelFont(axisTickFont);
				HorizontalCategoryAxis categoryAxis = new HorizontalCategoryAxis("");
				// The vertical switch here needs more than fifteen categories, for example 16,
				// against more than four in createChart.
				if (((CategoryDataset)dataSource).getCategoryCount() > 15)
					categoryAxis.setVerticalCategoryLabels(true);
				VerticalBarPlot barPlot = new VerticalBarPlot(categoryAxis, y3dAxis);
				barPlot.setRenderer(new StackedVerticalBarRenderer3D());
				plot = barPlot;
			}
			else if (type.equalsIgnoreCase(CHART_TYPE_BAR)) {
				//create a bar chart plot
				HorizontalCategoryAxis categoryAxis = new HorizontalCategoryAxis("");
				plot = new VerticalBarPlot(categoryAxis, yAxis);
			}
			else {
				//create an xy plot with the x axis
				WPXYPlot xyPlot = new WPXYPlot(xAxis, yAxis);
				xyPlot.setXYItemRenderer(new WPXYItemRenderer(3));
				plot = xyPlot; 
			}		
			
			// setup series colors
			Paint[] wpSeriesPaint = {new Color(42, 96, 170), new Color(123, 84, 155), new Color(114, 165, 64), new Color(139, 103, 87), 
									 new Color(47, 42, 82), Color.black, new Color(82, 84, 73), new Color(232, 217, 232), new Color(230, 57, 108)};
			plot.setSeriesPaint(wpSeriesPaint);
			plot.setInsets(new Insets(15,15,15,15));
			
			//create the chart object
			chart = new JFreeChart(dataSource, plot, title1, new Font("Lucida Sans", Font.BOLD, 14), legend);
		}
		catch (Exception e) {
			//error
			e.printStackTrace();
			return null;
		}
		//add title and subtitle
		chart.addTitle(new TextTitle(title2, new java.awt.Font("Lucida Sans", Font.PLAIN, 10)));
		chart.addTitle(new TextTitle(title3, new java.awt.Font("Lucida Sans", Font.PLAIN, 10)));
		Color wpOrange = new java.awt.Color(255, 255, 204);
		chart.setBackgroundPaint(wpOrange);
		return chart;		
	}
	
	
	/**
	 * Paints the chart into a new RGB image of the given size, passing null so no rendering info
	 * is collected.
	 */
	protected static BufferedImage draw(JFreeChart chart, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = img.createGraphics();
		chart.draw(g2, new Rectangle2D.Double(0, 0, width, height), null);
		g2.dispose();
		return img;
	}

}
