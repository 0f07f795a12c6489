/*
 * Prints "false" once any series of the enclosing ChartData's data source has an item, and "true"
 * when there is no data source or all series are empty. On an exception the stack trace is printed
 * and the body is still skipped.
 */
package com.cynovan.util.web.taglib.chart;

import com.cynovan.service.reporting.chart.ViewXYDataList;
import com.cynovan.service.reporting.chart.ViewXYDataSeries;

import java.util.Iterator;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class IsEmptyChart extends TagSupport {
	public int doStartTag() {
		try {
			boolean bEmpty = true;
			JspWriter out = pageContext.getOut();
			ChartData data = (ChartData)findAncestorWithClass(this, ChartData.class);
			ViewXYDataList ds = data.getDataSource();

			// the chart is empty unless some series has at least one item
			if (ds != null) {
				Iterator iter = ds.iterator();
				ViewXYDataSeries series;

				while (iter.hasNext()) {
					series = (ViewXYDataSeries)iter.next();
					if (series.getItemCount() > 0) {
						bEmpty = false;
						break;
					}
				}
			}

			out.print(bEmpty);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return SKIP_BODY;
	}
}
