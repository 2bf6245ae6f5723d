/*
 * Renders an integer input with up and down buttons, and copies the posted number back into value
 * when the form rewinds. renderComponent resolves the name, loads the flipfield script into the
 * Body and calls the skin-aware overload. That overload lays out renderField and renderTrigger
 * either in an ECL table or in an nr_flip div. Ids built from the name (FLIP_WRAP_, FLIP_UP_ and
 * FLIP_DOWN_) link the input to its buttons for the client script. The same name is used to read
 * the submitted parameter.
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

public abstract class FlipField extends BaseFormComponent{
	
	/**
	 * 获得页面的值
	 */
	public abstract String getValue();
	
	/**
	 * 设置Value
	 * @param value
	 */
	public abstract void setValue(String value);
	
	/**
	 * 获得最小值
	 */
	public abstract String getMin();

	/**
	 * 获得最大值
	 */
	public abstract String getMax();

	/**
	 * 获得degree属性
	 */
	public abstract int getDegree();

	/**
	 * 该控件是否禁用
	 */
	public abstract boolean isDisabled();
	
	/**
	 * 该控件是否只读
	 */
	public abstract boolean isReadOnly();
	
	/**
	 * 获得页面显示的皮肤
	 */
	public abstract String getSkin();
	
	/**
	 * 获得css
	 */
	public abstract String getClassName();
	
	/**
	 * 该控件ID
	 */
	public abstract String getFieldName();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		IForm form = getForm(cycle);
		// An explicit fieldName wins over the form's element id. Rendering and read-back must
		// resolve the same name.
		String name = getFieldName() == null ? form.getElementId(this) : getFieldName();
		boolean disabled = this.isDisabled();
		
		try{
			if (!cycle.isRewinding())
			{

				Body body = Body.get(cycle);
				
				if (body == null) 
					throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "FlipField"));
				
				// Include the script.
				body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/flipfield.js"));
				// Render it
				renderComponent(writer, cycle, name);

			}

			if (!form.isRewinding())
				return;

			 // A disabled field is not read back, and a missing or empty parameter leaves the
			 // current value as it is.
			 if (!disabled){
				 String par = cycle.getRequestContext().getParameter(name);
				 if (par == null || "".equals(par)) return;
				 setValue(par);
			 }
				
		}catch(Exception e){
			// Failures, including a missing Body, go to common.error instead of propagating to the
			// caller.
			common.error(e);
		}
	}
	
	/**
	 * 按皮肤渲染输入框和增减按钮
	 * 
	 * @param writer
	 * @param cycle
	 * @param name
	 * @throws Exception
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle, String name) throws Exception{
		String skin = UtilFactory.getSkin(cycle, this.getSkin());
		
		boolean disabled = isDisabled();
		
		//如果发现是目标框架,通用ECL风格
		if("ECL".equals(skin)){
			writer.begin("table");
			writer.begin("tr");
			//--------------------------------------------
			writer.begin("td");
			writer.attribute("class", "input");
				renderField(writer, cycle, name, skin);
			writer.end();
			//-----------------------------------------------
			if(!disabled){
				writer.begin("td");
				writer.attribute("class", "fct");
				writer.attribute("id", "FLIP_WRAP_"+name);
					renderTrigger(writer, name );
				writer.end();
			}
			writer.end();
		writer.end();
		}else{
			//-------------------------------------------------------------------------------------
			writer.begin("div");
			writer.attribute("class", "nr_flip");
			renderField(writer, cycle, name, skin);
			// If viewing, render the image.
			if(!disabled)
				renderTrigger(writer, name );
			// This closes the nr_flip div. The input and anchors were begun with beginEmpty, so
			// they need no end call of their own.
			writer.end();
			//--------------------------------------------------------------------------------------
		}
	}
	
	/**
	 * 渲染数值输入框
	 * 
	 * @param writer
	 * @param cycle
	 * @param name
	 * @param skin
	 * @throws Exception 
	 */
	protected void renderField(IMarkupWriter writer, IRequestCycle cycle, String name, String skin
			) throws Exception{	
		String value = this.getValue();
		int degree = this.getDegree();
		String min = this.getMin();
		String max = this.getMax();
		String className = this.getClassName();
		boolean readOnly = isReadOnly();
		boolean disabled = isDisabled();

		// Render the start of the tag
		writer.beginEmpty("input");
		writer.attribute("type", "text");
		writer.attribute("datatype", "integer");
		writer.attribute("id", name);
		writer.attribute("name", name);
		writer.attribute("degree", degree);
		writer
		.attribute("ctrlName", "FLIP_WRAP_" + name);
		
		// ECL uses className alone and writes no class when it is null. Other skins always include
		// nr_flipInput, placed before any className.
		if("ECL".equals(skin)){
			if(className!=null){
				writer.attribute("class", className);
			}
		}else{
			if(className!=null){
				writer.attribute("class", "nr_flipInput "+className);
			}else{
				writer.attribute("class", "nr_flipInput");
			}
		}
		
		String minRange = "...";
		String maxRange = "...";

		// A value starting with a minus sign, such as -5, is styled red.
		if (value != null && !"".equals(value)){
			writer.attribute("value", value);
			if(value.startsWith("-"))
				writer.attribute("style", "color:red;");
		}
		if (min != null && !"".equals(min)){
			writer.attribute("min", min);
			minRange = min;		
		}
		if (max != null && !"".equals(max)){
			writer.attribute("max", max);
			maxRange = max;
		}
		// The title shows the allowed range, with ... standing in for a missing bound. For
		// example, min 1 and no max gives the title "1 to ...".
		writer.attribute("title", minRange + " to " + maxRange);

		if (disabled) writer.attribute("disabled", "disabled");
		if (readOnly) writer.attribute("readOnly", "readOnly");

		// The key handler is attached only when the field is editable, so readOnly or disabled
		// inputs get no onkeydown.
		if(!disabled && !readOnly){
			writer.attribute("onkeydown", "if (!Wade.component.flipField.flipKeyDown(name)) return false;");
		}

		renderInformalParameters(writer, cycle);

	}
	
	/**
	 * Writes two anchors, up then down, each with its own id. When the field is enabled, each
	 * anchor also gets an onmousedown call that passes the field name and the direction to the
	 * client script.
	 */
	protected void renderTrigger(IMarkupWriter writer, String name
			) throws Exception{
		boolean disabled = isDisabled();
		//----------------------------------------------
		//添加加的button
		writer.beginEmpty("a");
		writer.attribute("href", "javascript:void(0)");
		writer.attribute("id", "FLIP_UP_"+name);
		writer.attribute("class", "e_buttonFlipAdd");
		writer.attribute("style", "display:block;");
		if(!disabled){
			writer.attribute("onmousedown", "if (!Wade.component.flipField.flipMouseDown(this, '"+name+"', 'up')) return false;");
		}
		//添加减的button
		writer.beginEmpty("a");
		writer.attribute("href", "javascript:void(0)");
		writer.attribute("id", "FLIP_DOWN_"+name);
		writer.attribute("class", "e_buttonFlipReduce");
		writer.attribute("style", "display:block;");
		if(!disabled){
			writer.attribute("onmousedown", "if (!Wade.component.flipField.flipMouseDown(this, '"+name+"', 'down')) return false;");
		}
	}
	
}
