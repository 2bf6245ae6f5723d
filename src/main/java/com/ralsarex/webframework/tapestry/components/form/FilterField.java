/*
 * Renders a filter input pair, a hidden field holding the value and a visible text box holding the
 * text, followed by a template rendered by the base class, and loads the filterfield script into
 * the page body. Before any markup, setParams trims the data source to at most maxrows rows and
 * sets the field and text names. This way the inputs and the template see the same names and rows.
 * Custom event handlers are attached to the text box from three parallel ||-separated lists.
 * Nothing happens while the cycle rewinds, so submitted values are not read back here.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.components.BaseTempletComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

public abstract class FilterField extends BaseTempletComponent{
	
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
	 * 获得页面文字部分
	 */
	public abstract String getText();
	
	/**
	 * 设置Text
	 * @param text
	 */
	public abstract void setText(String text);
	
	/**
	 * 修改的前台ID
	 * @return
	 */
	public abstract String getFieldName();
	
	/**
	 * 修改的前台ID
	 */
	public abstract void setFieldName(String FieldName);
	
	/**
	 * 文字框的名称
	 * @return
	 */
	public abstract String getTextName();
	
	/**
	 * 文字框的名称
	 */
	public abstract void setTextName(String textName);
	
	/**
	 * 数据集
	 * @return
	 */
	public abstract IDataset getSource();
	
	/**
	 * 数据集
	 */
	public abstract void setSource(IDataset source);
	
	/**
	 * 获得值列
	 * @return
	 */
	public abstract String getColValue();
	
	/**
	 * 获得值列
	 */
	public abstract void setColValue(String colValue);
	
	/**
	 * 获得文字
	 * @return
	 */
	public abstract String getColText();
	
	/**
	 * 获得文字
	 */
	public abstract void setColText(String colText);
	
	/**
	 * 是否禁用
	 * @return
	 */
	public abstract boolean isDisabled();
	
	/**
	 * 是否只读
	 * @return
	 */
	public abstract boolean isReadOnly();
	
	/**
	 * 皮肤
	 * @return
	 */
	public abstract String getSkin();
	
	/**
	 * 是否使用枚举
	 * 
	 */
	public abstract String getPart();
	
	/**
	 * 高度
	 *
	 */
	public abstract String getHeight();
	
	/**
	 * 自定义事件脚本,多个用||分隔
	 *
	 */
	public abstract String getEvent();
	
	/**
	 * 获得事件名称,多个用||分隔
	 *
	 */
	public abstract String getEventName();
	
	/**
	 * 是否控制事件,多个用||分隔
	 *
	 */
	public abstract String getEventCtrl();
	
	/**
	 * 最大记录数
	 *
	 */
	public abstract String getMaxrows();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// Without a fieldName, the component's extended id is used as the name.
		String name = getFieldName() == null ? this.getExtendedId() : getFieldName();
		try{
			if (!cycle.isRewinding())
			{

				Body body = Body.get(cycle);
				
				// The script is added to the Body, so the component must sit inside one. Otherwise
				// the exception goes to common.error and nothing is rendered.
				if (body == null) 
					throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "FilterField"));
				
				// Include the script.
				body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/filterfield.js"));
				//设置内部参数
				setParams(name);
				// Render it
				renderComponent(writer, cycle, name);
				//渲染模板部分
				super.renderComponent(writer, cycle);
			}
		}catch(Exception e){
			// Any failure during setup or rendering, including a non-numeric maxrows, is passed to
			// common.error instead of propagating.
			common.error(e);
		}
	}
	
	/**
	 * 数据集超出maxrows时只保留前maxrows条,并设置字段名和文字框名称
	 * @param name
	 */
	private void setParams(String name) throws Exception{
		//最大记录数,默认20
		int maxrows = Integer.parseInt(this.getMaxrows()==null?"20":this.getMaxrows());
		// maxrows defaults to 20 when null. A source with 35 rows and maxrows 20 is replaced by a
		// new DatasetList holding rows 0 to 19. A source of 20 rows or fewer is kept as it is.
		if(this.getSource()!=null && this.getSource().size()>maxrows){
			IDataset source = new DatasetList();
			for(int i=0; i<maxrows; i++){
				source.add(this.getSource().get(i));
			}
			this.setSource(source);
		}
		// The resolved name is written back into fieldName, and textName defaults to TEXT_ plus
		// the name, so later getters return these values.
		this.setFieldName(name);
		this.setTextName(this.getTextName()==null?"TEXT_"+name:this.getTextName());
	}
	
	
	/**
	 * 按皮肤渲染输入框
	 * 
	 * @param writer
	 * @param cycle
	 * @param fieldName
	 * @throws Exception
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle, String fieldName) throws Exception{
		
		String skin = UtilFactory.getSkin(cycle, this.getSkin());
		
		// Only the ECL skin wraps the inputs in a one-cell table with the input class. Other skins
		// write the inputs bare.
		if("ECL".equals(skin)){
			//如果发现是目标框架,通用ECL风格
			writer.begin("table");
			writer.begin("tr");
			//--------------------------------------------
			writer.begin("td");
			writer.attribute("class", "input");
				renderField(writer, cycle, fieldName);
			writer.end("td");
			//-----------------------------------------------
			writer.end("tr");
			writer.end("table");
		}else{
			// Render the start of the tag
			renderField(writer, cycle, fieldName);
		}

	}
	
	/**
	 * 渲染隐藏的值框和文字框
	 * 
	 * @param writer
	 * @param cycle
	 * @param fieldName
	 * @throws Exception 
	 */
	private void renderField(IMarkupWriter writer, IRequestCycle cycle, String fieldName
			) throws Exception{	
		
		boolean readOnly = isReadOnly();
		boolean disabled = isDisabled();
		String maxrows = this.getMaxrows();
		maxrows = maxrows==null?"20":maxrows;
		String event = this.getEvent();
		String eventName = this.getEventName()==null?"onkeyup":this.getEventName();
		String eventCtrl = this.getEventCtrl()==null?"false":this.getEventCtrl();
		
		// The OPT_ fallback applies only if textName is still null. On the path through
		// renderComponent, setParams has already set it.
		String textName = this.getTextName()==null?"OPT_"+fieldName:this.getTextName();
		// Render the start of the tag
		writer.beginEmpty("input");
		writer.attribute("type", "text");
		writer.attribute("id", fieldName);
		writer.attribute("name", fieldName);
		writer.attribute("value", this.getValue());
		writer.attribute("maxrows", maxrows);
		// The hidden input carries the value under fieldName. The visible input below carries the
		// text under textName and receives every attribute written after it.
		writer.attribute("style", "display:none");
		// Render the start of the tag
		writer.beginEmpty("input");
		writer.attribute("type", "text");
		writer.attribute("id", textName);
		writer.attribute("name", textName);
		writer.attribute("maxrows", maxrows);
		writer.attribute("value", this.getText());
		
		// The three lists are split on a literal || and paired by index. For example, event
		// doA()||doB(), eventName onkeyup||onblur and eventCtrl true||false wraps doA() in
		// keyEventBefore on onkeyup and attaches doB() directly to onblur.
		String[] events = event.split("\\|\\|");
		String[] eventNames = eventName.split("\\|\\|");
		String[] eventCtrls = eventCtrl.split("\\|\\|");
		
		// If the list lengths differ, no event attributes are written and the mismatch is logged.
		// With the defaults, a single event goes to onkeyup without the wrapper.
		if((events.length==eventNames.length) && (events.length==eventCtrls.length)){
			for(int i=0; i<events.length; i++){
				//判断是否需要控制全部事件的中断
				if("true".equals(eventCtrls[i])){
					//对事件进行全局性调用
					writer.attribute(eventNames[i], "Wade.component.filterfield.keyEventBefore('"+fieldName+"', '"+textName+"', '"+eventNames[i]+"', '"+events[i]+"');");
					//----------------------------------------------------------------------------
				}else{
					//保留现场,事件正常组装
					writer.attribute(eventNames[i], events[i]);
				}
			}
		}else{
			common.error("FilterField 参数个数不匹配 ! fieldName:"+fieldName+"; event:"+event+"; eventName:"+eventName+"; eventCtrl:"+eventCtrl);
		}

		// disabled, readOnly and informal parameters land on the visible text input, because it is
		// the element currently open.
		if (disabled) writer.attribute("disabled", "disabled");
		
		if (readOnly) writer.attribute("readOnly", "readOnly");

		renderInformalParameters(writer, cycle);
		
	}

}
