/*
 * Renders a date text input, optionally followed by a calendar button, and copies the posted value
 * back into the value property when the form is submitted. renderComponent resolves the field
 * name, adds the calendar script to the page body and hands markup to the skin-aware overload,
 * which calls renderField and renderTrigger. Ids built from the name (WRAP_CAL_ and IMG_CAL_) tie
 * the input, its button cell and the client-side calendar together. Rendering and read-back use
 * the same name, so both phases must resolve it the same way.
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

public abstract class DateField extends BaseFormComponent{

	//-------------------------------------------------------------------
	
	/**
	 * 获得日期格式
	 */
	public abstract String getFormat();
	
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
	 * 该控件是否禁用
	 */
	public abstract boolean isDisabled();
	
	/**
	 * 该控件是否只读
	 */
	public abstract boolean isReadOnly();
	
	/**
	 * 该控件是否隐藏
	 */
	public abstract boolean isHidden();
	
	/**
	 * 该控件ID
	 */
	public abstract String getFieldName();
	
	/**
	 * 获得页面显示的皮肤
	 */
	public abstract String getSkin();
	
	/**
	 * 是否显示日历按钮
	 * @return
	 */
	public abstract boolean isShowImg();
	
	/**
	 * 是否保持焦点
	 * @return
	 */
	public abstract boolean isHoldAction();
	
	/**
	 * 是否自动补全
	 * @return
	 */
	public abstract boolean isAutoComplete();
	/**
	 * 渲染组件,提交时取回页面的值
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		
		IForm form = getForm(cycle);
		// An explicit fieldName wins; otherwise the form assigns an element id. The same name is
		// used when rendering and when reading the request parameter, so the two must agree.
		String name = getFieldName() == null ? form.getElementId(this) : getFieldName();
		boolean disabled = this.isDisabled();
		try{
			
			if (!cycle.isRewinding())
			{
				Body body = Body.get(cycle);
				
				// The calendar script is registered on the Body, so the component cannot work
				// outside one and stops here with a formatted error.
				if (body == null) 
					throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "DateField"));
				
				// Include the script.
				body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/calendar.js"));
				// Render it
				renderComponent(writer, cycle, body, name);
			}
			
			// Read-back happens only while the form rewinds. A disabled field keeps its current
			// value, because browsers do not submit disabled inputs.
			if (!form.isRewinding())
				 return;
			
			 if (disabled)
				 return;
	
			String par = cycle.getRequestContext().getParameter(name);
			// A missing or empty parameter leaves the existing value untouched, so submitting an
			// empty string does not clear the field.
			if (par == null || "".equals(par)) return;
			 setValue(par);
		}catch(Exception e){
			// Any failure, including the missing-Body exception, goes to common.error instead of
			// propagating to the caller.
			common.error(e);
		}
	}
	
	/**
	 * 按皮肤渲染输入框和日历按钮
	 * 
	 * @param writer
	 * @param cycle
	 * @param body
	 * @param name
	 * @throws Exception
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle, Body body, String name) throws Exception{
		// UtilFactory works out the effective skin from the cycle and the skin parameter. Only the
		// exact string ECL selects the table layout.
		String skin = UtilFactory.getSkin(cycle, this.getSkin());	
		boolean disabled = isDisabled();
		//如果发现是目标框架,通用ECL风格
		if("ECL".equals(skin)){
			writer.begin("table");
			writer.begin("tr");
			//--------------------------------------------
			writer.begin("td");
			writer.attribute("class", "input");
				renderField(writer, cycle, name);
			writer.end();
			//-----------------------------------------------
			if(!disabled && isShowImg()){
				writer.begin("td");
				writer.attribute("class", "fct");
				writer.attribute("id", "WRAP_CAL_"+name);
					renderTrigger(writer,body, name );
				writer.end();
			}
			// These two end calls close tr and then table. The input and the anchor were begun
			// with beginEmpty, so they need no end call.
			writer.end();
		writer.end();
		writer.printRaw("\r\n<script type=\"text/javascript\"><!--\r\n");
		// On page load this registers the calendar with the field name and the holdAction and
		// autoComplete flags. The guard means nothing happens if Wade is undefined.
		writer.printRaw("System.onLoad(function(){if(typeof(Wade)!=\"undefined\"){Wade.component.CalendarManager.addCalendar('"+name+"',"+String.valueOf(isHoldAction())+","+String.valueOf(isAutoComplete())+");}});");
		writer.printRaw("\r\n//--></script>\r\n");
		}else{
			// Render the start of the tag
			renderField(writer, cycle, name);
			// If viewing, render the image.
			if(!disabled)
				renderTrigger(writer,body, name );
		}
	}
	
	/**
	 * 渲染日期输入框
	 * 
	 * @param writer
	 * @param cycle
	 * @param name
	 * @throws Exception 
	 */
	protected void renderField(IMarkupWriter writer, IRequestCycle cycle, String name
			) throws Exception{	
		String value = this.getValue();
		String min = this.getMin();
		String max = this.getMax();
		String format = getFormat();
		// A null or empty format falls back to yyyy-MM-dd. That same format is written as an
		// attribute and is also used to convert value, min and max.
		if(format == null || "".equals(format)){
			format = "yyyy-MM-dd";
		}
		boolean readOnly = isReadOnly();
		boolean disabled = isDisabled();
		boolean hidden = isHidden();
		
		// Render the start of the tag
		writer.beginEmpty("input");
		writer.attribute("type", "text");
		writer.attribute("id", name);
		writer.attribute("name", name);
		writer.attribute("format", format);
		writer.attribute("datatype", "date");
		writer
		.attribute("ctrlName", "WRAP_CAL_" + name);

		// Empty strings are treated like null, so no value, min or max attribute is written for
		// them.
		if (value != null && !"".equals(value)){
			writer.attribute("value", common.decodeTimestamp(format, value));
		}
		if (min != null && !"".equals(min)){
			writer.attribute("min", common.decodeTimestamp(format, min));
		}
		if (max != null && !"".equals(max)){
			writer.attribute("max", common.decodeTimestamp(format, max));
		}

		if (disabled) writer.attribute("disabled", "disabled");
		if (readOnly) writer.attribute("readOnly", "readOnly");
		if(hidden) writer.attribute("style", "display:none");
		// Informal parameters come last, so they are added to the input after the built-in
		// attributes.
		renderInformalParameters(writer, cycle);

		// We don't close the tag because we'll follow with an
		// <img> or <a>.
	}
	
	
	/**
	 * 渲染日历按钮
	 * 
	 * @param writer
	 * @param body
	 * @param name
	 * @throws Exception 
	 */	
	protected void renderTrigger(IMarkupWriter writer, Body body, String name
			) throws Exception{
		boolean hidden = this.isHidden();
		// Nothing is written unless showImg is set, so with it off the non-ECL layout shows only
		// the input.
		if(this.isShowImg()){
			writer.beginEmpty("a");
			writer.attribute("href", "javascript:void(0)");
			writer.attribute("id", "IMG_CAL_"+name);
			writer.attribute("class", "e_buttonDate");
			if(hidden)
				writer.attribute("style", "display:none");
		}
	}
	
}
