/*
 * Renders an upload control made of three parts: a container element that describes the upload
 * settings, a hidden input holding the stored value, and, when the field is editable, a trigger
 * link that opens an upload dialog through the client-side uploadField script. On render, the
 * two-argument renderComponent requires an enclosing Body, registers the script, writes the markup
 * and queues an initialization call that carries the delete flag. On form rewind, it copies the
 * submitted parameter back through setValue. The ECL skin lays out the field and trigger in table
 * cells; other skins use a div.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseFormComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

public abstract class UploadField extends BaseFormComponent {

	public abstract String getValue();

	public abstract void setValue(String value);

	public abstract String getUploadPath();

	public abstract int getFileTotal();

	public abstract boolean isReserved();

	public abstract boolean isRecord();

	public abstract boolean isDisabled();

	public abstract boolean isReadOnly();

	public abstract String getFieldName();

	public abstract String getSkin();

	public abstract String getClassName();

	public abstract boolean isExtension();

	public abstract String getFtp();

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		boolean disabled;
		String name;
		IForm form = getForm(cycle);
		// An explicit fieldName wins; otherwise the form supplies an id. That name is used for the
		// hidden input and as the suffix of every related element id.
		name = getFieldName() == null ? form.getElementId(this) : getFieldName();
		disabled = isDisabled();
		boolean readOnly = isReadOnly();
		// Files may be deleted only when the field is neither disabled nor read-only, the same
		// condition that decides whether a trigger is drawn.
		boolean isdelete = !disabled && !readOnly;
		try {
			if (!cycle.isRewinding()) {
				Body body = Body.get(cycle);

				if (body == null) {
					// Without a Body there is nowhere to register the scripts, so rendering stops
					// with an exception, which the catch below receives.
					throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "UploadField"));
				}
				body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/uploadfield.js"));
				renderComponent(writer, cycle, name);
				// The initialization script is queued after the markup is written, and it names
				// this field so the client code can find its elements.
				body.addInitializationScript("Wade.component.uploadField.setUploadFieldContent('" + name + "', " + isdelete + ");");
			}
			if (form.isRewinding()) {
				String value = cycle.getRequestContext().getParameter(name);
				// A missing or empty parameter leaves the current value in place, so a submission
				// without a value never clears it.
				if (value != null && !"".equals(value)) {
					setValue(value);
				}
			}
		} catch (Exception e) {
			common.error(e);
		}
	}

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle, String name) throws Exception {
		String skin = UtilFactory.getSkin(cycle, getSkin());
		boolean disabled = isDisabled();
		boolean readOnly = isReadOnly();
		if ("ECL".equals(skin)) {
			writer.begin("table");
			writer.begin("tr");
				writer.begin("td");
				writer.attribute("class", "input");
				renderField(writer, cycle, name, skin);
				writer.end();
				if (!disabled && !readOnly) {
					writer.begin("td");
					writer.attribute("class", "fct");
					// This cell id matches the ctrlName attribute written on the hidden input,
					// which ties the trigger cell to the stored value in the page.
					writer.attribute("id", "POP_WRAP_" + name);
						renderTrigger(writer, name);
					writer.end();
				}
			writer.end();
			writer.end();
		} else {
			writer.begin("div");
			writer.attribute("class", "nr_upload");
				renderField(writer, cycle, name, skin);
				if (!disabled && !readOnly) {
					renderTrigger(writer, name);
				}
			writer.end();
		}
	}

	protected void renderField(IMarkupWriter writer, IRequestCycle cycle, String name, String skin) throws Exception {
		String value = getValue();
		String className = getClassName();
		boolean reserved = isReserved();
		boolean record = isRecord();
		int fileTotal = getFileTotal();
		if ("ECL".equals(skin)) {
			writer.begin("ul");
			if (className != null)
				writer.attribute("class", className + " upload");
		} else {
			writer.begin("span");
			if (className != null)
				writer.attribute("class", "nr_uploadInput " + className);
			else
				writer.attribute("class", "nr_uploadInput");
		}
		writer.attribute("id", "UPLOAD_DIV_" + name);
		// The upload settings are written as custom attributes on the container for the client
		// script to read; fileTotal is written only when it is positive.
		writer.attribute("uploadPath", getUploadPath());
		writer.attribute("reserved", reserved);
		writer.attribute("record", record);
		writer.attribute("ftp", getFtp());
		if (fileTotal > 0)
			writer.attribute("fileTotal", fileTotal);
		renderInformalParameters(writer, cycle);
		writer.end();
		writer.beginEmpty("input");
		writer.attribute("type", "hidden");
		writer.attribute("id", name);
		writer.attribute("name", name);
		writer.attribute("ctrlName", "POP_WRAP_" + name);
		if (value != null)
			writer.attribute("value", value);
		renderInformalParameters(writer, cycle);
	}

	protected void renderTrigger(IMarkupWriter writer, String name) throws Exception {
		writer.beginEmpty("a");
		writer.attribute("href", "javascript:void(0)");
		writer.attribute("id", "UPLOAD_IMG_" + name);
		writer.attribute("class", "e_buttonUpload");
		writer.attribute("onfocus", "this.blur();");
		// The extension flag is written as the text "true" or "false".
		writer.attribute("extension", String.valueOf(isExtension()));
		writer.attribute("onclick", "return Wade.component.uploadField.popupUploadDialog('" + name + "');");
	}
}
