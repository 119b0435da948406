/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: makes the chart view.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/**
	 * A line chart whose x values are dates; x labels use the SimpleDateFormat pattern given.
	 */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, dataset, renderer, format);
	}
}
