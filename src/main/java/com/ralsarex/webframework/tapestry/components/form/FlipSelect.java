/*
 * Renders a multiple-select listing every option of the model, with informal parameters on the
 * select tag. It writes nothing while the cycle rewinds and reads no submitted value.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class FlipSelect extends BaseComponent{

	/**
	 * 获得选项模型
	 */
	public abstract IPropertySelectionModel getModel();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		boolean isRewinding = cycle.isRewinding();
		IPropertySelectionModel model = this.getModel();
		
		if (!isRewinding)
		{
			// Render the start of the tag
			writer.begin("select");
			writer.attribute("multiple", "multiple");
			
			renderInformalParameters(writer, cycle);
			
			// A null model gives an empty select. Each option takes its value and its label from
			// the model at the same index.
			if(model != null){
				for(int i=0; i<model.getOptionCount(); i++){
					writer.begin("option");
					writer.attribute("value", model.getValue(i));
					writer.print(model.getLabel(i));
					writer.end();
				}
			}
			writer.end();
		}
		
	}

}
