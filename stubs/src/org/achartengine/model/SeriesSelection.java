/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves. The point picked by
 * a tap.
 */
package org.achartengine.model;

public class SeriesSelection {
	private final double xValue;

	public SeriesSelection(double xValue) {
		this.xValue = xValue;
	}

	public double getXValue() {
		return xValue;
	}
}
