/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves. How one series is
 * drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * Holds one series' colour, marker and fill for GraphicalView's drawing.
 */
public class XYSeriesRenderer {
	private int color = Color.BLUE;
	private PointStyle pointStyle = PointStyle.CIRCLE;
	private boolean fillPoints = false;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}
}
