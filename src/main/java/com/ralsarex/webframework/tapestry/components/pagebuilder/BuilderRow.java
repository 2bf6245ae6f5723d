/*
 * Renders a set of form layouts as nested div and table markup, one table per layout and one cell
 * per component. renderComponent calls renderLayouts, which tags each layout with its 1-based
 * position and the layout count, then decides whether each layout opens, continues or switches a
 * wrap block. renderLayout writes the wrap and body openings, picks a single-row list table or a
 * multi-row grid, and closes the body when needed. The open and close helpers must be called in
 * pairs, and wrap decisions share state through the current wrap id kept in the layouts container.
 * Exceptions from rendering go to common.error instead of propagating.
 */
package com.ralsarex.webframework.tapestry.components.pagebuilder;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.components.ComponentFactory;

import java.math.BigDecimal;

import org.apache.tapestry.BindingException;
import org.apache.tapestry.IBinding;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 实现页面自适应
 */
public abstract class BuilderRow extends BuilderComponent
{
	/**
	 * 自动补全内容的确定值
	 */
	public static final String ACLINIC_ON = "ON";

	public static final String ACLINIC_YES = "YES";

	/**
	 * 表单属性非空确定值
	 */
	public static final String NULLABLE_NO = "NO";

	public static final String NULLABLE_YES = "yes";

	/**
	 * Key under which renderLayouts stores the total layout count, as a string, in every layout.
	 */
	public static final String LAYOUT_NUM = "_LAYOUT_NUM";

	/**
	 * Key for the layout's 1-based position, as a string, compared with "1" and with LAYOUT_NUM to
	 * find the first and last layout.
	 */
	public static final String LAYOUT_CUR_NUM = "_LAYOUT_CUR_NUM";

	/**
	 * Key stored in the layouts container itself, not in a layout, holding the wrap id of the wrap
	 * currently open.
	 */
	public static final String LAYOUT_WRAPID = "_LAYOUT_WRAPID";

	public static final String LAYOUT_WRAPDESC = "_LAYOUT_WRAPDESC";

	/**
	 * When true, layouts are grouped into wrap blocks by their wrapId; when false, all layouts
	 * share one body block.
	 */
	public abstract boolean getWrap();

	/**
	 * Null or empty is treated as "center" by renderLayout.
	 */
	public abstract String getAlign();

