package com.ralsarex.webframework.util.chart;

/**
 * Common superclass of the chart settings beans (BarChart, ColumnChart, LineChart, PieChart).
 * Each chart keeps its own settings; ChartManager reads them from the concrete class.
 */
public abstract class ChartInfo {
}
