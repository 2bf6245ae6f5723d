/*
 * Renders a single radio input, and only on the render pass. A null or empty value leaves the
 * value attribute out. Checked and disabled are written as attributes named after themselves, and
 * informal parameters are added last.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * Radio组件
 *
 */
public abstract class Radio extends BaseComponent {
 	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// Nothing is read back during rewind, so the component writes no markup then.
		if (cycle.isRewinding()) {
			return;
		}
		String value = getValue();
		boolean checked = isChecked();
		boolean disabled = isDisabled();

		writer.beginEmpty("input");
		writer.attribute("type", "radio");

		if (null != value && !"".equals(value)) {
			writer.attribute("value", value);
		}
		
		if (checked) {
			writer.attribute("checked", "checked");
		}
		
		if (disabled) {
			writer.attribute("disabled", "disabled");
		}

		renderInformalParameters(writer, cycle);
	}
	   
    /**
     * @return 值  
     */
    public abstract String getValue();
    
    /**
     * @return disabled
     */
    public abstract boolean isDisabled();
    
    /**
     * @return checked
     */
    public abstract boolean isChecked();
}
