/*
 * Turns a JFreeChart category or pie dataset, plus chart settings, into a JavaScript snippet that
 * draws a Flash chart. Each public create method calls a private script builder, which picks the
 * .swf name from the row count or the 3D flag and gets the chart XML from a data builder. The
 * builder then emits lines that assign dataStr, construct System.component.Chart, add the menu
 * parameter, set the XML and render. The IRequestCycle overloads store the script as a cycle
 * attribute, and the HttpServletResponse overloads store it in the thread-local CHART_SCRIPT_STR.
 * The script uses domID, chartWidth and chartHeight without declaring them, so the page running it
 * must define them.
 */
package com.ralsarex.webframework.util.chart;

import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.PieDataset;

public class ChartManager {
	/**
	 * The script of the HttpServletResponse overloads, kept per thread so that concurrent
	 * requests do not overwrite each other's script; Chart takes it from here. The
	 * IRequestCycle overloads store the script per cycle instead.
	 */
	public static final ThreadLocal CHART_SCRIPT_STR = new ThreadLocal() {
		// Each thread starts with an empty string, so reading before any chart was built in that
		// thread gives an empty string rather than null.
		protected Object initialValue() {
			return "";
		}
	};
	/**
	 * Prefix placed before the .swf name in the generated constructor call, giving for example
	 * component/charts/FCF_Line.swf followed by the no-data query text.
	 */
	private static String FLASH_CHARTS_PATH = "component/charts/";
	/**
	 * Twelve series colours at indexes 0 to 11, handed out in turn by getColorString; the wrap
	 * test there depends on this length.
	 */
	private static String[] FLASH_CHARTS_COLOR = {"AFD8F8", "F6BD0F", "8BBA00",
			"FF8E46", "008E8E", "D64646", "8E468E", "588526", "B3AA00",
			"008ED6", "9D080D", "A186BE"};
	/**
	 * Static and reset by each data builder; the builders are synchronized, so parallel builds
	 * do not interleave colours.
	 */
	private static int colorCursor = 0;

	/**
	 * Advances the shared cursor before reading it. After a builder resets it to 0, the first
	 * series gets index 1, the eleventh gets index 11 and the twelfth wraps to index 0, so a
	 * thirteenth series repeats the first series' colour. It has no lock of its own and relies on
	 * the calling builder holding the class lock.
	 */
	private static String getColorString() {
		colorCursor = ((colorCursor > 10) ? 0 : (++colorCursor));
		return FLASH_CHARTS_COLOR[colorCursor];
	}

