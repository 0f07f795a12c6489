package com.cynovan.service.reporting.chart;

/**
 * A single data point.
 */
public class StressXYDataPoint extends ViewXYDataPoint
	{
	/**
	 * This is always held as a Long, whatever Number type is passed in.
	 */
	protected Number numUsers;

	/**
	 * Constructs a data point.
	 */
	public StressXYDataPoint()
		{
		super();
		numUsers = new Long(0);
		}
		
	/**
	 * Constructs a data point.
	 * @param x the x value.
	 * @param y the y value.
	 * @param numUsers the number of concurrent users that point represents
	 */
	public StressXYDataPoint(long x,double y,long numUsers)
		{
		super(x,y);
		this.numUsers = new Long(numUsers);
		}

	/**
	 * Constructs a copy of a data point.
	 */
	public StressXYDataPoint(StressXYDataPoint p)
		{
		super(p);
		// The guard skips the field copy when a point is copied onto itself.
		if (this != p)
			{
			numUsers = p.numUsers;
			}
		}
		
	/**
	 * Clone
	 */
	public Object clone()
		{
		// The copy shares the same numUsers object; Long is immutable.
		return new StressXYDataPoint(this);
		}
	
	/**
	 * Get the X value
	 */
	public Number getXValue()
		{
		// For stress points the x axis is the number of users, not the time.
		return getNumUsers();
		}

	/**
	 * Set the X value
	 */
	public void setXValue(Number val)
		{
		// A null val throws NullPointerException. Any fraction is dropped by longValue.
		setNumUsers(val.longValue());
		}

	/**
	 * Retrieve the category (the number of users)
	 */
	public Object getCategory()
		{
		// The user count also serves as the category key.
		return numUsers;
		}
	
	/**
	 * Set the number of users
	 */
	public void setNumUsers(long numUsers)
		{
		this.numUsers = new Long(numUsers);
		}

	/**
	 * Set the number of users
	 */
	public void setNumUsers(Number numUsers)
		{
		this.numUsers = new Long(numUsers.longValue());
		}

	/**
	 * Retrieve the number of users
	 */
	public Number getNumUsers()
		{
		return numUsers;
		}
	}
