/*
 * Stand-in for com.jrefinery.data.CategoryDataset of JCommon 0.6 / JFreeChart 0.7: one value per
 * series and category.
 */
package com.jrefinery.data;

import java.util.List;

public interface CategoryDataset extends SeriesDataset
{
	public int getCategoryCount();

	public List getCategories();

	public Number getValue(int series, Object category);
}