	/**
	 * Builds the bar chart XML when method is "xml"; "url" returns the literal dataurl, and any
	 * other value returns the empty graph element. A null method, or a null cell value in the
	 * dataset, throws NullPointerException from equals or toString.
	 */
	private static synchronized String createBarChartData(BarChart chart,
			DefaultCategoryDataset dataset, String method) throws Exception {
		String dataStr = "<graph></graph>";
		// XML Data
		if (method.equals("xml")) {
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("graph");
			root.addAttribute("caption", chart.getTitle());
			root.addAttribute("xAxisName", chart.getHorizontalTitle());
			root.addAttribute("yAxisName", chart.getVerticalTitle());

			// These fixed attributes are repeated in the column and line builders, so a change to
			// the common look has to be made in each.
			root.addAttribute("borderColor", "FFFFFF");
			root.addAttribute("borderThickness", "0");
			root.addAttribute("bgColor", "FFFFFF");
			root.addAttribute("bgAlpha", "0");
			root.addAttribute("canvasBorderThickness", "0");
			root.addAttribute("baseFontSize", "12");
			root.addAttribute("formatNumberScale", "0");
			root.addAttribute("decimalPrecision", "2");
			root.addAttribute("showBarShadow", "1");
			root.addAttribute("showAlternateVGridColor", "1");
			root.addAttribute("showNames", "1");

			int i = 0, j = 0, k = 0;
			int count = dataset.getColumnCount();
			int rowCount = dataset.getRowCount();
			// Reset so each chart's series take colours in the same order, whatever earlier charts
			// used.
			colorCursor = 0;
			// With more than one row, row keys become the category labels and each column becomes
			// a series. For rows Q1, Q2 and columns A, B, C, this gives two category elements and
			// three dataset elements of two sets each, in row order. Otherwise each column becomes
			// a named set holding its row 0 value.
			if (rowCount > 1) {
				Element ds;
				Element cate;
				Element cates;
				Element set;
				cates = root.addElement("categories");
				for (; i < rowCount; i++) {
					cate = cates.addElement("category");
					cate.addAttribute("name", dataset.getRowKey(i).toString());
				}
				for (j = 0; j < count; j++) {
					ds = root.addElement("dataset");
					ds.addAttribute("seriesname", dataset.getColumnKey(j)
							.toString());
					ds.addAttribute("color", getColorString());
					for (k = 0; k < rowCount; k++) {
						set = ds.addElement("set");
						set.addAttribute("value", dataset.getValue(k, j)
								.toString());
					}
				}

			} else {
				Element set;
				for (; i < count; i++) {
					set = root.addElement("set");
					set.addAttribute("name", dataset.getColumnKey(i).toString());
					set.addAttribute("value", dataset.getValue(0, i).toString());
				}
			}
			// asXML puts the XML declaration on line 0 and the element on line 1. Quotes are
			// swapped so the XML fits in the double-quoted JS literal, after an apostrophe in a
			// value has become &apos; so that it cannot end its attribute. This depends on the
			// output being a single line after the declaration. Text containing '\n' or a double
			// quote changes the result.
			dataStr = doc.asXML().split("\n")[1].replaceAll("'", "&apos;").replaceAll("\"", "'");
		} else if (method.equals("url")) {
			dataStr = "dataurl";
		}
		return dataStr;
	}

	/**
	 * Produces the same XML as createBarChartData, attribute for attribute, with the same rules
	 * for method, null values and the colour cursor; the two must be changed together to stay
	 * alike.
	 */
	private static synchronized String createColumnChartData(ColumnChart chart,
			DefaultCategoryDataset dataset, String method) throws Exception {
		String dataStr = "<graph></graph>";
		// XML Data
		if (method.equals("xml")) {
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("graph");
			root.addAttribute("caption", chart.getTitle());
			root.addAttribute("xAxisName", chart.getHorizontalTitle());
			root.addAttribute("yAxisName", chart.getVerticalTitle());

			root.addAttribute("borderColor", "FFFFFF");
			root.addAttribute("borderThickness", "0");
			root.addAttribute("bgColor", "FFFFFF");
			root.addAttribute("bgAlpha", "0");
			root.addAttribute("canvasBorderThickness", "0");
			root.addAttribute("baseFontSize", "12");
			root.addAttribute("formatNumberScale", "0");
			root.addAttribute("decimalPrecision", "2");
			root.addAttribute("showBarShadow", "1");
			root.addAttribute("showAlternateVGridColor", "1");
			root.addAttribute("showNames", "1");

			int i = 0, j = 0, k = 0;
			int count = dataset.getColumnCount();
			int rowCount = dataset.getRowCount();
			colorCursor = 0;
			if (rowCount > 1) {
				Element ds;
				Element cate;
				Element cates;
				Element set;
				cates = root.addElement("categories");
				for (; i < rowCount; i++) {
					cate = cates.addElement("category");
					cate.addAttribute("name", dataset.getRowKey(i).toString());
				}
				for (j = 0; j < count; j++) {
					ds = root.addElement("dataset");
					ds.addAttribute("seriesname", dataset.getColumnKey(j)
							.toString());
					ds.addAttribute("color", getColorString());
					for (k = 0; k < rowCount; k++) {
						set = ds.addElement("set");
						set.addAttribute("value", dataset.getValue(k, j)
								.toString());
					}
				}

			} else {
				Element set;
				for (; i < count; i++) {
					set = root.addElement("set");
					set.addAttribute("name", dataset.getColumnKey(i).toString());
					set.addAttribute("value", dataset.getValue(0, i).toString());
				}
			}
			// Same one-line, quote-swapped output as the bar builder, with the same limits on
			// newlines and double quotes in the text.
			dataStr = doc.asXML().split("\n")[1].replaceAll("'", "&apos;").replaceAll("\"", "'");
		} else if (method.equals("url")) {
			dataStr = "dataurl";
		}
		return dataStr;
	}

