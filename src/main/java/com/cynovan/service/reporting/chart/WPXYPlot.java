/*
 * Plot that marks the error series of a ViewXYDataset apart from other series. For that series it
 * returns a fixed dark red paint and triangle shapes; every other series, and any other dataset
 * type, gets the inherited paint and a circle.
 */
package com.cynovan.service.reporting.chart;

import com.jrefinery.chart.AxisNotCompatibleException;
import com.jrefinery.chart.PlotNotCompatibleException;
import com.jrefinery.chart.ValueAxis;
import com.jrefinery.chart.XYPlot;
import com.jrefinery.data.Dataset;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

public class WPXYPlot extends XYPlot 
{
  public Color errorColor = new Color( 198, 0, 0 );
  
  public WPXYPlot(ValueAxis horizontalAxis, ValueAxis verticalAxis) throws AxisNotCompatibleException, PlotNotCompatibleException 
  {
  	super(horizontalAxis, verticalAxis);
  }
  
  public Paint getSeriesPaint(int series)
  {
	Dataset ds = getDataset();
	if( ds instanceof ViewXYDataset)
	{
	  // The error series index comes from ViewXYDataList.
	  if( ((ViewXYDataset)ds).getErrorIndex() == series )
	  {
	    return errorColor;
	  }
	}
	  
    return super.getSeriesPaint(series);
  }
  
  public Shape getShape(int series,
						int item,
						double x,
						double y,
						double scale)
  {
	  Dataset ds = getDataset();
	  if( ds instanceof ViewXYDataset)
	  {
	  	if( ((ViewXYDataset)ds).getErrorIndex() == series )
	  	{
		    // error points are drawn as triangles
		    GeneralPath triangle = new 
                               GeneralPath (	GeneralPath.WIND_NON_ZERO, 4 );
        // The triangle is equilateral with side scale, so the height is scale times the square
        // root of 3 over 2, about 3.46 for a scale of 4.
        double height = Math.sqrt( Math.pow(scale,2) - Math.pow(scale*.5,2) );
        // The base sits on y and the apex is height above it, since Java2D y grows downward.
        triangle.moveTo( (float)x, (float)(y - height) );
        triangle.lineTo( (float)(x + scale*.5), (float)y );
        triangle.lineTo( (float)(x - scale*.5), (float)y );
        triangle.lineTo( (float)x, (float)(y - height) );
        
        return triangle;
	  	}
	  }
  	
	  // Circle of diameter scale centred on the point.
	  return new Ellipse2D.Double( x - (0.5 * scale), y - (0.5 * scale), scale, scale );
  }
}
