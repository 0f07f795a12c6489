/*
 * Draws each XY item as a shape and, optionally, a line back to the previous item, skipping any
 * item whose Y value is an error. Colour, stroke and shape come from the plot, so with a WPXYPlot
 * the error series gets its own colour and triangles. The error series of a ViewXYDataset is drawn
 * as shapes only, never joined by lines.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.chart.CrosshairInfo;
import com.jrefinery.chart.DrawInfo;
import com.jrefinery.chart.StandardXYItemRenderer;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.XYPlot;
import com.jrefinery.data.XYDataset;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public class WPXYItemRenderer extends StandardXYItemRenderer
{
  public WPXYItemRenderer()
  {
    super();
    // Shape size in pixels; WPXYPlot uses it as the circle diameter and the triangle's side.
    shapeScale = 4.0;
  }
  public WPXYItemRenderer( int type )
  {
    super(type);
    shapeScale = 4.0;
  }
    
  public Shape drawItem(Graphics2D g2,
                          Rectangle2D plotArea,
						  DrawInfo info,
						  XYPlot plot,
						  ValueAxis horizontalAxis,
						  ValueAxis verticalAxis,
						  XYDataset data,
						  int series,
						  int item,
						  double translatedRangeZero,
                    CrosshairInfo crosshairInfo)
  {
    Paint seriesPaint = plot.getSeriesPaint(series);
	  Stroke seriesStroke = plot.getSeriesStroke(series);
	  g2.setPaint(seriesPaint);
	  g2.setStroke(seriesStroke);
    
	  Number x1 = data.getXValue(series, item);
	  Number y1 = data.getYValue(series, item);
	
    // error values (NaN, infinite or negative) are not drawn
    if( !ViewXYDataPoint.isError( y1 ) )
	  {
	    double transX1 = horizontalAxis.translateValueToJava2D(x1.doubleValue(),
                                                                  plotArea);
	    double transY1 = verticalAxis.translateValueToJava2D(y1.doubleValue(), 
                                                                    plotArea);
	    
	    Shape shape = plot.getShape(series, item, transX1, transY1, shapeScale);
	
	    if (plotShapes)
	    {
	      g2.fill(shape);
		}
	
	    // the error series is drawn without connecting lines
	    if (plotLines && 
          (	!(data instanceof ViewXYDataset) ||
		       ((ViewXYDataset)data).getErrorIndex() != series ))
	    {				
		    // A segment needs both ends valid, so for items valid, error, valid no segment touches
		    // the middle item and the line shows a gap.
		    if (item > 0)
		    {
		      Number x0 = data.getXValue(series, item - 1);
            Number y0 = data.getYValue(series, item - 1);
             if( !ViewXYDataPoint.isError( y0 ) )
		      {
		        double transX0 = horizontalAxis.translateValueToJava2D(
                                    x0.doubleValue(), plotArea);
		        double transY0 = verticalAxis.translateValueToJava2D(
                                         y0.doubleValue(), plotArea);
		        Line2D line = new Line2D.Double(transX0, transY0, 
                                               transX1, transY1);
		        g2.draw(line);
			     } 
		    } 
	    }
	    
	    return shape;
	  }// end if is valid
	  
	  return null;
  }
}
