package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseFormComponent;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;

/**
 * Component of inputting money form.
 * The <tt>scale</tt> attribute divides the value, min and max before
 * they are shown.
 */
public abstract class MoneyField extends BaseFormComponent {
	
	/**
	 * Initial information for form.
	 * 
	 * @return String in parameter
	 */
	public abstract String getValue();

	/**
	 * Sets the value of the field in the form.
	 * 
	 * @param value money string
	 */
	public abstract void setValue(String value);
	
	/**
	 * format initial information for form.
	 * 
	 * @return String in parameter
	 */
	public abstract String getFormat();
	
	/**
	 * the scale the money values are divided by for display.
	 * 
	 * @return int in parameter
	 */
	public abstract int getScale();
	
	/**
	 * The minnum limits input in the form only allow the DOUBLE or LONG or INT data.
	 * 
	 * @return String in parameter
	 */
	public abstract String getMin();
	
	/**
	 * The maxnum limits input in the form only allow the DOUBLE or LONG or INT data.
	 * 
	 * @return String in parameter
	 */
	public abstract String getMax();
	
	/**
	 * The switch of this component using in the form.
	 * 
	 * @return boolean 
	 */
	public abstract boolean isDisabled();
	
	/**
	 * The switch of this component using in the form.
	 * 
	 * @return boolean 
	 */
	public abstract boolean isReadOnly();
	
	/**
	 * The action returned on pressing enter in the form.
	 * 
	 * @return String in parameter
	 */
	public abstract String getEnterAction();
	
	/**
	 * field name.
	 * 
	 * @return String in parameter
	 */
	public abstract String getFieldName();

	/**
	 * overriding from abstract class  to render in the form.
	 * 
	 * @param writer IMarkupWriter oject
	 * @param cycle IRequestCycle object
	 */
	protected void renderComponent(final IMarkupWriter writer,
			final IRequestCycle cycle) {
		IForm form = getForm(cycle);
		// Without a fieldName parameter the form allocates the element id, and that id serves as
		// both id and name.
		String name = getFieldName() == null ? form.getElementId(this)
				: getFieldName();
		boolean disabled = this.isDisabled();
		boolean readOnly = this.isReadOnly();
		String enterAction = this.getEnterAction();

        try {
            if (!cycle.isRewinding()) {
                // A MoneyField outside a Body throws here. The exception is caught and logged
                // below, so no input is written.
                Body body = Body.get(cycle);

                if (body == null) {
                    throw new ApplicationRuntimeException(Tapestry.format(
                            "must-be-contained-by-body", "MoneyField"));
                }
                String value = this.getValue();
                String format = this.getFormat();
                // A null or empty format falls back to "0.00".
                format = (format == null) || ("".equals(format)) ? "0.00" : format;
                int scale = this.getScale();
                String min = this.getMin();
                String max = this.getMax();
    			
        		//money moneytextfield
        		writer.beginEmpty("input");
        		writer.attribute("datatype", "numeric");
        		writer.attribute("id", name);
        		writer.attribute("name", name);
                writer.attribute("format", format);
                writer.attribute("scale", scale);
        		if(value != null && !"".equals(value)){
        			// Shown values are divided by scale first: value "12345" with scale 100 passes
        			// 123.45 to formatDecimal. Min and max are divided the same way. Non-numeric
        			// text throws NumberFormatException, which stops rendering and is logged.
        			writer.attribute("value", common.formatDecimal(format, Double.parseDouble(value)/scale));
                    // The red style depends on the raw value text starting with "-", not on the
                    // formatted result.
                    if(value.startsWith("-")){
                    	writer.attribute("style", "color:red;");
                    }
        		}
                if((min != null) && !"".equals(min)){
                	writer.attribute("min", common.formatDecimal(format, Double.parseDouble(min)/scale));
                }
                if((max != null) && !"".equals(max)){
                	writer.attribute("max", common.formatDecimal(format, Double.parseDouble(max)/scale));
                }
        		if(disabled){
        			writer.attribute("disabled", "disabled");
        		}
        		if(readOnly){
        			writer.attribute("readOnly", "readOnly");
        		}
        		if (!disabled && !readOnly && enterAction != null) {
					writer.attribute("onkeypress", "if (window.event.keyCode == 13) { "
							+ "Wade.event.stopEvent(); return "+enterAction+"; }");
				}

                this.renderInformalParameters(writer, cycle);
    			
            }
            // When another form is being rewound, nothing is read back.
            if (!form.isRewinding()) {
            	return;
    		}
            // Disabled fields are skipped on rewind; browsers do not submit disabled inputs.
            if(disabled){
            	return;
            }
            String value = cycle.getRequestContext().getParameter(name);
            // A missing or empty parameter leaves the current value unchanged. Otherwise the
            // submitted text is stored exactly as received.
            if (value != null && !"".equals(value)) {
            	this.setValue(value);
            }
        } catch (Exception e) {
            common.error(e);
        }
	}
	
}
