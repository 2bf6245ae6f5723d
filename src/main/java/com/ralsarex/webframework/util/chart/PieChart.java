package com.ralsarex.webframework.util.chart;

/**
 * Settings bean for a pie chart. ChartManager reads the title for the caption and the 3D flag to
 * pick the 3D or 2D pie movie.
 */
public class PieChart extends ChartInfo {
	/**
	 * Null until set; ChartManager uses it as the caption.
	 */
	private String title;
	/**
	 * Defaults to true, so the 3D pie is chosen unless this is set to false.
	 */
	private boolean chart3D = true;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isChart3D() {
		return chart3D;
	}

	public void setChart3D(boolean chart3D) {
		this.chart3D = chart3D;
	}
}
