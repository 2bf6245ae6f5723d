/*
 * Renders a table component from a layout parsed out of the component's own children. It writes
 * optional wrapper divs, a table tag and a header row, then a tbody with one row per entry of the
 * data source. List mode reads rows from getSource by position. Edit mode reads rows from the
 * source binding on render, and from submitted request parameters on rewind. Each edit row is
 * written into a hidden input and rebuilt as a DataMap on submit. While the body renders, _value,
 * _index and _rendering hold the current row, so per-cell child components can read it through
 * getValue and getIndex.
 */
package com.ralsarex.webframework.tapestry.components.pagebuilder;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.pagebuilder.bind.ParameterBinding;

import java.util.Iterator;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.BindingException;
import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IBinding;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.request.RequestContext;

/**
 * The abstract accessors supply the component's parameters. Value and index are exposed only while
 * body rows are being rendered.
 */
public abstract class BuilderTable extends BuilderComponent {
	
	// 实现赋值,uams用于loop取值
	private IData _value;
	
	/**
	 * Zero-based position of the row being rendered; it is also written as the row's index
	 * attribute.
	 */
	private int _index;
	
	// 渲染中标志, 为true时才可读取value/index
	private boolean _rendering;
	
	/**
	 * 表格的数据源
	 * 列表标签中数据源通过source属性传递， 输入输出类型为IDataset
	 * @return IDataset
	 * 可为空
	 */
	public abstract IDataset getSource();
	
	/**
	 * 可编辑编辑模式
	 * @return boolean
	 */
	public abstract boolean getEdit();
	
	/**
	 * 多选框使用的表头，用于单个选中或全局选中
	 * @return boolean
	 */
	public abstract boolean getSimple();
	
	/**
	 * 表格名称
	 * 可为空
	 * @return String
	 */
	public abstract String getTableName();

	/**
	 * Null or empty gives "height:auto;"; any other value gets "px;" appended, so "300" becomes
	 * "height:300px;".
	 */
	public abstract String getHight();
	
	/**
	 * 可编辑编辑模式
	 * @return boolean
	 */
	public abstract boolean getTableEdit();
	
	/**
	 * Returns  the needhead flag.
	 * @return Returns the needHead.
	 */
	public abstract boolean getNeedHead();
	
	/**
	 * 排序时对应ongrid中的x_tag
	 * Returns  the editTag.
	 * @return Returns the editTag.
	 */
	public abstract String getEditTag();

	/**
	 * 触发函数取值
	 * @return
	 */
	public abstract IActionListener getListener();
	
	/**
	 * value/index绑定
	 * @return valueBinding
	 * @return indexBinding
	 */
	public abstract IBinding getValueBinding();
	/**
	 * Index and value bindings may be absent; every body loop checks them for null before setting
	 * them.
	 */
	public abstract IBinding getIndexBinding();
	public abstract IBinding getSourceBinding();
	
	/**
	 * 取得ID，并生成本table相应结构
	 * IData值为： name:  表格名称
	 *            other:  其它属性
	 * @param cycle
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// Errors are logged through common.error instead of being rethrown, so one broken table
		// does not stop the rest of the page from rendering.
		try {			
			renderTable(writer, cycle);
		} catch (BindingException be) {
			// BindingException is caught before the general handlers because it is the more
			// specific type.
			common.error("存在不能解析的组件,组件属性未绑定或绑定无法获取数据", be);
		} catch (NullPointerException npe) {
			common.error(npe);
		} catch (Exception e) {
			common.error(e);
		}
	}

	/**
	 * @param writer
	 * @param cycle
	 */
	protected void renderTable(IMarkupWriter writer, IRequestCycle cycle) throws Exception {
		
		//解析本组件下的components节点
		IData layouts = builderLayouts();
		// Without a parsed layout nothing at all is written.
		if (layouts == null)
			return;
		
		if (layouts.getNames().length <= 0 )
			return;
		// Only the first layout, in getNames(false) order, is used; any further layouts are
		// ignored.
		IData layout = (IData) layouts.get(layouts.getNames(false)[0]);		
		
		// When the head is not needed, no divs, table tag or thead are written, only the tbody, so
		// the caller must supply the enclosing table.
		if (getNeedHead()) {
			//table div
			writer.begin("div");
			writer.attribute("class", "table");
			
			//table div
			writer.begin("div");
			writer.attribute("class", "wrapper");
			writer.attribute("style", "height:" + (("".equals(getHight()) || 
					getHight() == null) ? "auto;":getHight() + "px;"));
			
			//table div
			writer.begin("div");
			writer.attribute("class", "wrapper2");
			
			//table
			writer.println();
			writer.begin("table");
			
			//删除列表名,用于解析组件的名字
			String[] names = layout.getNames();
			// Copies every layout attribute onto the table tag except the builder-internal keys
			// listed below.
			for (int i = 0; i < names.length; i ++) {
				if ( names[i].equals("aclinic") || names[i].equals("columns")
						 || names[i].equals("_components") || names[i].equals("datatype")
						 || names[i].equals("nullable") || names[i].equals("_layouts")
						 || names[i].equals("_type") || names[i].equals("layout")
						 || names[i].equals("name"))
					continue;
				writer.attribute(names[i], layout.getString(names[i], ""));
			}
			//增加表格id
			if (!"".equals(getTableName())) {
				writer.attribute("id", getTableName());
				writer.attribute("name", getTableName());
			}

			writer.println();
			renderTabHeads(writer, cycle, layout);
		}
		//列表可编辑
		if (getSource() != null && !getSource().isEmpty()) {
			if (!getEdit()) {
				renderTabBodyList(writer, cycle, layout);
			} else 
				renderTabBodyEdit(writer, cycle, layout);			
		}
		// Closes in reverse of opening: table, then wrapper2, wrapper and the outer table div.
		if (getNeedHead()) {
			writer.end("table");
			writer.println();
			
			//close div
			writer.end("div");
			writer.end("div");
			
			//close div
			writer.end("div");
			writer.println();
		}
	}
	
