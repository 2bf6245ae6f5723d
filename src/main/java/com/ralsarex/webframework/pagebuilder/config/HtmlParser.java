/*
 * Turns a table description held in a data map into an HTML fragment string. The constructor reads
 * the layout, column count and group name from the map, with defaults for missing entries.
 * buildHtml then picks the output by layout. The table layout packs the components into rows of a
 * fixed number of label-and-input cells. The list layout writes a header row of captions and one
 * body row carrying Foreach attributes. Each builder writes into its own new buffer and returns
 * its string, so builders share only the fields set at construction.
 */
package com.ralsarex.webframework.pagebuilder.config;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.pagebuilder.BuilderFactory;

/**
 * <p>
 * HTML解析类（动态表格解析成HTML）
 * </p>
 **/
@SuppressWarnings({"unchecked"})
public class HtmlParser {

	/**
	 * 内部类：创建String类HTML<br>
	 * 
	 */
	class HtmlStringBuffer {
		/** StringBuffer对象 */
		StringBuffer sb;

		/** 构造方法 */
		HtmlStringBuffer() {
			if (sb == null) {
				sb = new StringBuffer();
			}
		}

		/**
		 * append方法 <br>
		 * 
		 * @param string
		 * @return
		 */
		public StringBuffer append(String string) {
			return sb.append(string);
		}

		/**
		 * appendln 方法 <br>
		 * 
		 * @param string
		 * @return
		 */
		public StringBuffer appendln(String string) {
			return sb.append(string + "\n");
		}

		/**
		 * toString方法 <br>
		 * 
		 * @return
		 */
		public String toString() {
			return sb.toString();
		}
	}

	/**
	 * components node name.
	 */
	private String componentsName = "_components";

	// The whole description map; the component list is fetched again from it under componentsName
	// on each getComponents call.
	private IData tableData;
	private String tableLayout;
	private String tableName;
	// Cells per row in the table layout, parsed from the columns entry (default 3), and also put
	// into the table's col class name, e.g. col3.
	private int tableCells;
	// Prefix joined to a component name to form its header cell id and name; when empty, no id or
	// name is written.
	private String tableCellGroup;

	/**
	 * 计算表格数据集
	 */
	public HtmlParser(IData tableData, String componentsName) throws Exception {
		// A columns value that is not an integer makes Integer.parseInt throw
		// NumberFormatException, so construction fails before any field is set.
		String tableLayout = tableData.getString("layout", BuilderFactory._LAYOUT_TABLE);
		String tableName = tableData.getString("name", "");
		String tableCells = tableData.getString("columns", "3");
		String tableCellGroup = tableData.getString("groupName", "");
		this.tableLayout = tableLayout;
		this.tableName = tableName;
		this.tableCells = Integer.parseInt(tableCells);
		this.tableCellGroup = tableCellGroup;
		this.componentsName = componentsName;
		this.tableData = tableData;

	}

	/**
	 * 根据表格数据集合生成相应的HTML代码
	 */
	public HtmlParser(IData tableData) throws Exception {
		this(tableData, "_components");
	}

	/**
	 * 返回组件的IDataset对象
	 * 
	 * @return
	 */
	public IDataset getComponents() throws Exception {
		return tableData.getDataset(componentsName);
	}

	/**
	 * buildHtml 方法 <br>
	 * 
	 * @return
	 */
	public String buildHtml() throws Exception {
		return buildTable();
	}

	/**
	 * 生成组件HTML <br>
	 * 
	 * @param component
	 * @return
	 */
	private String buildComponent(IData component) throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		String type = component.getString("type", "input");
		String jwcid = component.getString("jwcid", "");
		// The tag name comes from jwcid first: a jwcid containing Insert gives span and one
		// containing PageRedirect gives a; otherwise the type entry is used, default input, so a
		// map with no type or jwcid opens with <input.
		if (jwcid.indexOf("Insert") != -1) {
			sb.append("<span ");
		} else if (jwcid.indexOf("PageRedirect") != -1) {
			sb.append("<a ");
		} else {
			sb.append("<" + type + " ");
		}

