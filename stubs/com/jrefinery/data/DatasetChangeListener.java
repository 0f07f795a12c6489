/*
 * Stand-in for com.jrefinery.data.DatasetChangeListener of JCommon 0.6 / JFreeChart 0.7. The
 * callers only register and remove listeners, so it carries no method.
 */
package com.jrefinery.data;

public interface DatasetChangeListener
{
}