	/**
	 * 表头
	 * @param writer
	 * @param cycle
	 * @param layout
	 * @throws Exception
	 */
	protected void renderTabHeads(IMarkupWriter writer, IRequestCycle cycle, IData layout) throws Exception {
		
		writer.begin("thead");
		writer.println();
		writer.begin("tr");
		writer.println();
		// 查找子组件
		IDataset components = findComponents(layout);
		if (components == null && getPreview())
			return;
		/** 表格tag 列排序标示 */
		String x_tag =  getEditTag();
		if (x_tag== null || "".equals(x_tag))
			x_tag = "X_TAG";
		if (getTableEdit()) {
			writer.begin("th");
			writer.attribute("id", "col_" + x_tag);
			writer.attribute("style", "display:none");
			writer.printRaw("TAG");
			writer.end("th");
			writer.println();
		}
		for (int i = 0; i < components.size(); i++) {
			IData component = (IData) components.get(i);
			// A component without a jwcid falls back to the literal "name".
			String name = component.getString("jwcid", "name");
			String desc = component.getString("desc", getComponentName(name));
			//无类型或隐藏组件不显示表头
			String type = getComponentType(name).toUpperCase();
			// Drops everything from "@" on, so "sex@Select" becomes "sex".
			name = name.indexOf("@") == -1 ? name : name.substring(0, name.indexOf("@"));
			if ("".equals(type) || "HIDDEN".equals(type))
				continue;
			// A checkbox column gets a select-all box instead of a text header.
			if ("CHECKBOX".equals(type)) { 
				writerCheckBox(writer, name);
			} else {
				writer.begin("th");
				/**
				 * 编辑状态表头ID取值
				 */
				if (getTableEdit())
					writer.attribute("id", "col_" + name);
				else
					writer.attribute("id", name);
				String[] th_names = component.getNames();
				// Attributes prefixed "th_" are copied with the prefix stripped, e.g. th_width=80
				// becomes width="80"; empty values and th_id are skipped because the id is already
				// set.
				for (int j = 0; j < th_names.length; j ++) {
					String th_name = th_names[j];
					String th_value = component.getString(th_name, "");
					if ("".equals(th_value))
						continue;
					if (!th_name.startsWith("th_") || "th_id".equals(th_name))
						continue;
					writer.attribute(th_name.substring(3), th_value);
				}
				// The description is printed raw, without escaping.
				writer.printRaw(desc);
				writer.end("th");
				writer.println();
			}
		}
		writer.end("tr");
		writer.println();
		writer.end("thead");
		writer.println();
	}
	
