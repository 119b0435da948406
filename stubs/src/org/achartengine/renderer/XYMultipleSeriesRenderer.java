/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves. The chart's axes,
 * labels, colours and tap settings, with one XYSeriesRenderer per series. The stand-in chart does
 * not pan or zoom, so the pan and zoom limits and the zoom buttons are only kept.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the chart settings that GraphicalView reads. In the library the zoom-button flag and the
 * pan and zoom limits drive zoom controls and bound panning and zooming; here they are only
 * stored, have no getters and are never read.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	private double xMin, xMax = 1, yMin, yMax = 1;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int gridColor = Color.DKGRAY;
	private int marginsColor = Color.WHITE;
	private int backgroundColor = Color.WHITE;
	private boolean applyBackgroundColor = false;
	private int xLabels = 5, yLabels = 5;
	private boolean showGridX = false, showGridY = false, showLegend = true;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;
	private boolean zoomButtonsVisible = false;
	private double[] panLimits, zoomLimits;
	private boolean clickEnabled = false;
	private int selectableBuffer = 15;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String xTitle) {
		this.xTitle = xTitle;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getXLabels() {
		return xLabels;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public boolean isShowGridX() {
		return showGridX;
	}

	public void setShowGridX(boolean show) {
		showGridX = show;
	}

	public boolean isShowGridY() {
		return showGridY;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public Paint.Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public void setXLabelsAlign(Paint.Align align) {
		xLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setZoomButtonsVisible(boolean visible) {
		zoomButtonsVisible = visible;
	}

	public void setPanLimits(double[] limits) {
		panLimits = limits;
	}

	public void setZoomLimits(double[] limits) {
		zoomLimits = limits;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}
}
