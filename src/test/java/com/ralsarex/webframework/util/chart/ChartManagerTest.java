/*
 * Checks the JavaScript ChartManager builds for bar, column, line and pie charts: the XML data
 * string, the .swf movie chosen by dataset shape and the 3D flag, series colours and attribute
 * escaping. The script helper calls each create method by reflection in its IRequestCycle form and
 * reads the result from the cycle's CHART_SCRIPT_STR attribute. It then clears the static
 * CHART_SCRIPT_STR holder, calls the HttpServletResponse form and requires the two scripts to
 * match. The last test shows that this holder keeps a separate value for each thread.
 */
package com.ralsarex.webframework.util.chart;

import static org.junit.Assert.*;

import com.ralsarex.webframework.util.WebDoubles;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.junit.Test;

/**
 * ChartManager's bar, column, line and pie scripts through both the IRequestCycle form (the
 * cycle's CHART_SCRIPT_STR attribute) and the HttpServletResponse form (the thread's CHART_SCRIPT_STR).
 */
public class ChartManagerTest {

	/** Runs create<kind>Chart in both forms, checks they agree and returns the script. */
	private String script(String kind, ChartInfo chart, Object dataset) throws Exception {
		// getMethod matches declared parameter types exactly, not subtypes, so a DefaultPieDataset
		// must be looked up under PieDataset.
		Class dataType = dataset instanceof PieDataset ? PieDataset.class : DefaultCategoryDataset.class;
		WebDoubles web = new WebDoubles(null);
		// Uses the chart's runtime class, so a create method must be declared for that concrete
		// chart type. invoke(null, ...) only works because the method is static.
		ChartManager.class.getMethod("create" + kind + "Chart",
				new Class[] { IRequestCycle.class, chart.getClass(), dataType })
				.invoke(null, new Object[] { web.cycle(), chart, dataset });
		String byCycle = (String) web.attributes.get("CHART_SCRIPT_STR");
		// Cleared so the value compared below comes only from the response-form call, not from an
		// earlier call on this thread.
		ChartManager.CHART_SCRIPT_STR.set("");
		ChartManager.class.getMethod("create" + kind + "Chart",
				new Class[] { HttpServletResponse.class, chart.getClass(), dataType })
				.invoke(null, new Object[] { web.response(), chart, dataset });
		assertEquals(byCycle, ChartManager.CHART_SCRIPT_STR.get());
		// Every script ends by loading the data string and rendering it into domID.
		assertTrue(byCycle, byCycle.endsWith("chart.setDataXML(dataStr);\r\nchart.render(domID);"));
		return byCycle;
	}

	private DefaultCategoryDataset single() {
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		// addValue takes (value, row, column). This dataset has one row, "2008", and columns Jan
		// and Feb, so it is a single series with two named sets.
		ds.addValue(10, "2008", "Jan");
		ds.addValue(12.5, "2008", "Feb");
		return ds;
	}

	/** Rows are categories, columns series. */
	private DefaultCategoryDataset multi(int series) {
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		for (int i = 0; i < series; i++) {
			// Row keys Q1 and Q2 become categories, and each column S0, S1... becomes one series
			// with values i+1 and i+0.5. For S1 that gives 2.0 and 1.5.
			ds.addValue(i + 1, "Q1", "S" + i);
			ds.addValue(i + 0.5, "Q2", "S" + i);
		}
		return ds;
	}

	/**
	 * Expected tail for multi(2): categories first, then one dataset per series using the first
	 * two palette colours, then the close of the graph and of the JS string.
	 */
	private static final String MULTI_XML = "<categories><category name='Q1'/><category name='Q2'/></categories>"
			+ "<dataset seriesname='S0' color='F6BD0F'><set value='1.0'/><set value='0.5'/></dataset>"
			+ "<dataset seriesname='S1' color='8BBA00'><set value='2.0'/><set value='1.5'/></dataset></graph>\";";

	@Test
	public void barChart() throws Exception {
		BarChart chart = new BarChart();
		chart.setTitle("Sales");
		chart.setHorizontalTitle("Month");
		chart.setVerticalTitle("Amount");
		String s = script("Bar", chart, single());
		// Title, horizontal and vertical titles map to caption, xAxisName and yAxisName. Values
		// print as doubles, so 10 becomes 10.0.
		assertTrue(s, s.startsWith("var dataStr=\"<graph caption='Sales' xAxisName='Month' yAxisName='Amount' "));
		assertTrue(s, s.contains("<set name='Jan' value='10.0'/><set name='Feb' value='12.5'/></graph>\";"));
		assertTrue(s, s.contains("\"component/charts/FCF_Bar2D.swf?"));
		// With two series the single-series Bar2D movie is replaced by the multi-series MSBar2D.
		s = script("Bar", chart, multi(2));
		assertTrue(s, s.contains(MULTI_XML));
		assertTrue(s, s.contains("\"component/charts/FCF_MSBar2D.swf?"));
	}

	@Test
	public void columnChart() throws Exception {
		ColumnChart chart = new ColumnChart();
		chart.setTitle("Sales");
		String s = script("Column", chart, single());
		assertTrue(s, s.contains("<set name='Jan' value='10.0'/><set name='Feb' value='12.5'/></graph>\";"));
		assertTrue(s, s.contains("FCF_Column3D.swf?"));
		s = script("Column", chart, multi(2));
		assertTrue(s, s.contains(MULTI_XML));
		assertTrue(s, s.contains("FCF_MSColumn3D.swf?"));
	}