	/**
	 * 可编辑模式, 表体数据可修改
	 * @param writer
	 * @param cycle
	 * @param layout
	 * @throws Exception
	 */
	protected void renderTableEditList(IMarkupWriter writer, IRequestCycle cycle, IData layout) throws Exception {
		
			writer.begin("tbody");
			writer.println();
			// Set before the loop so getValue and getIndex work while the row's components render.
			_rendering = true;
			_value = null;
			_index = 0;
			_index = 0;
			// The source is read again on every pass; the loop ends once _index reaches its size.
			while (_index < getSource().size()) {
				IBinding indexBinding = getIndexBinding();
				IBinding valueBinding = getValueBinding();
				_value = (IData) getSource().get(_index);
				// Pushing the row into the bindings lets expressions in the container see the
				// current row.
				if (indexBinding != null)
					indexBinding.setInt(_index);
				if (valueBinding != null)
					valueBinding.setObject(_value);
				writer.begin("tr");
				writer.attribute("index", _index);
				// Rows alternate styling: index 0 gets an empty class, index 1 gets "odd", and so
				// on.
				writer.attribute("class", _index%2 == 0? "" : "odd");			
				writer.println();
				if (getTableEdit()) {
					writer.begin("td");
					writer.attribute("style", "display:none");
					writer.end("td");
					writer.println();
				}
				renderComponents(writer, cycle, layout);
				writer.end("tr");
				writer.println();
				_index ++;
			}
			// Cleared after the loop so value and index accessors throw outside rendering again.
			_value = null;
			_rendering = false;
			writer.end("tbody");
			writer.println();
	}
	

	/**
	 * 不可编辑模式, 表体数据不可修改
	 * @param writer
	 * @param cycle
	 * @param layout
	 * @throws Exception
	 */
	protected void renderTabBodyList(IMarkupWriter writer, IRequestCycle cycle, IData layout) throws Exception {
			
			writer.begin("tbody");
			writer.println();
			// Same row loop as renderTableEditList: state set, bindings pushed per row, state
			// cleared at the end.
			_rendering = true;
			_value = null;
			_index = 0;
			_index = 0;
			while (_index < getSource().size()) {
				IBinding indexBinding = getIndexBinding();
				IBinding valueBinding = getValueBinding();
				_value = (IData) getSource().get(_index);
				if (indexBinding != null)
					indexBinding.setInt(_index);
				if (valueBinding != null)
					valueBinding.setObject(_value);
				writer.begin("tr");
				writer.attribute("index", _index);
				writer.attribute("class", _index%2 == 0? "" : "odd");			
				writer.println();
				if (getTableEdit()) {
					writer.begin("td");
					writer.attribute("style", "display:none");
					writer.end("td");
					writer.println();
				}
				renderComponents(writer, cycle, layout);
				writer.end("tr");
				writer.println();
				_index ++;
			}
			_value = null;
			_rendering = false;
			writer.end("tbody");
			writer.println();
	}

	/**
	 * 可编辑模式, 表体数据可修改
	 * @param writer
	 * @param cycle
	 * @param layout
	 * @throws Exception
	 */
	protected void renderTabBodyEdit(IMarkupWriter writer, IRequestCycle cycle, IData layout) throws Exception {

		writer.begin("tbody");
		writer.println();
		Iterator iterator = null;
		// Rewinding means a submitted form is being processed rather than markup rendered.
		boolean cycleRewinding = cycle.isRewinding();
		String elementId = getExtendedId();
		
		if (!cycleRewinding) {
			// On render, rows come from whatever the source binding holds, coerced to an iterator.
			Object obj = getSourceBinding().getObject();
			iterator = Tapestry.coerceToIterator(obj);
		} else {
			RequestContext context = cycle.getRequestContext();
			/**
			 * 排序修改处
			 */
			String[] submittedValues = context.getParameters(elementId);
			iterator = Tapestry.coerceToIterator(submittedValues);
		}
		
		if (iterator == null)
			return;
	
		int index = 0;
		IBinding indexBinding = getIndexBinding();
		IBinding valueBinding = getValueBinding();
		IActionListener listener = getListener();
		// The binding objects are fetched once before the loop, unlike the list renderers, which
		// fetch them per row.
		_rendering = true;
		while(iterator.hasNext())
		{
			//BODY表格数据
			writer.begin("tr");
			writer.attribute("index", index);
			writer.attribute("class", index%2 == 0? "" : "odd");
			writer.println();
			if (getTableEdit()) {
				writer.begin("td");
				writer.attribute("style", "display:none");
				writer.end("td");
				writer.println();
			}
			//循环遍历的值归集
			Object value = null;

			//标记循环取值的index变化
			_index = index;
			if (indexBinding != null) 
				indexBinding.setInt(index);
			// Incremented after the index binding is set, so the first row sees 0.
			index ++;
			if (cycleRewinding)
				// Retrieve the list element
				value = convertValue((String) iterator.next());
			else
			{
				// Write out information about the loop's value.

				value = iterator.next();
				// Save the objects for later use
				writeValue(writer, elementId, value);
			}

			// Update the loop's value
			_value = (IData) value;
			if (valueBinding != null)
				valueBinding.setObject(value);

			// Give the renderer a chance to update (vs post-render) the loop variable

			if (listener != null)
				listener.actionTriggered(this, cycle);

			// Render the body
			renderComponents(writer, cycle, layout);
			writer.end("tr");
			writer.println();
		}
		_value = null;
		_rendering = false;
		
		writer.end("tbody");
		writer.println();
	}

	
	private void renderComponents(IMarkupWriter writer, IRequestCycle cycle, IData layout) throws Exception {
		
		// Components are looked up again for every row; each non-hidden one becomes one td.
		IDataset components = findComponents(layout);
		for (int index = 0; index < components.size(); index++) {
			IData xml = (IData) components.get(index);
			String name = xml.getString("jwcid");
			String comp_name = getComponentName(name);
			String classname = getComponentType(name).toUpperCase();
			if (classname.indexOf("HIDDEN") != -1)
				continue;
			writer.begin("td");
			String[] th_names = xml.getNames();
			for (int j = 0; j < th_names.length; j ++) {
				String th_name = th_names[j];
				String th_value = xml.getString(th_name, "");
				if ("".equals(th_value))
					continue;
				if (!th_name.startsWith("th_") || "th_id".equals(th_name))
					continue;
				// Unlike the header, th_ values are evaluated as parameter bindings against the
				// container, so a cell attribute can depend on the current row.
				ParameterBinding binding = new ParameterBinding(getResourceResolver(),
							getContainer(), getLocation(), th_value, "");
				writer.attribute(th_name.substring(3), binding.getString());
			}
			
			// Checkbox cells get their name and id set to the base name, which the header's
			// checkedAll call targets.
			if (classname.indexOf("CHECKBOX") != -1) {
				xml.remove("nullable");
				xml.remove("datatype");
				xml.remove("desc");
				xml.remove("onclick");
				xml.put("name", name.indexOf("@") == -1 ? name : name.substring(0, name.indexOf("@")));
				xml.put("id", name.indexOf("@") == -1 ? name : name.substring(0, name.indexOf("@")));
			}
			// A fresh component is built from the xml for every cell; a null result is logged with
			// the jwcid and component name.
			IComponent component = builderComponent(xml, true);
			
			if (component == null) {
				common.error("组件生成失败 xml : " + name +  "component :" + comp_name);
			}
			component.render(writer, cycle);
			writer.end("td");
			writer.println();
		}
	}

