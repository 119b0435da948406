/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves. The point picked by
 * a tap.
 */
package org.achartengine.model;

public class SeriesSelection {
	private final int seriesIndex;
	private final int pointIndex;
	private final double xValue;

	public SeriesSelection(int seriesIndex, int pointIndex, double xValue) {
		this.seriesIndex = seriesIndex;
		this.pointIndex = pointIndex;
		this.xValue = xValue;
	}

	public double getXValue() {
		return xValue;
	}
}
