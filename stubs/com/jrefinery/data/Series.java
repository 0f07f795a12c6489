/*
 * Stand-in for com.jrefinery.data.Series of JCommon 0.6 / JFreeChart 0.7: the named base of a
 * data series.
 */
package com.jrefinery.data;

public abstract class Series
{
	protected String name;

	protected Series(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
