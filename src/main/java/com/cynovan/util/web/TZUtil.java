/*
 * Builds, once at class load, a table of every time zone whose ID contains a slash. Each entry
 * gets a GMT label, and the table is sorted by offset for display in a picker. getIndex finds an
 * entry by ID, and defaultIndex is the position of America/Los_Angeles, or -1 if that ID is
 * absent.
 */
package com.cynovan.util.web;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class TZUtil {
	// ------------------------------------------------------
	// Members
	// ------------------------------------------------------
	public static TZEntry[] entries;
	public static int defaultIndex = -1;
	private static int count = 0;
	// ------------------------------------------------------
	// Static initialization
	// ------------------------------------------------------
	static {
		String[] zones = TimeZone.getAvailableIDs();
		// Offsets are taken at this single instant, so they include any daylight saving in effect
		// when the class loads.
		long now = new Date().getTime();
		count = 0;
		// Two passes are made: the first sizes the array, the second fills it. count is reset
		// between them and ends equal to entries.length.
		for (int i = 0;i < zones.length;i++) {
			if (zones[i].indexOf('/') >= 0) {
				++ count;
			}
		}
		entries = new TZEntry[count];
		count = 0;
		for (int i = 0;i < zones.length;i++) {
			String zs = zones[i];
			if (zs.indexOf('/') >= 0) {
				TimeZone zone = TimeZone.getTimeZone(zs);
				// Milliseconds become hours. For example, -3.5 hours gives frac 0.5, ifrac 30 and
				// the label (GMT -3:30). A zero offset gives (GMT).
				double offset = zone.getOffset(now) / (60.0 * 60.0 * 1000.0);
				String gmt = "(GMT";
				if (offset != 0) {
					gmt += " ";
					double frac = offset;
					if (offset > 0) {
						gmt += "+";
					}
					frac -= (int)offset;
					if (frac < 0) {
						frac = -frac;
					}
					int ifrac = (int)(60.0 * frac);
					gmt += (int)offset + ":";
					if (ifrac < 10) {
						gmt += "0";
					}
					gmt += ifrac;
				}
				gmt += ")";
				entries[count ++] = new TZEntry(zs, offset, gmt);
			}
		}

		class TZOffsetComparator implements Comparator {
			// ------------------------------------------------------
			// Implementation of Comparator interface
			// ------------------------------------------------------
			public int compare(Object o1, Object o2) {
				TZEntry t1 = (TZEntry)o1;
				TZEntry t2 = (TZEntry)o2;
				if (t1.offset < t2.offset) {
					return -1;
				}
				else if (t1.offset > t2.offset) {
					return 1;
				}
				else {
					return 0;
				}
			}
		}
		// The sort for object arrays is stable, so zones with equal offsets keep their
		// getAvailableIDs order.
		Arrays.sort(entries, new TZOffsetComparator());
		defaultIndex = getIndex("America/Los_Angeles");
	}

	// ------------------------------------------------------
	// Public Access
	// ------------------------------------------------------
	public static int getIndex(String id) {
		// The first character is compared before the full equals as a quick filter. An empty id
		// throws on charAt.
		char first = id.charAt(0);
		for (int i = 0;i < count;i++) {
			String s = entries[i].name;
			if (s.charAt(0) == first) {
				if (s.equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}
}
