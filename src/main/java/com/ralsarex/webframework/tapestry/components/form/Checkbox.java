/*
 * Writes a single checkbox input tag. The value attribute appears only when the value is
 * non-empty, checked and disabled appear only when true, and informal parameters go on the same
 * tag. During a rewind it returns at once, so no submitted state is read.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class Checkbox extends BaseComponent {
	public abstract String getValue();
	
	public abstract boolean isChecked();
	
	public abstract boolean isDisabled();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		boolean rewinding = cycle.isRewinding();
		if(rewinding) {
			return;
		}
		
		String value = getValue();
		boolean checked = isChecked();
		boolean disabled = isDisabled();
		
		writer.beginEmpty("input");
		writer.attribute("type","checkbox");
		if(value!=null && !"".equals(value)) {
			writer.attribute("value",value);
		}
		if(checked) {
			writer.attribute("checked","checked");
		}
		if(disabled) {
			writer.attribute("disabled","disabled");
		}
		renderInformalParameters(writer,cycle);
	}
}
