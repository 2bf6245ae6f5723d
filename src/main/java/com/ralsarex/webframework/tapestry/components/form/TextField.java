/*
 * Renders a Tapestry text input that can show a partly starred-out value while still submitting
 * the real one. The two-argument renderComponent takes the field name from the fieldName parameter
 * or from the form's element id, writes nothing during rewind, and passes control to the
 * three-argument renderComponent. That method picks a layout from the skin and calls renderField.
 * When a mask length is set and the field is not a password field, renderField writes a hidden
 * input holding the real value under the field name. It also writes a visible input named
 * "masked_" + name that shows maskString's output, and inline script copies edits back to the
 * hidden input.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.AbstractFormComponent;
import org.apache.log4j.Logger;

public abstract class TextField extends AbstractFormComponent {

	public abstract String getSkin();

	public abstract String getEnterAction();

	public abstract String getFieldName();

	public abstract String getMaskType();

	public abstract int getMaskPosition();

	public abstract int getMaskLength();

	/**
	 * Masks characters with '*' and keeps the length; for example "13812345678" with position 3
	 * and length 4 becomes "138****5678". A non-positive length, a null or an empty input returns
	 * the input unchanged.
	 */
	private static String maskString(String str, String mask_type, int mask_position, int mask_length) {
		if (mask_length <= 0)
			return str;
		if (str == null || "".equals(str))
			return str;
		String masked_str = "";
		int i = 0;
		// The type "all" wins over every other setting and replaces each character with '*',
		// whatever the position or length.
		if ("all".equals(mask_type)) {
			for (i = 0; i < str.length(); i++) {
				masked_str = masked_str + "*";
			}
		} else if (mask_position > 0) {
			// A positive position masks indexes position through position+length-1 whatever the
			// type (other than "all"). Indexes past the end of the string are never reached, so an
			// oversized length only masks up to the end.
			for (i = 0; i < str.length(); i++) {
				if (i < mask_position || i >= mask_position + mask_length) {
					masked_str = masked_str + str.charAt(i);
				} else {
					masked_str = masked_str + "*";
				}
			}
		} else if ("start".equals(mask_type)) {
			// The type "start" with no positive position stars the first length characters. For
			// example, "13812345678" with length 3 gives "***12345678".
			for (i = 0; i < str.length(); i++) {
				if (i < mask_length) {
					masked_str = masked_str + "*";
				} else {
					masked_str = masked_str + str.charAt(i);
				}
			}
		} else {
			// mask the last mask_length characters, building the result from the end
			int len = str.length();
			// Any other type with a position of 0 or less ends up here. "13812345678" with length
			// 4 gives "1381234****", and a length at or above the string length stars every
			// character.
			for (i = len; i > 0; i--) {
				if (i > len - mask_length) {
					masked_str = "*" + masked_str;
				} else {
					masked_str = str.charAt(i - 1) + masked_str;
				}
			}
		}
		return masked_str;
	}

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		String name;

		IForm form = getForm(cycle);
		boolean rewinding = form.isRewinding();

		// A request that is rewinding some other form returns without touching this field.
		if (!rewinding && cycle.isRewinding())
			return;

		// The element id is requested before the rewind check, so the form is asked for an id on
		// both render and rewind.
		name = getFieldName() == null ? form.getElementId(this) : getFieldName();

		// While this form rewinds, nothing is written and no submitted value is read here.
		if (rewinding)
			return;

		try {
			renderComponent(writer, cycle, name);
		} catch (Exception e) {
			// Render failures are logged, and the field is left out of the page.
			Logger.getLogger(getClass()).error("ERROR: renderComponent " + name, e);
		}
	}

	protected void renderField(IMarkupWriter writer, IRequestCycle cycle, String fieldName) {
		boolean disabled = isDisabled();
		boolean hidden = isHidden();
		String value = getValue();
		String maskValue = "";
		String enterAction = getEnterAction();
		String mask_type = getMaskType();
		int mask_position = getMaskPosition();
		int mask_length = getMaskLength();
		// Password-style fields are never masked, so masking needs both a positive length and
		// hidden set to false.
		boolean masked = mask_length > 0 && !hidden;
		if (masked) {
			maskValue = maskString(getValue(), mask_type, mask_position, mask_length);
			// This hidden input keeps the real value under the field name, so that value is what
			// the form submits.
			writer.beginEmpty("input");
			writer.attribute("type", "hidden");
			writer.attribute("name", fieldName);
			writer.attribute("id", fieldName);
			writer.attribute("value", value);
			renderInformalParameters(writer, cycle);
			writer.closeTag();
		}
		writer.beginEmpty("input");
		writer.attribute("type", hidden ? "password" : "text");
		if (isDisabled()) {
			writer.attribute("disabled", "disabled");
		}
		// Giving the visible input a prefixed name keeps the starred text from being submitted
		// under the real field name.
		writer.attribute("name", masked ? "masked_" + fieldName : fieldName);
		writer.attribute("id", masked ? "masked_" + fieldName : fieldName);
		writer.attribute("value", masked ? maskValue : value);
		if (masked) {
			writer.attribute("maskValue", maskValue);
			writer.attribute("onfocus", "javascript:try{this.select();}catch(ex){}");
			// On blur, a non-empty value that differs from the mask replaces the hidden value.
			// Otherwise the masked text is restored, so the real value survives a focus with no
			// edit.
			writer.attribute("onblur", "javascript:if(this.value!='' && this.value!=this.getAttribute('maskValue')){document.getElementById('" + fieldName
					+ "').value=this.value;}else{this.value=this.getAttribute('maskvalue')}");
		}
		writer.attribute("class", "e_input");
		// Enter runs enterAction only on enabled fields, stopping the key event and returning the
		// expression's result.
		if (!disabled && enterAction != null) {
			writer.attribute("onkeypress", "if (window.event.keyCode == 13) { Wade.event.stopEvent(); return " + enterAction + "; }");
		}
		renderInformalParameters(writer, cycle);
		beforeCloseTag(writer, cycle);
		writer.closeTag();
	}

	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle, String fieldName) throws Exception {

		String skin = UtilFactory.getSkin(cycle, getSkin());

		// The "ECL" skin wraps the input in a one-cell table with class "input"; any other skin
		// writes the bare input.
		if ("ECL".equals(skin)) {
			writer.begin("table");
			writer.begin("tr");
			writer.begin("td");
			writer.attribute("class", "input");
			renderField(writer, cycle, fieldName);
			writer.end();
			writer.end();
			writer.end();
		} else {
			renderField(writer, cycle, fieldName);
		}
	}

	/**
	 * This hook is called after the informal parameters and before the input tag closes, so
	 * subclasses can add attributes; it does nothing here.
	 */
	protected void beforeCloseTag(IMarkupWriter writer, IRequestCycle cycle) {

	}

	public abstract boolean isHidden();

	public abstract boolean isDisabled();

	public abstract String getValue();

}