	@Test
	public void lineChart() throws Exception {
		LineChart chart = new LineChart();
		chart.setTitle("Sales");
		String s = script("Line", chart, single());
		// Line sets also carry a hoverText equal to their category name.
		assertTrue(s, s.contains("<set name='Jan' value='10.0' hoverText='Jan'/><set name='Feb' value='12.5' hoverText='Feb'/>"));
		assertTrue(s, s.contains("FCF_Line.swf?"));
		s = script("Line", chart, multi(2));
		// Each line dataset repeats its series colour as the anchor border and anchor background
		// colours.
		assertTrue(s, s.contains("<categories><category name='Q1'/><category name='Q2'/></categories>"
				+ "<dataset seriesname='S0' color='F6BD0F' anchorBorderColor='F6BD0F' anchorBgColor='F6BD0F'>"
				+ "<set value='1.0'/><set value='0.5'/></dataset>"));
		assertTrue(s, s.contains("<dataset seriesname='S1' color='8BBA00' anchorBorderColor='8BBA00' anchorBgColor='8BBA00'>"));
		assertTrue(s, s.contains("FCF_MSLine.swf?"));
	}

	@Test
	public void pieChart() throws Exception {
		PieChart chart = new PieChart();
		chart.setTitle("Share");
		DefaultPieDataset ds = new DefaultPieDataset();
		// Pie keys become set names in insertion order, with values printed as doubles.
		ds.setValue("North", 30);
		ds.setValue("South", 70.5);
		String s = script("Pie", chart, ds);
		assertTrue(s, s.startsWith("var dataStr=\"<graph caption='Share' "));
		assertTrue(s, s.contains("<set name='North' value='30.0'/><set name='South' value='70.5'/></graph>\";"));
		assertTrue(s, s.contains("FCF_Pie3D.swf?"));
	}

	/** The 3D flag picks the column and pie movies; series colours restart per chart and wrap after twelve. */
	@Test
	public void movieAndColourRules() throws Exception {
		ColumnChart column = new ColumnChart();
		// New ColumnChart and PieChart objects default to 3D, as the earlier tests show. Turning
		// the flag off swaps in the 2D movies.
		column.setChart3D(false);
		assertTrue(script("Column", column, single()).contains("FCF_Column2D.swf?"));
		assertTrue(script("Column", column, multi(2)).contains("FCF_MSColumn2D.swf?"));
		PieChart pie = new PieChart();
		pie.setChart3D(false);
		// An empty pie dataset still yields a complete script ending in render.
		assertTrue(script("Pie", pie, new DefaultPieDataset()).contains("FCF_Pie2D.swf?"));

		// Thirteen series go past the twelve-colour palette, so S12 gets S0's colour again. A
		// fresh chart starts from the first colour.
		String s = script("Bar", new BarChart(), multi(13));
		assertTrue(s, s.contains("<dataset seriesname='S0' color='F6BD0F'>"));
		assertTrue(s, s.contains("<dataset seriesname='S10' color='A186BE'>"));
		assertTrue(s, s.contains("<dataset seriesname='S11' color='AFD8F8'>"));
		assertTrue(s, s.contains("<dataset seriesname='S12' color='F6BD0F'>"));
		// A chart with no title writes no caption attribute at all.
		assertFalse(s, s.contains("caption"));
	}

	/** Names are written as given: an apostrophe stays inside its attribute, and keys need not be Strings. */
	@Test
	public void namesAsGiven() throws Exception {
		BarChart chart = new BarChart();
		chart.setTitle("Bob's sales");
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		ds.addValue(10, "sales", Integer.valueOf(2008));
		String s = script("Bar", chart, ds);
		// The apostrophe is written as &apos;, so the single-quoted caption attribute is not cut
		// short.
		assertTrue(s, s.startsWith("var dataStr=\"<graph caption='Bob&apos;s sales' "));
		// The Integer column key 2008 is written as its string form.
		assertTrue(s, s.contains("<set name='2008' value='10.0'/></graph>\";"));
		DefaultPieDataset pie = new DefaultPieDataset();
		pie.setValue(Integer.valueOf(7), 3);
		s = script("Pie", new PieChart(), pie);
		assertTrue(s, s.contains("<set name='7' value='3.0'/></graph>\";"));
	}

	/** The response form keeps each thread's (request's) script: another thread's chart does not replace it. */
	@Test
	public void responseFormKeepsEachRequestsScript() throws Exception {
		BarChart mine = new BarChart();
		mine.setTitle("Mine");
		// This form accepts a null response; the script goes into the current thread's
		// CHART_SCRIPT_STR.
		ChartManager.createBarChart((HttpServletResponse) null, mine, single());
		Thread other = new Thread() {
			public void run() {
				try {
					BarChart theirs = new BarChart();
					theirs.setTitle("Theirs");
					ChartManager.createBarChart((HttpServletResponse) null, theirs, single());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		other.start();
		// join makes sure the other thread has stored its script before this thread reads its own
		// value.
		other.join();
		String s = (String) ChartManager.CHART_SCRIPT_STR.get();
		assertTrue(s, s.startsWith("var dataStr=\"<graph caption='Mine' "));
	}
}
