/*
 * Prints true or false according to whether the name attribute matches the dataset of the
 * enclosing ChartData tag. A match means equal to its view class or its resource class ignoring
 * case, or the word step when the view class contains "Step".
 */
package com.cynovan.util.web.taglib.chart;

import com.cynovan.service.reporting.chart.ViewXYDataList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class ChartType extends TagSupport
{
	protected String name = "";

	public ChartType()
	{
		super();
	}

	/**
	 * Property name - get/set methods
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	public int doStartTag() throws JspException
	{
		try
		{
			boolean isChartType = false;
			JspWriter out = pageContext.getOut();

			ChartData data = (ChartData)TagSupport.findAncestorWithClass(this, ChartData.class);
			ViewXYDataList ds = data.getDataSource();
			
			if(ds.getViewClass().equalsIgnoreCase(name))
				isChartType = true;
			else if(ds.getResourceClass().equalsIgnoreCase(name))
				isChartType = true;
			else if(name.equalsIgnoreCase("step") && ds.getViewClass().indexOf("Step")>=0)
				isChartType = true;
				
			out.print(isChartType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new JspException("I/O problem");
		} // end try...catch

		return SKIP_BODY;
	}
}
