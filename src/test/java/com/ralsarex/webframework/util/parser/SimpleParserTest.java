package com.ralsarex.webframework.util.parser;

import static org.junit.Assert.*;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.util.WebDoubles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * SimpleParser's text import and export: to the response, to files under project/uploadpath and,
 * for writeTxtByImport, a copy through FileUtil (local mode) that getSimpleLinkByImport links to.
 */
public class SimpleParserTest {

	private static final String[] COLUMNS = { "ID", "NAME" };

	private IData row(String id, String name) {
		IData data = new DataMap();
		data.put("ID", id);
		// A null name leaves the NAME key out, so the tests cover missing columns.
		if (name != null)
			data.put("NAME", name);
		return data;
	}

	private IDataset rows(Object[] items) {
		return new DatasetList(Arrays.asList(items));
	}

	/**
	 * Deletes the file after reading it, so no test leaves output behind.
	 */
	private String read(File file) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()));
		file.delete();
		return text;
	}

	@Test
	public void importTxt() throws Exception {
		File file = File.createTempFile("import", ".txt");
		// The blank line and leading spaces give no words. Space, comma and hyphen all split, so
		// "delta-2" gives delta and 2.
		Files.write(file.toPath(), "alpha beta\n\n  gamma,delta-2\n".getBytes());
		IDataset words = SimpleParser.importTxt(file.getPath());
		file.delete();
		assertEquals(Arrays.asList(new String[] { "alpha", "beta", "gamma", "delta", "2" }), words);
	}

	/** Rows go to the response as a download: IData as name=value; pairs, one row a line or between separators. */
	@Test
	public void exportTxtToResponse() throws Exception {
		// A plain String between rows is written as it stands.
		IDataset data = rows(new Object[] { row("1", null), "plain", row("2", null) });
		WebDoubles web = new WebDoubles(null);
		SimpleParser.exportTxt(web.baseData(), "out.txt", data);
		// Rows are joined by the platform line separator, with none after the last row.
		String nl = System.getProperty("line.separator");
		assertEquals("ID=1;" + nl + "plain" + nl + "ID=2;", web.body.toString());
		assertEquals("attachment; filename=\"out.txt\"", web.headers.get("Content-Disposition"));

		web = new WebDoubles(null);
		SimpleParser.exportTxt(web.baseData(), "out.txt", data, ",");
		assertEquals("ID=1;,plain,ID=2;", web.body.toString());
	}

	/** The columns form writes a temp file and redirects the download to it; missing columns are empty. */
	@Test
	public void exportTxtToFile() throws Exception {
		WebDoubles web = new WebDoubles(null);
		SimpleParser.exportTxt(web.baseData(), "out.txt", rows(new Object[] { row("1", "a"), row("2", null) }), COLUMNS, null);
		String prefix = "attach?mode=down&file_source=temp&file_path=" + Common.getInstance().getProperty("project/uploadpath") + "/temp/";
		assertTrue(web.redirect, web.redirect.startsWith(prefix) && web.redirect.endsWith("&file_name=out.txt"));
		// The file path is the part of the redirect between file_path= and &file_name=.
		File file = new File(web.redirect.substring("attach?mode=down&file_source=temp&file_path=".length(), web.redirect.indexOf("&file_name=")));
		// Every field, the last included, ends in a tab, and rows end in \r\n. Row 2's missing
		// NAME gives an empty field.
		assertEquals("ID\tNAME\t\r\n1\ta\t\r\n2\t\t\r\n", read(file));
	}

	/** A header whenever columns are given, each field and plain row ending in a tab; without columns a row gives its own fields. */
	@Test
	public void writeTxt() throws Exception {
		File file = SimpleParser.writeTxt(new WebDoubles(null).baseData(), "w.txt", rows(new Object[] { row("1", "a"), "raw" }), COLUMNS, "|");
		assertEquals(new File(Common.getInstance().getProperty("project/uploadpath"), "text").getPath(), file.getParent());
		// With "|" the rows end in the separator instead of \r\n, but the header still ends in
		// \r\n. The plain row gets a tab too.
		assertEquals("ID\tNAME\t\r\n1\ta\t|raw\t|", read(file));
		file = SimpleParser.writeTxt(new WebDoubles(null).baseData(), "w.txt", rows(new Object[] { row("1", null) }), null, null);
		// Null columns with a null separator give no header. In headerFromFirstRow the separator
		// is "" and a header is written.
		assertEquals("1\t\r\n", read(file));
	}

	/** The temp file is copied to the import folder, which the link names; with a separator no header. */
	@Test
	public void writeTxtByImportAndLink() throws Exception {
		String id = SimpleParser.writeTxtByImport(new WebDoubles(null).baseData(), "w.txt", rows(new Object[] { row("1", "a"), row("2", null) }), COLUMNS, ";");
		String upload = Common.getInstance().getProperty("project/uploadpath");
		// With a separator no header line is written.
		assertEquals("1\ta\t;2\t\t;", read(new File(upload + "/temp/" + id)));

		String link = SimpleParser.getSimpleLinkByImport(id, "a<b&c.txt");
		// The name is HTML-escaped in both the query and the link text (< gives &lt;, & gives
		// &amp;). The path is under import, not temp.
		assertEquals("<a href='attach?file_name=a&lt;b&amp;c.txt&file_path=" + upload + "/import/" + id
				+ "&file_source=domain' target='printframe'>a&lt;b&amp;c.txt</a>", link);
		// 11 is the length of "&file_path=".
		String path = link.substring(link.indexOf("&file_path=") + 11, link.indexOf("&file_source="));
		assertEquals("1\ta\t;2\t\t;", read(new File(path)));
	}

	/** Without columns the header comes from the first row's names; a null field is written empty. */
	@Test
	public void headerFromFirstRow() throws Exception {
		WebDoubles web = new WebDoubles(null);
		SimpleParser.exportTxt(web.baseData(), "out.txt", rows(new Object[] { row("1", null), row("2", null), row(null, null) }), null, "");
		// 10 is the length of "file_path=".
		File file = new File(web.redirect.substring(web.redirect.indexOf("file_path=") + 10, web.redirect.indexOf("&file_name=")));
		// The all-null third row still gives one empty field and its tab.
		assertEquals("ID\t\r\n1\t\r\n2\t\r\n\t\r\n", read(file));
	}
}