	/**
	 * A pie takes a flat list of sets with no axis titles, named by their keys' text.
	 */
	private static String createPieChartData(PieChart chart,
			PieDataset dataset, String method) throws Exception {
		String dataStr = "<graph></graph>";
		// XML Data
		if (method.equals("xml")) {
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("graph");
			root.addAttribute("caption", chart.getTitle());

			root.addAttribute("borderColor", "FFFFFF");
			root.addAttribute("borderThickness", "0");
			root.addAttribute("bgColor", "FFFFFF");
			root.addAttribute("bgAlpha", "0");
			root.addAttribute("canvasBorderThickness", "0");
			root.addAttribute("baseFontSize", "12");
			root.addAttribute("showNames", "1");
			root.addAttribute("formatNumberScale", "0");
			root.addAttribute("decimalPrecision", "2");

			Element set;
			// Sets follow the dataset's item order and carry no colour attribute. This builder
			// neither resets nor reads the colour cursor, so it shares no state with the
			// synchronized builders.
			int count = dataset.getItemCount();
			for (int i = 0; i < count; i++) {
				set = root.addElement("set");
				set.addAttribute("name", dataset.getKey(i).toString());
				set.addAttribute("value", dataset.getValue(i).toString());
			}
			dataStr = doc.asXML().split("\n")[1].replaceAll("'", "&apos;").replaceAll("\"", "'");
		} else if (method.equals("url")) {
			dataStr = "dataurl";
		}
		return dataStr;
	}

	/**
	 * Same layout rules as the bar builder, plus anchor colours for each series and a hoverText on
	 * each single-row set.
	 */
	private static synchronized String createLineChartData(LineChart chart,
			DefaultCategoryDataset dataset, String method) throws Exception {
		String dataStr = "<graph></graph>";
		// XML Data
		if (method.equals("xml")) {
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("graph");
			root.addAttribute("caption", chart.getTitle());
			root.addAttribute("xAxisName", chart.getHorizontalTitle());
			root.addAttribute("yAxisName", chart.getVerticalTitle());

			root.addAttribute("borderColor", "FFFFFF");
			root.addAttribute("borderThickness", "0");
			root.addAttribute("bgColor", "FFFFFF");
			root.addAttribute("bgAlpha", "0");
			root.addAttribute("canvasBorderThickness", "0");
			root.addAttribute("baseFontSize", "12");
			root.addAttribute("formatNumberScale", "0");
			root.addAttribute("decimalPrecision", "2");
			root.addAttribute("showBarShadow", "1");
			root.addAttribute("showAlternateVGridColor", "1");
			root.addAttribute("showNames", "1");

			int i = 0, j = 0, k = 0;
			int count = dataset.getColumnCount();
			int rowCount = dataset.getRowCount();
			colorCursor = 0;
			if (rowCount > 1) {
				Element ds, cate, cates, set;
				String color;
				cates = root.addElement("categories");
				for (; i < rowCount; i++) {
					cate = cates.addElement("category");
					cate.addAttribute("name", dataset.getRowKey(i).toString());
				}
				for (j = 0; j < count; j++) {
					// The colour is drawn once per series and reused for the line and both anchor
					// attributes. Three getColorString calls would advance the cursor three times
					// and give the three attributes different colours.
					color = getColorString();
					ds = root.addElement("dataset");
					ds.addAttribute("seriesname", dataset.getColumnKey(j)
							.toString());
					ds.addAttribute("color", color);
					ds.addAttribute("anchorBorderColor", color);
					ds.addAttribute("anchorBgColor", color);
					for (k = 0; k < rowCount; k++) {
						set = ds.addElement("set");
						set.addAttribute("value", dataset.getValue(k, j)
								.toString());
					}
				}

			} else {
				String key;
				Element set;
				for (; i < count; i++) {
					key = dataset.getColumnKey(i).toString();
					set = root.addElement("set");
					set.addAttribute("name", key);
					set.addAttribute("value", dataset.getValue(0, i).toString());
					// hoverText repeats the column key, the same text as name.
					set.addAttribute("hoverText", key);
				}
			}
			dataStr = doc.asXML().split("\n")[1].replaceAll("'", "&apos;").replaceAll("\"", "'");
		} else if (method.equals("url")) {
			dataStr = "dataurl";
		}
		return dataStr;
	}