		// Every entry with a non-empty value becomes a name="value" attribute copied verbatim. The
		// _type entry is the exception: its value is dropped and a type attribute is chosen from
		// jwcid, ignoring case, so jwcid @Checkbox gives type="checkbox". No type attribute is
		// written for Insert or PageRedirect.
		String[] names = component.getNames(false);
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			String value = component.getString(name);
			if (!"".equals(value)) {
				if ("_type".equals(name)) {
					if (jwcid.indexOf("Insert") == -1) {
						if (jwcid.toLowerCase().indexOf("checkbox") != -1) {
							sb.append("type=\"checkbox\" ");
						} else if (jwcid.toLowerCase().indexOf("radio") != -1) {
							sb.append("type=\"radio\" ");
						} else if (jwcid.toLowerCase().indexOf("hidden") != -1) {
							sb.append("type=\"hidden\" ");
						} else if (jwcid.toLowerCase().indexOf("pageredirect") == -1) {
							sb.append("type=\"text\" ");
						}
					}
				} else {
					sb.append(name + "=\"" + value + "\" ");
				}
			}
		}

		// The tag is always self-closed, including span and a.
		sb.append("/>");

		return sb.toString();
	}

	/**
	 * 生成单元格HTML <br>
	 * 
	 * @param component
	 * @return
	 */
	private String buildCell(IData component) throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		String desc = component.getString("desc", "");
		String nullable = component.getString("nullable", "yes");

		sb.appendln("<td class=\"li\">");
		sb.appendln("			<div class=\"wrapper\">");
		sb.append("				<div class=\"label\">");

		// nullable must be exactly no to get the e_required label span; any other value, or a
		// missing one, gives a plain span.
		if ("no".equals(nullable)) {
			sb.append("<span class=\"e_required\">");
		} else {
			sb.append("<span>");
		}

		sb.appendln("" + desc + "：</span></div>");
		sb.appendln("				<div class=\"inputArea\"><div>");
		sb.appendln("					" + buildComponent(component));
		sb.appendln("				</div></div>");
		sb.appendln("			</div>");
		sb.appendln("		</td>");

		return sb.toString();
	}

	/**
	 * 生成行
	 * 
	 * @return
	 */
	private String buildRow(IDataset row) throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		sb.appendln("<tr>");

		for (int i = 0; i < row.size(); i++) {
			IData component = row.getData(i);
			sb.append("		" + buildCell(component));
		}

		sb.appendln("	</tr>");
		return sb.toString();
	}

	/**
	 * 遍历行 <br>
	 * 
	 * @return
	 */
	private String buildRows() throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		sb.appendln("<table class=\"col" + tableCells + "\">");
		IDataset row = new DatasetList();
		// A full row is flushed before the next component is added, and any partial row is flushed
		// after the loop. With 7 components and 3 columns this gives rows of 3, 3 and 1. With no
		// components, only the table tags are written.
		for (int i = 0; i < getComponents().size(); i++) {
			if (row.size() == tableCells) {
				sb.append("	" + buildRow(row));
				row = new DatasetList();
			}
			row.add(getComponents().getData(i));
		}
		if (!row.isEmpty()) {
			sb.append("	" + buildRow(row));
		}
		sb.appendln("</table>");
		return sb.toString();
	}

	/**
	 * 构造表格头<br>
	 * 
	 * @return
	 */
	private String buildHead() throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		sb.appendln("<thead>");
		sb.appendln("	<tr>");
		// One header cell per component, in list order. Group g with name age gives id="gage".
		for (int i = 0; i < getComponents().size(); i++) {
			IData component = getComponents().getData(i);
			String name = component.getString("name", "");
			String fixed = component.getString("fixed", "no");
			String desc = component.getString("desc", "");
			sb.append("		<th");

			if ("yes".equals(fixed)) {
				sb.append(" class=\"fixedTitleColumn\"");
			}
			if (!"".equals(name) && !"".equals(tableCellGroup)) {
				sb.append(" id=\"" + tableCellGroup + name + "\" name=\""
						+ tableCellGroup + name + "\"");
			}
			sb.append(">");
			sb.append("<span>" + desc + "</span>");
			sb.appendln("</th>");
		}

		sb.appendln("	</tr>");
		sb.appendln("	</thead>");
		return sb.toString();
	}

	/**
	 * 构造表格体 <br>
	 * 
	 * @return
	 */
	private String buildBody() throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		sb.appendln("<tbody>");
		// Only one body row is written, with its Foreach attributes emitted as plain text. Its
		// cells follow the same component order as the header, so the columns line up.
		sb.appendln("	<tr jwcid=\"@Foreach\" source=\"ognl:infos\" value=\"ognl:info\" element=\"tr\">");
		for (int i = 0; i < getComponents().size(); i++) {
			sb.append("		<td>");
			sb.append(buildComponent(getComponents().getData(i)));
			sb.appendln("</td>");
		}
		sb.appendln("	</tr>");
		sb.appendln("	</tbody>");
		return sb.toString();
	}

	/**
	 * 构造数据集列表 <br>
	 * 
	 * @return
	 */
	private String buildList() throws Exception {
		HtmlStringBuffer sb = new HtmlStringBuffer();
		sb.appendln("<table>");
		sb.append("	" + buildHead());
		sb.append("	" + buildBody());
		sb.appendln("</table>");
		return sb.toString();
	}

	/**
	 * buildTable 方法 <br>
	 * 
	 * @return
	 */
	private String buildTable() throws Exception {
		// A layout matching neither constant yields an empty string rather than an error.
		if (BuilderFactory._LAYOUT_TABLE.equals(tableLayout)) {
			return buildRows();
		} else if (BuilderFactory._LAYOUT_LIST.equals(tableLayout)) {
			return buildList();
		}
		return "";
	}

	public IData getTableData() {
		return tableData;
	}

}
