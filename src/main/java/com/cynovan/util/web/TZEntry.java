/*
 * Holds one time zone: its ID, its UTC offset in hours as a fractional double (for example 5.5),
 * and the label built by TZUtil, such as (GMT +5:30).
 */
package com.cynovan.util.web;

public class TZEntry {
	// ------------------------------------------------------
	// Members
	// ------------------------------------------------------
	public String name, gmtName;
	public double offset;
	// ------------------------------------------------------
	// Ctor
	// ------------------------------------------------------
	public TZEntry(String name, double offset, String gmtName) {
		this.name = name;
		this.offset = offset;
		this.gmtName = gmtName;
	}
}
