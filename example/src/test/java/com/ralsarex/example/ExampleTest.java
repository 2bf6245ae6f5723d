/*
 * End-to-end tests of the example pages through ExampleServer: each test fetches or posts to a
 * page and checks fragments of the returned markup, and some also call tree and page builder code
 * directly. Form posts first fetch the page to copy its hidden service and Form0 values. The
 * database test needs a MariaDB server on the local host and removes its rows afterwards.
 */
package com.ralsarex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.TreeItem;
import com.ralsarex.webframework.pagebuilder.BuilderFactory;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeFactory;
import com.ralsarex.webframework.tapestry.components.tree.TreeNodeParam;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Scanner;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The example application in Jetty on 127.0.0.1, one request per job of the Tapestry layer.
 */
public class ExampleTest {

	private static void contains(String html, String text) {
		// The failure message holds the whole page, so a missing fragment can be located in
		// context.
		assertTrue("missing " + text + " in\n" + html, html.indexOf(text) != -1);
	}

	@Test
	public void formComponentsRenderTheirData() throws Exception {
		// Requesting /app with no page name renders Home, as the pagecontext meta tag shows.
		String html = ExampleServer.get("/app");
		contains(html, "<meta id=\"pagecontext\" pagename=\"Home\"");
		contains(html, "<span class=\"message\">Fill in the form</span>");
		contains(html, "<input type=\"text\" name=\"masked_PHONE\" id=\"masked_PHONE\"");
		contains(html, "id=\"BIRTHDAY\" name=\"BIRTHDAY\" format=\"yyyy-MM-dd\" datatype=\"date\" ctrlName=\"WRAP_CAL_BIRTHDAY\" value=\"2020-01-31\"");
		contains(html, "<option value=\"2020\" selected=\"selected\">2020</option>");
		contains(html, "name=\"MONTH\"><option value=\"12\">12</option></select>");
		contains(html, "name=\"PRICE\" format=\"0.00\" scale=\"100\" value=\"12.50\"");
		contains(html, "value=\"Banana\"");
		contains(html, "[\"3\",\"Cherry\"]");
		contains(html, "parameters=\"&TEXT=Apple&VALUE=1\"");
		contains(html, "<li val=\"2\">Banana</li>");
		contains(html, "<select multiple=\"multiple\" name=\"COLORS\"><option value=\"0\">red</option>");
		contains(html, "Hello <b>viewer</b>");
		contains(html, "<ol><li>1</li><li>2</li></ol>");
		contains(html, "?service=page/Widgets");
		contains(html, "src=\"/app?service=asset&amp;sp=S%2Fcomponent%2Fcalendar.js");
		contains(html, "<link href=\"styles/blue/home.css\"/>");
	}

	@Test
	public void postedValuesReachTheListenerThroughBaseData() throws Exception {
		String form = ExampleServer.get("/app");
		// Copying service and Form0 from the page just fetched, with the session cookie
		// ExampleServer keeps, makes this post a submission of that form.
		String html = ExampleServer.post("/app", new String[] { "service", ExampleServer.hidden(form, "service"), "sp", "S0",
				"Form0", ExampleServer.hidden(form, "Form0"), "NAME", "Zoe", "BIRTHDAY", "2021-02-03", "PRICE", "320", "FRUIT", "1", "HINT", "2", "AGREE", "yes", "NOTE", "Hi <i>you</i>" });
		// An empty e_error span means no validation error was reported.
		contains(html, "<span class=\"e_error\"></span>");
		contains(html, "Saved Zoe");
		contains(html, "\"PRICE\":\"320\"");
		contains(html, "value=\"2021-02-03\"");
		// PRICE is shown with scale 100: the posted 320 renders as 320 / 100 = 3.20, just as the
		// initial page shows 12.50.
		contains(html, "scale=\"100\" value=\"3.20\"");
		contains(html, "\"FRUIT\":\"1\"");
		contains(html, "\"AGREE\":\"yes\"");
		contains(html, "name=\"HINT\" id=\"HINT\" value=\"2\"");
		// The textarea escapes the posted markup rather than rendering it.
		contains(html, ">Hi &lt;i&gt;you&lt;/i&gt;</textarea>");
	}

