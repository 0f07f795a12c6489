/*
 * Stand-in for com.jrefinery.chart.DrawInfo of JFreeChart 0.7, a type passed to XY item renderers.
 * The callers pass null, so it holds nothing.
 */
package com.jrefinery.chart;

public class DrawInfo
{
}
