/*
 * Helpers that prepare AChartEngine objects for a chart plotted against dates. buildRenderer makes
 * one series renderer per color, setChartSettings applies titles, axis ranges and colors to that
 * renderer, and buildDateDataset makes one time series per title. Renderers and series pair up by
 * index, so the i-th color and point style draw the i-th title's series.
 */
package com.calvanix.koala.computer.util;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Builds the renderer and dataset of the answer-history chart.
 */
public class ChartUtil {

	/**
	 * styles must have at least colors.length entries, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, Context context) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	public static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
			String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	/**
	 * xValues and yValues need an entry for each title, and each y array must be at least as long
	 * as its date array. For example, dates [d1, d2] with values [3, 5, 7] add the points (d1, 3)
	 * and (d2, 5); the 7 is never read.
	 */
	public static XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		for (int i = 0; i < titles.length; i++) {
			TimeSeries series = new TimeSeries(titles[i]);
			Date[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			for (int k = 0; k < xV.length; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}
}
