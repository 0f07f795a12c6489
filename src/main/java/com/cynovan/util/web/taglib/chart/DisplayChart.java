/*
 * Writes one img element whose source is the ../Chart path, carrying the view ID and GMT date
 * range of the enclosing ChartData tag plus each optional attribute that was set. Width and height
 * are repeated as img attributes.
 */
package com.cynovan.util.web.taglib.chart;

import com.cynovan.util.web.MiscUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Category;

public class DisplayChart extends TagSupport {

	String width = null;
	String height = null;
	String legend = null;
	String type = null;
	String stress = null;
	String level = null;
	String dataset = null;
	
	protected static final Category m_logCAT = Category.getInstance(DisplayChart.class.getName() + ".GENERAL");

	/**
	 * Calls release so that every attribute release clears starts out null.
	 */
	public DisplayChart() {
		super();
		release();
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}

	public String getLegend() {
		return this.legend;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getWidth() {
		return this.width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getHeight() {
		return this.height;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return this.type;
	}

	public void setStress(String stress) {
		this.stress = stress;
	}

	public String getStress() {
		return stress;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLevel() {
		return level;
	}

	public void setDataset(String dataset) {
		this.dataset = dataset;
	}

	public String getDataset() {
		return dataset;
	}

	/**
	 * Attributes that are still null are left out of the query. Values are URL-encoded in the
	 * query and HTML-escaped when repeated as width and height attributes.
	 */
	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();
			pageContext.getRequest();
			ChartData data = (ChartData)findAncestorWithClass(this, ChartData.class);
			out.print("<img src='../Chart?UIViewID=");
			out.print(URLEncoder.encode(data.getViewID(), "UTF-8"));
			out.print("&GMTStartDate=");
			out.print(URLEncoder.encode(data.getsGMTStartDateString(), "UTF-8"));
			out.print("&GMTEndDate=");
			out.print(URLEncoder.encode(data.getsGMTEndDateString(), "UTF-8"));
			if (legend != null) {
				out.print("&legend=");
				out.print(URLEncoder.encode(legend, "UTF-8"));
			}
			if (width != null) {
				out.print("&width=");
				out.print(URLEncoder.encode(width, "UTF-8"));
			}
			if (height != null) {
				out.print("&height=");
				out.print(URLEncoder.encode(height, "UTF-8"));
			}
			if (type != null) {
				out.print("&type=");
				out.print(URLEncoder.encode(type, "UTF-8"));
			}
			if (stress != null) {
				out.print("&stress=");
				out.print(URLEncoder.encode(stress, "UTF-8"));
			}
			if (level != null) {
				out.print("&level=");
				out.print(URLEncoder.encode(level, "UTF-8"));
			}
			if (dataset != null) {
				out.print("&dataset=");
				out.print(URLEncoder.encode(dataset, "UTF-8"));
			}
			out.print("'");
			if (width != null) {
				out.print(" width='");
				out.print(MiscUtilities.escapeHtml(width));
				out.print("'");
			}
			if (height != null) {
				out.print(" height='");
				out.print(MiscUtilities.escapeHtml(height));
				out.print("'");
			}
			out.print(">");
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is only logged, leaving a partly written img tag; other
			// failures, such as no enclosing ChartData, become a JspException.
			m_logCAT.error("Error encoding HTML: ", e);			
			System.out.println("Exception: " + e.getMessage());
			e.printStackTrace();		
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspException("I/O problem");
		}
		return SKIP_BODY;
	}

	/**
	 * Clears width, height, legend and type.
	 */
	public void release() {
		width = null;
		height = null;
		legend = null;
		type = null;
	}
}
