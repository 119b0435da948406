/*
 * Stand-in for AChartEngine (org.achartengine), which no registry here serves: a small replacement
 * written for this app's answer-history chart. Point marker shapes.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, TRIANGLE
}