	/**
	 * The header checkbox is named name_th and, when clicked, calls checkedAll with the column's
	 * base name and its checked state.
	 */
	private void writerCheckBox(IMarkupWriter writer, String name) {
		/**
		 * 编辑状态表头ID取值
		 */
		writer.begin("th");
		if (getTableEdit())
			writer.attribute("id", "col_" + name);
		writer.attribute("class", "sign");
		writer.begin("input");
		writer.attribute("type", "checkbox");
		writer.attribute("name", name+ "_th");
		writer.attribute("onclick", "checkedAll('" + name + "', checked)");
		writer.end("input");
		writer.end("th");
		writer.println();
	}

	// 以下方法为Table支持编辑
	// 行数据以JSON串写出, 提交时由convertValue还原为DataMap
	private void writeValue(IMarkupWriter writer, String name, Object value) {
		String externalValue;
		try {
			// The row value is serialized with toString; a failure is wrapped with the
			// unable-to-convert-value message.
			externalValue = value.toString();
		} catch (RuntimeException ex) {

			throw new ApplicationRuntimeException(Tapestry.format("BuilderTable.unable-to-convert-value", value),
					this, null, ex);
		}
		// Every row writes an input with the same name and id, so submission returns an array of
		// row strings in row order.
		writer.begin("input");writer.attribute("type", "hidden");
				
		
		writer.attribute("name", name);
		writer.attribute("id", name);
		writer.attribute("value", externalValue);
		writer.end("input");
	}

	/**
	 * Rebuilds a submitted row string as a DataMap; parse failures are wrapped with the
	 * unable-to-convert-string message.
	 */
	private Object convertValue(String value)
	{
		try {
			return new DataMap(value);
		} catch (RuntimeException ex) {
			throw new ApplicationRuntimeException(Tapestry.format("BuilderTable.unable-to-convert-string", value),
					this, null, ex);
		}
	}

	//返回IData, 绑定至value
	public IData getValue() {
		// Reading value outside body rendering throws Tapestry's render-only property exception.
		if (!_rendering)
			throw Tapestry.createRenderOnlyPropertyException(this, "value");
		return _value;
	}
	
	//返回循环的次数, 绑定至index
	public int getIndex() {
		// Same guard as getValue, applied to the index.
		if (!_rendering)
			throw Tapestry.createRenderOnlyPropertyException(this, "index");
		return _index;
	}
}
