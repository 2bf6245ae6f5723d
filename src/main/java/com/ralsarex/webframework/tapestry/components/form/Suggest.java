/*
 * Renders a text input together with an inline script that, on page load, builds a JavaScript
 * array of [value, text] pairs from the model and creates a Wade.component.Suggest on the input.
 * The entry renderComponent requires an enclosing Body and claims a form element id. It then calls
 * the three-argument renderComponent, which emits the script via renderScripts and then the input
 * via renderInput. The model may be an IDataset or an IPropertySelectionModel; the latter is first
 * turned into rows keyed DATA_ID and DATA_NAME by convertToDataset. During rewind only the element
 * id is claimed, and no submitted value is read.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.components.BaseFormComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

public abstract class Suggest extends BaseFormComponent {
	public abstract String getValue();

	public abstract void setValue(String value);

	public abstract Object getModel();

	abstract public String getValueField();

	abstract public String getTextField();

	abstract public boolean isDisabled();

	abstract public boolean isHidden();
	
	abstract public String getSkin();
	
	abstract public String getItemSelectAction();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// Ensure that we are wrapped inside a Body component.  It provides methods for including
		// stylesheets and scripts, and external resources, if necessary.

		Body body = Body.get(cycle);

		// Body is needed for addExternalScript, but it is only required on a render pass.
		if (!cycle.isRewinding() && body == null) {
			throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "Suggest"));
		}

		IForm form = getForm(cycle);
		boolean rewinding = form.isRewinding();

		// The cycle is rewinding a different form, so this component has nothing to do.
		if (!rewinding && cycle.isRewinding()) {
			return;
		}

		// 载入component/suggest.js文件
		if (body != null) body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/suggest.js"));

		// The id is claimed on both render and rewind so the form hands out ids in the same
		// sequence on each pass.
		String name = form.getElementId(this);

		if (null == name || "".equals(name)) {
			throw new ApplicationRuntimeException("Suggest component elementid can't be null");
		}

		if (rewinding) {
			return;
		}

		// Errors are logged rather than failing the page. The model checks in renderScripts run
		// before anything is printed, so a bad model leaves no output for this field.
		try {
			renderComponent(writer, cycle, name);
		} catch (Exception e) {
			// Rendering errors are logged and the field is left out of the page.
			log.error("ERROR: renderComponent " + name, e);
		}
	}

	/**
	 * 输出脚本
	 * @param writer
	 * @param cycle
	 * @param fieldName
	 */
	protected void renderScripts(IMarkupWriter writer, IRequestCycle cycle, String fieldName) {
		IDataset dataModel = null;
		String valueField = getValueField();
		String textField = getTextField();
		String itemSelectAction = getItemSelectAction();
		Object model = getModel();
		
		// A null model becomes an empty dataset, so it takes the IDataset branch and still needs
		// valueField.
		if (null == model) {
			model = new DatasetList();
		}
		
		if (null == model || model instanceof IDataset) {
			if (null == valueField || "".equals(valueField)) {
				throw new ApplicationRuntimeException("Suggest component "
						+ fieldName
						+ ": valueField parameter should be bound for "
						+ "model of type: com.ralsarex.appframework.data.IDataset.");
			}
			// With no textField, each row's label is its value.
			if (null == textField || "".equals(textField)) {
				textField = new String(valueField);
			}
			dataModel = (IDataset)model;
		} else if (model instanceof IPropertySelectionModel) {
			// These defaults are the keys that convertToDataset writes.
			if (null == valueField || "".equals(valueField)) {
				valueField = "DATA_ID";
			}
			if (null == textField || "".equals(textField)) {
				textField = "DATA_NAME";
			}

			dataModel = convertToDataset((IPropertySelectionModel)model);
		} else {
			throw new ApplicationRuntimeException("Suggest component "
					+ fieldName
					+ ": type of parameter model is no other than "
					+ "com.ralsarex.appframework.data.IDataset or "
					+ "org.apache.tapestry.form.IPropertySelectionModel."); 
		}

		writer.printRaw("\r\n<script language=\"javascript\" type=\"text/javascript\"><!--\r\n");
		writer.printRaw("System.onLoad(function(){\r\n");
		// Variable names carry fieldName so several Suggest components on one page get separate
		// variables.
		writer.printRaw("\r\nvar wade_sug_data_" + fieldName + "=[");
		// written counts the pairs already emitted so a comma goes before every pair but the
		// first. Rows with a null or empty value are skipped: values "A", "", "B" give
		// [["A",...],["B",...]].
		int written = 0;
		for (int i = 0; i < dataModel.size(); i++) {
			IData data = (IData)dataModel.get(i);
			String fieldValue = data.getString(valueField); 
			if (fieldValue == null || "".equals(fieldValue)) {
				continue;
			}
			if (written++ != 0) {
				writer.printRaw(",");
			}
			writer.printRaw("[");
			writer.printRaw("\"" + escapeScript(fieldValue) + "\"");
			// A missing label becomes an empty string, so each pair always has two elements.
			fieldValue = data.getString(textField);
			if (fieldValue == null) {
				fieldValue = "";
			}
			writer.printRaw(",\"" + escapeScript(fieldValue) + "\"");
			writer.printRaw("]");
		}
		writer.printRaw("];\r\n");
		writer.printRaw("var wade_sug_" + fieldName + "=new Wade.component.Suggest(\"" + fieldName + "\", wade_sug_data_" + fieldName + ",{\r\n");
		writer.printRaw("autoFocus: true});\r\n");
		// The action text becomes the body of the onItemSelect handler, which receives
		// selectedValue.
		if (null != itemSelectAction && !"".equals(itemSelectAction)) {
			writer.printRaw("wade_sug_" + fieldName + ".on(\"onItemSelect\",function(selectedValue){\r\n" + itemSelectAction + "\r\n});\r\n");
		}
        writer.printRaw("});\r\n");
		writer.printRaw("\r\n//--></script>\r\n");

	}

	/**
	 * 转义脚本字符串中的特殊字符
	 * @param str
	 * @return
	 */
	private String escapeScript(String str) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\': buf.append("\\\\"); break;
			case '"': buf.append("\\\""); break;
			case '\r': buf.append("\\r"); break;
			case '\n': buf.append("\\n"); break;
			case '<': buf.append("\\u003c"); break;
			case '>': buf.append("\\u003e"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * 输出输入框
	 * @param writer
	 * @param cycle
	 * @param fieldName
	 */
	protected void renderInput(IMarkupWriter writer, IRequestCycle cycle, String fieldName) {
		writer.beginEmpty("input");
		writer.attribute("type", "text");
		if (isDisabled()) {
			writer.attribute("disabled", "disabled");
		}
		writer.attribute("name", fieldName);
		writer.attribute("id", fieldName);
		writer.attribute("value", getValue());
		writer.attribute("class", "e_input");
		renderInformalParameters(writer, cycle);
		// closeTag finishes the empty input tag opened by beginEmpty.
		writer.closeTag();
	}

	protected void renderComponent(IMarkupWriter writer,
			IRequestCycle cycle, String fieldName) throws Exception {
		String skin = UtilFactory.getSkin(cycle, getSkin());
		// The ECL skin wraps the input in a one-cell table whose cell has class input. Both
		// branches emit the script before the input.
		if ("ECL".equals(skin)) {
			// 渲染脚本
			renderScripts(writer, cycle, fieldName);
			
			// 渲染自动补全文本框
			writer.begin("table");
			writer.begin("tr");
			writer.begin("td");
            writer.attribute("class", "input");
            renderInput(writer, cycle, fieldName);
            writer.end();
			writer.end();
			writer.end();
		}
		else {
			//渲染脚本
			renderScripts(writer, cycle, fieldName);
			// 渲染自动补全文本框
			renderInput(writer, cycle, fieldName);
		}
	}

	/**
	 * 转换IPropertySelectionModel对象为IDataset
	 * @param model
	 * @return
	 */
	private IDataset convertToDataset(IPropertySelectionModel model) {
		// Options with a null or empty value are dropped, matching the rows renderScripts skips.
		IDataset dataset = new DatasetList();
		int count = model.getOptionCount();
		for (int i = 0; i < count; i++) {
			IData data = new DataMap();
			String value = model.getValue(i);
			if (value == null || "".equals(value)) {
				continue;
			}
			data.put("DATA_ID", model.getValue(i));
			data.put("DATA_NAME", model.getLabel(i));

			dataset.add(data);
		}

		return dataset;
	}
}
