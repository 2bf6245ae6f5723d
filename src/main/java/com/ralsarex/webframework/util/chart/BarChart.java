/*
 * Holds a bar chart's settings for ChartManager. ChartManager writes the title and the two axis
 * titles into the chart XML as caption, xAxisName and yAxisName. Orientation starts as vertical
 * and the 3D flag as true.
 */
package com.ralsarex.webframework.util.chart;

import org.jfree.chart.plot.PlotOrientation;

public class BarChart extends ChartInfo {
	private String title;
	private String horizontalTitle;
	private String verticalTitle;
	private PlotOrientation orientation = PlotOrientation.VERTICAL;
	private boolean chart3D = true;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHorizontalTitle() {
		return horizontalTitle;
	}

	public void setHorizontalTitle(String horizontalTitle) {
		this.horizontalTitle = horizontalTitle;
	}

	public String getVerticalTitle() {
		return verticalTitle;
	}

	public void setVerticalTitle(String verticalTitle) {
		this.verticalTitle = verticalTitle;
	}

	public PlotOrientation getOrientation() {
		return orientation;
	}

	public void setOrientation(PlotOrientation orientation) {
		this.orientation = orientation;
	}

	public boolean isChart3D() {
		return chart3D;
	}

	public void setChart3D(boolean chart3D) {
		this.chart3D = chart3D;
	}

}
