/*
 * Renders a select of consecutive numbers from min to max, such as years or yyyyMM months, and
 * copies the posted choice back into value when the form rewinds. getFillValue zero-pads each
 * option value to the width of the larger bound. isAvailDate filters six-digit numbers so that
 * only months 01 to 12 appear. In read-only mode the select holds a single selected option instead
 * of the range.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseFormComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class DateSelect extends BaseFormComponent{
	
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
	 * 获得页面的title值,一般为 如：---请选择---
	 */
	public abstract String getTitle();
	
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
	 * 该控件ID
	 */
	public abstract String getFieldName();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		IForm form = getForm(cycle);
		String name = getFieldName() == null ? form.getElementId(this) : getFieldName();
		boolean disabled = this.isDisabled();
		boolean readOnly = this.isReadOnly();
		if (!cycle.isRewinding())
		{
			try{
				String value = this.getValue();
				// min and max must parse as integers. A null or non-numeric bound throws before
				// any markup is written, and the exception goes to common.error.
				int min = Integer.parseInt(this.getMin());
				int max = Integer.parseInt(this.getMax());
				String title = this.getTitle();
				String skin = UtilFactory.getSkin(cycle, this.getSkin());
				if("ECL".equals(skin)){
					writer.begin("div");
					writer.attribute("class", "select");
				}
				writer.begin("select");
				writer.attribute("id", name);
				writer.attribute("name", name);
				if(value != null)
					writer.attribute("value", value);
				if(disabled)
					writer.attribute("disabled", "disabled");
				   renderInformalParameters(writer, cycle);
				if(!readOnly){
					if(title!=null){
						//title有值,说明有默认值时选择"---请选择---"
						writer.begin("option");
						writer.attribute("value", "");
						writer.print(title);
						writer.end();
					}
	
					// The list runs upward when min <= max and downward otherwise; for example,
					// min 2024 and max 2020 gives 2024, 2023 and so on down to 2020. Each loop
					// passes the larger bound to writeOption as the padding width.
					if(min <= max ){
						//如果min值在max之前,则显示[min,max]
						for(int i=min; i<=max; i++){
							// For min 202311 and max 202402 the loop also visits 202313 through
							// 202400. isAvailDate drops those, so only real months remain.
							if(isAvailDate(String.valueOf(i)))
								writeOption(writer, i, max, value);
						}
					}
					if(min > max ){
						for(int i=min; i>=max; i--){
							if(isAvailDate(String.valueOf(i)))
								writeOption(writer, i, min, value);
						}
					}
				}else{
					//只读模式
					writer.begin("option");
					if(value != null)
						writer.attribute("value", value);
					writer.attribute("selected", "selected");
					// With no value, the title is shown as the label and the option carries no
					// value attribute.
					writer.print(value==null?title:value);
					writer.end();
				}
				writer.end();
				if("ECL".equals(skin)){
					writer.end();
				}
			}catch(Exception e){
				common.error(e);
			}

		}
		
		if (!form.isRewinding())
			return;

		if (disabled)
			return;

		String par = cycle.getRequestContext().getParameter(name);
		if (par == null || "".equals(par)) return;
		setValue(par);
	}
	
	/**
	 * 输出一个选项
	 * @param writer
	 * @param currValue 当前generate的值
	 * @param maxValue 最大值 用于判断输出的选项长度
	 * @param selValue 选中参数
	 */
	private void writeOption(IMarkupWriter writer, int currValue, int maxValue, String selValue){
	
		writer.begin("option");
		//将不足的长度填满0
		writer.attribute("value", getFillValue(currValue, maxValue));
		// The selection is compared as a number, so a submitted value of 05 matches option 5. A
		// non-numeric value throws NumberFormatException.
		if(selValue != null && !"".equals(selValue) && Integer.parseInt(selValue) == currValue)
			writer.attribute("selected", "selected");
		writer.print(String.valueOf(currValue));
		writer.end();
				
	}
	
	/**
	 * 获得填满的值  value为1， max值为12
	 * @param value
	 * @param max
	 * @return 01
	 */
	private String getFillValue(int value, int max){
		// Pads with leading zeros up to the digit count of max. Value 1 with max 12 gives 01, and
		// value 7 with max 2020 gives 0007.
		int valuelen = String.valueOf(value).length();
		int maxlen = String.valueOf(max).length();
		if(valuelen == maxlen)
			return String.valueOf(value);
		StringBuffer str = new StringBuffer();
		for(int i=0; i< (maxlen-valuelen); i++){
			str.append("0");
		}
		str.append(value);
		return str.toString();
	}
	
	private boolean isAvailDate(String value){
		// Only six-digit values are checked, read as four digits followed by a month. For 202413
		// the part after index 4 is 13, which is rejected. Values of any other length always pass.
		if(value.length()==6){
			//月份格式
			int month = Integer.parseInt(value.substring(4));
			if(month>12 || month<1)return false;
			return true;
		}
		return true;
	}

}