	@Test
	public void widgetsRenderTreesFlowAndChart() throws Exception {
		String html = ExampleServer.get("/app?service=page/Widgets");
		contains(html, "flow[\"steps\"][\"check\"][\"cases\"][\"0\"][\"nextstep\"] = \"input\";");
		contains(html, "<a id=\"2\" title=\"Banana\" node=\"true\">Banana</a>");
		contains(html, "id=\"treeAg_R1\"");
		contains(html, "Wade.dom.getElement('treeAg_R1')");
		contains(html, "<set name='Apple' value='5.0'/><set name='Banana' value='7.0'/>");
		contains(html, "height:300px;\" class=\"chart\">");
		// a checked child checks its parent
		TreeItem root = new TreeItem("0", null, "Fruits", null);
		TreeNodeParam param = new TreeNodeParam("FRUIT", "0");
		root.setNodeParam(param);
		TreeFactory.checkedParentNode(new TreeItem("1", root, "Apple", null, new TreeNodeParam("FRUIT", "1", "1")));
		assertEquals("0", param.getCheckedValue());
	}

	@Test
	public void navBarPagesRowsFromTheDatabase() throws Exception {
		// Needs a MariaDB database named test on port 3306 of the local host.
		Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
		try {
			InputStream in = getClass().getResourceAsStream("/schema.sql");
			// Reads schema.sql whole (the \A delimiter) and splits it at each semicolon that ends
			// a line, skipping blank pieces.
			String[] ddl = new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";\\s*\\n");
			Statement st = conn.createStatement();
			for (int i = 0; i < ddl.length; i++) {
				if (ddl[i].trim().length() > 0) st.execute(ddl[i]);
			}
			// Removing earlier EXAMPLE_NAV rows first keeps the count at exactly five, N1 to N5.
			st.execute("delete from TD_S_STATIC where TYPE_ID = 'EXAMPLE_NAV'");
			PreparedStatement ps = conn.prepareStatement("insert into TD_S_STATIC (TYPE_ID, DATA_ID, DATA_NAME) values ('EXAMPLE_NAV', ?, ?)");
			for (int i = 1; i <= 5; i++) {
				ps.setString(1, "N" + i);
				ps.setString(2, "Row " + i);
				ps.executeUpdate();
			}
			String first = ExampleServer.get("/app?service=page/Widgets");
			contains(first, "<td>Row 1</td>");
			// Five rows at two per page give three pages, so the first page reports 1/3.
			contains(first, "<span class=\"info\">1/3</span>");
			// Asks for page 2 and passes back the total count from the first page's hidden
			// nav_count field.
			String second = ExampleServer.get("/app?service=page/Widgets&nav=2&nav_count=" + ExampleServer.hidden(first, "nav_count"));
			contains(second, "<td>N3</td><td>Row 3</td></tr><tr><td>N4</td><td>Row 4</td></tr>");
			// Page two holds only rows 3 and 4.
			assertTrue(second.indexOf("Row 2") == -1 && second.indexOf("Row 5") == -1);
			contains(second, "<span class=\"info\">2/3</span>");
		} finally {
			// Runs even when an assertion fails, so the test rows never outlive the test.
			conn.createStatement().execute("delete from TD_S_STATIC where TYPE_ID = 'EXAMPLE_NAV'");
			conn.close();
		}
	}

	@Test
	public void ajaxRequestsRefreshPartsAndCarryData() throws Exception {
		String page = ExampleServer.get("/app?service=page/Ajax");
		// The rendered direct link refreshes the part with id result through ajaxDirectOld.
		contains(page, "?service=ajaxDirect/1/Ajax/Ajax/directLink\" onclick=\"; ajaxDirectOld(this,this.href, 'result'");
		contains(page, "<div id=\"result\">Message: </div>");
		// A direct link call with WHO=Tom returns the result part rendered after Ajax.refresh.
		String direct = ExampleServer.get("/app?service=ajaxDirect/0/Ajax/Ajax/directLink/result&WHO=Tom");
		contains(direct, "<parts><part id=\"result\">Message: Hello Tom</part>");
		String submit = ExampleServer.post("/app?service=ajaxDirect/0/Ajax/Ajax/submitLink/result", new String[] { "WHO", "Sue" });
		contains(submit, "<part id=\"result\">Message: Hello Sue</part>");
		// The javascript request names the page, the listener query and the parts to refresh; the
		// answer carries both the part and the Ajax data as a JSON dataset.
		String js = ExampleServer.get("/app?service=ajaxDirect/0/Ajax/Ajax/javascript&pagename=Ajax&eventname=query&partids=result&WHO=Ann");
		contains(js, "<part id=\"result\">Message: Queried Ann</part>");
		contains(js, "<DATASETDATA id=\"dataset\"><![CDATA[[{\"WHO\":\"Ann\"}]]]></DATASETDATA>");
	}

	@Test
	public void pageBuilderBuildsRowAndTableFromPagexml() throws Exception {
		String html = ExampleServer.get("/app?service=page/Builder");
		contains(html, "<table id=\"base\" class=\"col2\"");
		contains(html, "<span class=\"e_required\">Name&#65306;</span>");
		contains(html, "<input type=\"text\" name=\"B_NOTE\" id=\"B_NOTE\" value=\"built\"");
		contains(html, "<th id=\"L_ID\">Id</th>");
		contains(html, "<tr index=\"2\" class=\"\">\n<td>3</td>\n<td>Item 3</td>");
		// a layout written into a page file off the class path keeps the file's other layouts
		File page = File.createTempFile("page", ".xml");
		page.deleteOnExit();
		FileWriter out = new FileWriter(page);
		out.write("<page><layout name=\"a\"/><layout name=\"b\"/></page>");
		out.close();
		IData layout = new DataMap();
		layout.put(BuilderFactory._LAYOUT_NAME, "c");
		BuilderFactory.builderXml(page.getPath(), layout, null, false);
		// Passing the names through a TreeSet sorts them, so the expected string does not depend
		// on map order.
		assertEquals("[a, b, c]", new TreeSet(BuilderFactory.builderData(page.getPath()).keySet()).toString());
	}

	@Test
	public void pageBuilderWrapsLayoutsAndPostsEditedRows() throws Exception {
		String html = ExampleServer.get("/app?service=page/Builder");
		// an edit table: the hidden TAG cell under the TAG header, no cell for a hidden column, the row as JSON
		contains(html, "<tr index=\"0\" class=\"\">\n<td style=\"display:none\"></td>\n<input type=\"hidden\" name=\"Builder/edits\" id=\"Builder/edits\" value=\"{&quot;ID&quot;:&quot;1&quot;,&quot;NAME&quot;:&quot;Item 1&quot;}\"></input><td>Item 1</td>\n</tr>");
		// and one without a value binding
		contains(html, "<td>-</td>\n</tr>\n</tbody>");
		// a first layout without a wrap id opens its wrap; a wrap after a standalone one closes it first
		contains(html, "<div class=\"top e_cSet\">One</div>");
		contains(html, "<div class=\"bottom\"></div>\n</div>\n<div class=\"c_inputField l_mb\">\n<div class=\"top e_cSet\">Four</div>");
		// Posting a JSON row under the edits field makes Builder.readRow run during rewind with
		// NAME Seven, which the page then reports.
		String posted = ExampleServer.post("/app", new String[] { "service", ExampleServer.hidden(html, "service"), "sp", "S0",
				"Form0", ExampleServer.hidden(html, "Form0"), "Builder/edits", "{\"ID\":\"7\",\"NAME\":\"Seven\"}" });
		contains(posted, "Posted Seven");
	}

	@Test
	public void pageFlowCarriesDataAcrossRequests() throws Exception {
		// Two separate requests share PAGEFLOW_ID example1; the second finds the NAME Bob stored
		// by the first.
		contains(ExampleServer.get("/app?service=direct/0/Flow/save&PAGEFLOW_ID=example1&NAME=Bob"), "Saved in flow example1");
		contains(ExampleServer.get("/app?service=direct/0/Flow/load&PAGEFLOW_ID=example1"), "Flow example1 carries Bob");
	}
}