	/**
	 * Picks FCF_Bar2D for one row and FCF_MSBar2D for more. This matches the rowCount > 1 test
	 * that createBarChartData uses to choose single- or multi-series XML, so the two tests must
	 * agree.
	 */
	private static String createBarChartDataScriptString(BarChart chart,
			DefaultCategoryDataset dataset) throws Exception {
		int rowCount = dataset.getRowCount();
		String chartType = new StringBuffer().append(
				(rowCount > 1) ? "FCF_MSBar2D" : "FCF_Bar2D").append(
				".swf?ChartNoDataText=NO DATA.........").toString();
		String dataStr = createBarChartData(chart, dataset, "xml");
		// The XML goes between double quotes without escaping, which is why the data builders turn
		// attribute quotes into apostrophes; a double quote left in it would end the JavaScript
		// string.
		String scriptStr = new StringBuffer().append("var dataStr=\"").append(
				dataStr).append("\";\r\n").toString();
		// Produces a line such as var chart=new
		// System.component.Chart("component/charts/FCF_Bar2D.swf?ChartNoDataText=NO
		// DATA.........",domID, chartWidth, chartHeight);
		scriptStr = new StringBuffer().append(scriptStr).append(
				"var chart=new System.component.Chart(\"").append(
				FLASH_CHARTS_PATH).append(chartType).append("\",domID").append(
				", chartWidth, chartHeight);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.addParam(\"menu\", \"false\");\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.setDataXML(dataStr);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.render(domID);").toString();
		return scriptStr;
	}