	/**
	 * @see com.ralsarex.webframework.tapestry.components.pagebuilder.BuilderComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
	 *      org.apache.tapestry.IRequestCycle)
	 */
	@Override
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle)
	{
		// BindingException must be caught before Exception so it gets its own message; markup
		// written before the failure stays in the writer.
		try
		{
			renderLayouts(writer, cycle);
		}
		catch (BindingException be)
		{
			common.error("\u5b58\u5728\u4e0d\u80fd\u89e3\u6790\u7684\u7ec4\u4ef6,\u7ec4\u4ef6\u5c5e\u6027\u672a\u7ed1\u5b9a\u6216\u7ed1\u5b9a\u65e0\u6cd5\u83b7\u53d6\u6570\u636e", be);
		}
		catch (NullPointerException npe)
		{
			common.error(npe);
		}
		catch (Exception e)
		{
			common.error(e);
		}
	}

	/**
	 * 以表格的形式渲染页面布局，每一行显示一行表格，每一个单元格显示一个组件
	 * 
	 * @param writer
	 * @param cycle
	 * @throws Exception
	 */
	protected void renderLayouts(IMarkupWriter writer, IRequestCycle cycle) throws Exception
	{
		// builderLayouts supplies the name-to-layout map; its getNames order sets the render
		// order.
		IData layouts = builderLayouts();

		// The names are read once, so the LAYOUT_WRAPID entry that renderLayoutWrap adds to this
		// container during the loop is never visited as a layout.
		String[] names = layouts.getNames();
		for (int index = 0; index < names.length; index++)
		{
			IData layout = (IData) layouts.get(names[index]);
			// With three layouts, they get LAYOUT_NUM "3" and LAYOUT_CUR_NUM "1", "2" and "3" in
			// turn.
			layout.put(LAYOUT_NUM, String.valueOf(names.length));
			layout.put(LAYOUT_CUR_NUM, String.valueOf(index + 1));

			// Must run after the position is set, since status 1 depends on LAYOUT_CUR_NUM being
			// "1".
			int wrapStatus = this.renderLayoutWrap(layouts, layout, writer, cycle);

			renderLayout(layout, writer, cycle, wrapStatus);
		}

		// In wrap mode the last wrap is never closed inside renderLayout, so it is closed here
		// after all layouts.
		if (getWrap())
		{
			renderBodyEnd(writer);
			renderWrapEnd(writer);
		}
	}

	/**
	 * 判断是否需要输出wrap以及判断是否开始新wrap
	 * 
	 * @param parent
	 * @param child
	 * @param writer
	 * @param cycle
	 * @return -1 不输出wrap；1 开始第一个wrap；2 延续当前wrap；3 结束当前wrap并开始新wrap
	 * @throws Exception
	 */
	private int renderLayoutWrap(IData parent, IData child, IMarkupWriter writer, IRequestCycle cycle) throws Exception
	{
		// Returning -1 sends renderLayout down its non-wrap path, where body open and close follow
		// the first and last position.
		if (!getWrap())
		{
			return -1;
		}

		// Example with wrap ids A, A, B, empty, C: the statuses are 1, 2, 3, 3, 3.
		String p_wrapId = parent.getString(LAYOUT_WRAPID, "");
		String c_wrapId = child.getString("wrapId", "");

		// 第一个wrap
		if ("1".equals(child.getString(LAYOUT_CUR_NUM)))
		{
			// The first layout always opens a wrap, whatever the stored id, and records its own id
			// for the next comparison.
			parent.put(LAYOUT_WRAPID, c_wrapId);
			return 1;
		}

		// 当前wrap未定义wrapId
		if ("".equals(p_wrapId))
		{
			// The open wrap is a standalone one (no wrap id): status 3 closes it and opens this
			// layout's, which a later layout with the same wrap id continues.
			parent.put(LAYOUT_WRAPID, c_wrapId);
			return 3;
		}

		// 属于同一个wrap,返回2表示延续一个wrap
		if (p_wrapId.equals(c_wrapId))
		{
			// Same id as the open wrap, so renderLayout writes no wrap markup and the components
			// go into the existing body.
			parent.put(LAYOUT_WRAPID, c_wrapId);
			return 2;
		}
		else
		{
			// A child with an empty wrapId also lands here and clears the stored id. The layout
			// after it then closes that standalone wrap and opens its own (3).
			parent.put(LAYOUT_WRAPID, c_wrapId);
			return 3;
		}
	}

	/**
	 * @param layout
	 * @param writer
	 * @param cycle
	 * @param wrapStatus
	 * @throws Exception
	 */
	protected void renderLayout(IData layout, IMarkupWriter writer, IRequestCycle cycle, int wrapStatus) throws Exception
	{
		String align = getAlign();
		String label = layout.getString("label", "");
		String layoutStyle = layout.getString("position", "");
		String aclinic = layout.getString("aclinic", "");
		// The match ignores case, so "on" and "On" also turn the class to aclinicOn.
		boolean isaclinic = aclinic.toUpperCase().equals(ACLINIC_ON);
		String chars = layout.getString("char", "7");

		// The align value only picks the class of the wrap top: e_rSet for right, e_lSet for left,
		// anything else e_cSet.
		if (align == null || "".equals(align))
		{
			align = "center";
		}

		// Statuses 1 and 3 need label, align and chars from this layout, because the new wrap
		// takes its heading and body classes from the layout that opens it.
		if (getWrap())
		{
			if (wrapStatus == 1)
			{
				renderWrapBegin(writer, label, align);
				renderBodyBegin(writer, isaclinic, chars);
			}
			else
			{
				if (wrapStatus == 2)
				{
					// 在一个wrap中
				}
				else if (wrapStatus == 3)
				{
					renderBodyEnd(writer);
					renderWrapEnd(writer);

					renderWrapBegin(writer, label, align);
					renderBodyBegin(writer, isaclinic, chars);
				}
			}

		}
		else
		{
			// Without wraps, only the first layout opens the body and only the last closes it, so
			// every layout's table sits inside one body.
			if ("1".equals(layout.getString(LAYOUT_CUR_NUM, "0")))
			{
				renderBodyBegin(writer, isaclinic, chars);
			}
		}

		// A position of "1" renders all components as list items in one cell; any other value
		// builds a grid of columns per row.
		if ("1".equals(layoutStyle))
		{
			this.renderLineTable(layout, writer, cycle);
		}
		else
		{
			this.renderTables(layout, writer, cycle);
		}

		if (!getWrap())
		{
			// Positions are compared as strings, both written by renderLayouts from the same
			// count.
			if (layout.getString(LAYOUT_CUR_NUM).equals(layout.getString(LAYOUT_NUM)))
			{
				renderBodyEnd(writer);
			}
			writer.println();
		}
	}

	/**
	 * 输出div.wrap.top
	 * 
	 * @param writer
	 * @param label
	 * @param align
	 */
	private void renderWrapBegin(IMarkupWriter writer, String label, String align)
	{
		writer.begin("div");
		writer.attribute("class", "c_inputField l_mb");
		writer.println();
		writer.begin("div");
		// The top div carries the label as raw markup, so any HTML in the label is written as is.
		writer.attribute("class", "top " + ("right".equals(align) ? "e_rSet" : "left".equals(align) ? "e_lSet" : "e_cSet"));
		writer.printRaw(label == null ? "" : label);
		writer.end("div");
		writer.println();
	}

	/**
	 * 输出div.wrap.bottom
	 * 
	 * @param writer
	 */
	private void renderWrapEnd(IMarkupWriter writer)
	{
		// Closes the div opened first in renderWrapBegin, after adding an empty bottom div.
		writer.begin("div");
		writer.attribute("class", "bottom");
		writer.end("div");
		writer.println();
		writer.end("div");
		writer.println();
	}

	/**
	 * 输出div.body
	 * 
	 * @param writer
	 * @param isaclinic
	 */
	private void renderBodyBegin(IMarkupWriter writer, boolean isaclinic, String chars)
	{
		// Opens three nested divs and leaves them open; renderBodyEnd closes exactly these three.
		writer.begin("div");
		writer.attribute("class", "body");

		writer.begin("div");
		writer.attribute("class", "aclinic" + (isaclinic ? "On" : "Off"));
		writer.println();

		writer.begin("div");
		writer.attribute("class", "char" + chars);
		writer.println();
	}

	/**
	 * 输出</div>
	 * 
	 * @param writer
	 */
	private void renderBodyEnd(IMarkupWriter writer)
	{
		// Three ends to match the three divs of renderBodyBegin; calling it without a matching
		// begin unbalances the markup.
		writer.end("div");
		writer.println();
		writer.end("div");
		writer.println();
		writer.end("div");
		writer.println();
	}

	private void renderLineTable(IData layout, IMarkupWriter writer, IRequestCycle cycle) throws Exception
	{
		String layout_label = layout.getString("label", "");
		String labels = layout.getString("labels", "");
		this.renderTableBegin(layout, writer, cycle);
		writer.begin("tr");
		writer.println();

		writer.begin("td");
		writer.attribute("class", "li");
		writer.println();

		writer.begin("div");
		writer.attribute("class", "wrapper");
		writer.println();

		writer.begin("div");
		writer.attribute("class", "label");
		writer.begin("span");
		// The label gets a separator character appended only when it is non-empty.
		writer.printRaw(("".equals(layout_label)) ? "" : (layout_label + "\uff1a"));
		writer.end("span");
		writer.end("div");
		writer.println();

		writer.begin("div");
		writer.attribute("class", "inputArea");
		writer.println();

		writer.begin("table");
		writer.println();
		writer.begin("tr");
		writer.attribute("class", "input");
		writer.println();

		writer.begin("td");
		writer.println();

		writer.begin("div");
		writer.attribute("class", "c_sidelong");
		writer.begin("div");
		// An empty labels value yields an empty class; otherwise e.g. labels "2" gives class
		// label2.
		writer.attribute("class", "".equals(labels) ? "" : ("label" + labels));
		writer.println();
		writer.begin("ul");
		writer.println();

		// Every component of the layout goes into one list, each as an li with the component
		// followed by its desc text.
		IDataset components = this.builderComponents(layout, true);

		String desc;
		IBinding b_desc;
		for (int i = 0; i < components.size(); i++)
		{
			IComponent component = (IComponent) components.get(i);
			b_desc = component.getBinding("desc");
			// Reset per component so a missing desc binding does not carry the previous
			// component's text.
			desc = "";
			if (b_desc != null)
			{
				desc = b_desc.getString();
			}
			writer.begin("li");
			writer.begin("label");
			component.render(writer, cycle);
			writer.printRaw(desc);
			writer.end("label");
			writer.end("li");
			writer.println();
		}

		writer.end("ul");
		writer.println();

		writer.end("div");
		writer.end("div");
		writer.println();

		writer.end("td");
		writer.println();

		writer.end("tr");
		writer.println();
		writer.end("table");
		writer.println();
		writer.end("div");
		writer.println();

		writer.end("div");
		writer.println();

		writer.end("td");
		writer.println();
		writer.end("tr");
		writer.println();

		this.renderTableEnd(writer);
	}

	private void renderTableBegin(IData layout, IMarkupWriter writer, IRequestCycle cycle) throws Exception
	{
		writer.begin("table");
		// The id comes from the layout's name key; name is not in the skip list below, so it is
		// also written as a name attribute.
		writer.attribute("id", layout.getString("name", ""));
		writer.attribute("class", "col" + layout.getString("columns", "3"));
		String[] names = layout.getNames();
		for (int i = 0; i < names.length; i++)
		{
			// Every other layout key becomes a table attribute, including keys such as label,
			// position, char and wrapId that are not listed here.
			if (names[i].equals("aclinic") || names[i].equals("columns") || names[i].equals("_components") || names[i].equals("datatype")
					|| names[i].equals("nullable") || names[i].equals("_layouts") || names[i].equals("_type") || names[i].equals(LAYOUT_NUM)
					|| names[i].equals(LAYOUT_CUR_NUM) || names[i].equals("layout"))
			{
				continue;
			}
			writer.attribute(names[i], layout.getString(names[i], ""));
		}
		writer.println();

	}

	private void renderTableEnd(IMarkupWriter writer)
	{
		writer.end("table");
		writer.println();
	}

	/**
	 * 
	 * @param layout
	 * @param writer
	 */
	private void renderTables(IData layout, IMarkupWriter writer, IRequestCycle cycle) throws Exception
	{
		String columns = layout.getString("columns", "1");

		String aclinic = layout.getString("aclinic", "");
		boolean isaclinic = aclinic.toUpperCase().equals(ACLINIC_ON);

		IDataset components = this.builderComponents(layout, true);

		int count = components.size();
		// column sets the slice width; the separate BigDecimal below uses the same string to count
		// the rows.
		int column = Integer.parseInt(columns);

		// rows is count divided by columns, rounded up (rounding mode ROUND_CEILING, kept at
		// the count's scale of 0). With 7 components and 3 columns that gives 3 rows, sliced 0-3,
		// 3-6 and 6-7. Columns "0" throws ArithmeticException and a non-numeric value throws
		// NumberFormatException; renderComponent catches both.
		BigDecimal bcolumns = new BigDecimal(columns);
		BigDecimal bcount = new BigDecimal(String.valueOf(count));
		// 行数向上取整
		int rows = bcount.divide(bcolumns, BigDecimal.ROUND_CEILING).intValue();

		IDataset row;
		this.renderTableBegin(layout, writer, cycle);
		// Zero components give zero rows, so only the empty table tags are written.
		for (int i = 1; i <= rows; i++)
		{
			// The last slice stops at count, so a short final row has fewer cells instead of
			// running past the list.
			row = new DatasetList(components.subList((i - 1) * column, Math.min(i * column, count)));
			this.renderRow(writer, cycle, row, isaclinic);
		}
		this.renderTableEnd(writer);
	}

	protected void renderRow(IMarkupWriter writer, IRequestCycle cycle, IDataset components, boolean aclinic) throws Exception
	{
		writer.begin("tr");
		writer.println();

		IComponent component;
		IBinding b_desc;
		IBinding b_nullable;
		IBinding b_style;
		IBinding b_partid;
		for (int i = 0; i < components.size(); i++)
		{
			component = (IComponent) components.get(i);
			b_desc = component.getBinding("desc");
			b_nullable = component.getBinding("nullable");
			b_style = component.getBinding("style");
			b_partid = component.getBinding("_partId");

			writer.begin("td");
			writer.attribute("class", "li");
			writer.println();
			writer.begin("div");
			writer.attribute("class", "wrapper");
			writer.attribute("id", "LABEL_" + component.getId());
			writer.println();
			writer.begin("div");
			writer.attribute("class", "label");
			writer.begin("span");

			// A missing nullable binding counts as "yes"; any other value, including "YES", marks
			// the label span e_required.
			String nullable = b_nullable == null ? NULLABLE_YES : (String) b_nullable.getObject();
			if (!NULLABLE_YES.equals(nullable))
			{
				// The attribute lands on the span, which is still the open tag.
				writer.attribute("class", "e_required");
			}

			// 支持自定义样式
			String style = b_style == null ? "" : (String) b_style.getObject();
			// A style is written only when the binding exists and gives a non-empty value.
			if (!"".equals(style))
			{
				writer.attribute("style", style);
			}

			String desc = b_desc == null ? "" : (String) b_desc.getObject();
			// Unlike the list layout's printRaw, print writes desc through the writer's escaping,
			// and adds the separator only when desc is non-empty.
			writer.print(("".equals(desc)) ? "" : (desc + "\uff1a"));

			writer.end("span");

			writer.end("div");
			writer.println();
			writer.begin("div");
			writer.attribute("class", "inputArea");
			writer.begin("div");
			writer.println();
			// With a _partId binding, the component is rendered as the body of a new @wade:Part
			// component built from this page, location, container and namespace.
			if (b_partid != null)
			{
				IData part = new DataMap();
				part.put("jwcid", "@wade:Part");
				part.put("partId", b_partid.getString());
				part.put("optimize", "true");

				IComponent part_comp = ComponentFactory
						.builderComponent(this.getPage(), this.getLocation(), this.getContainer(), this.getNamespace(), "@wade:Part", part);
				// Rendering part_comp renders the component through it, so the component is not
				// rendered a second time here.
				part_comp.addBody(component);
				part_comp.render(writer, cycle);
			}
			else
			{
				component.render(writer, cycle);
			}

			writer.println();
			writer.end("div");
			writer.end("div");
			writer.println();
			writer.end("div");
			writer.println();
			writer.end("td");
			writer.println();
		}

		writer.end("tr");
		writer.println();
	}
}