	/**
	 * Picks one of four swf names from the 3D flag and the row count. With the default 3D flag and
	 * three rows it is FCF_MSColumn3D; with the flag off and one row it is FCF_Column2D. The rest
	 * of the script matches the bar version.
	 */
	private static String createColumnChartDataScriptString(ColumnChart chart,
			DefaultCategoryDataset dataset) throws Exception {
		String swfName = "";
		int rowCount = dataset.getRowCount();
		if (chart.isChart3D()) {
			swfName = (rowCount > 1) ? "FCF_MSColumn3D" : "FCF_Column3D";
		} else {
			swfName = (rowCount > 1) ? "FCF_MSColumn2D" : "FCF_Column2D";
		}
		String chartType = new StringBuffer().append(swfName).append(
				".swf?ChartNoDataText=NO DATA.........").toString();
		String dataStr = createColumnChartData(chart, dataset, "xml");
		String scriptStr = new StringBuffer().append("var dataStr=\"").append(
				dataStr).append("\";\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"var chart=new System.component.Chart(\"").append(
				FLASH_CHARTS_PATH).append(chartType).append("\",domID").append(
				", chartWidth, chartHeight);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.addParam(\"menu\", \"false\");\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.setDataXML(dataStr);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.render(domID);").toString();
		return scriptStr;
	}

	/**
	 * Only the 3D flag picks the swf, FCF_Pie3D by default or FCF_Pie2D; there is no multi-series
	 * variant, so the item count plays no part.
	 */
	private static String createPieChartDataScriptString(PieChart chart,
			PieDataset dataset) throws Exception {
		String chartType = new StringBuffer().append(
				(chart.isChart3D()) ? "FCF_Pie3D" : "FCF_Pie2D").append(
				".swf?ChartNoDataText=NO DATA.........").toString();
		String dataStr = createPieChartData(chart, dataset, "xml");
		String scriptStr = new StringBuffer().append("var dataStr=\"").append(
				dataStr).append("\";\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"var chart=new System.component.Chart(\"").append(
				FLASH_CHARTS_PATH).append(chartType).append("\",domID").append(
				", chartWidth, chartHeight);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.addParam(\"menu\", \"false\");\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.setDataXML(dataStr);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.render(domID);").toString();
		return scriptStr;
	}

	/**
	 * FCF_MSLine for more than one row and FCF_Line otherwise, matching the layout
	 * createLineChartData chooses with the same test.
	 */
	private static String createLineChartDataScriptString(LineChart chart,
			DefaultCategoryDataset dataset) throws Exception {
		int rowCount = dataset.getRowCount();
		String chartType = new StringBuffer().append(
				(rowCount > 1) ? "FCF_MSLine" : "FCF_Line").append(
				".swf?ChartNoDataText=NO DATA.........").toString();
		String dataStr = createLineChartData(chart, dataset, "xml");
		String scriptStr = new StringBuffer().append("var dataStr=\"").append(
				dataStr).append("\";\r\n").toString();
		scriptStr = new StringBuffer()
				.append(scriptStr)
				.append("var chart=new System.component.Chart(\"").append(
						FLASH_CHARTS_PATH).append(chartType).append("\",domID")
				.append(",chartWidth, chartHeight);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.addParam(\"menu\", \"false\");\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.setDataXML(dataStr);\r\n").toString();
		scriptStr = new StringBuffer().append(scriptStr).append(
				"chart.render(domID);").toString();
		return scriptStr;
	}

	/**
	 * Stores the script under the cycle attribute named CHART_SCRIPT_STR. All four chart types use
	 * this one name, so a second chart built in the same cycle replaces the first.
	 */
	public static void createBarChart(IRequestCycle cycle, BarChart chart,
			DefaultCategoryDataset dataset) throws Exception {
		cycle.setAttribute("CHART_SCRIPT_STR", createBarChartDataScriptString(
				chart, dataset));
	}

	/**
	 * The response argument is unused, and the result goes to this thread's CHART_SCRIPT_STR.
	 */
	public static void createBarChart(HttpServletResponse response,
			BarChart chart, DefaultCategoryDataset dataset) throws Exception {
		CHART_SCRIPT_STR.set(createBarChartDataScriptString(chart, dataset));
	}

	public static void createColumnChart(IRequestCycle cycle,
			ColumnChart chart, DefaultCategoryDataset dataset) throws Exception {
		cycle.setAttribute("CHART_SCRIPT_STR",
				createColumnChartDataScriptString(chart, dataset));
	}

	public static void createColumnChart(HttpServletResponse response,
			ColumnChart chart, DefaultCategoryDataset dataset) throws Exception {
		// Like the other response overloads, this replaces whatever script this thread held,
		// whichever chart type produced it.
		CHART_SCRIPT_STR.set(createColumnChartDataScriptString(chart, dataset));
	}

	public static void createPieChart(IRequestCycle cycle, PieChart chart,
			PieDataset dataset) throws Exception {
		cycle.setAttribute("CHART_SCRIPT_STR", createPieChartDataScriptString(
				chart, dataset));
	}

	public static void createPieChart(HttpServletResponse response,
			PieChart chart, PieDataset dataset) throws Exception {
		CHART_SCRIPT_STR.set(createPieChartDataScriptString(chart, dataset));
	}

	public static void createLineChart(IRequestCycle cycle, LineChart chart,
			DefaultCategoryDataset dataset) throws Exception {
		cycle.setAttribute("CHART_SCRIPT_STR", createLineChartDataScriptString(
				chart, dataset));
	}

	public static void createLineChart(HttpServletResponse response,
			LineChart chart, DefaultCategoryDataset dataset) throws Exception {
		CHART_SCRIPT_STR.set(createLineChartDataScriptString(chart, dataset));
	}
}
