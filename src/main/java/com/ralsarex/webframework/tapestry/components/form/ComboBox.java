/*
 * Renders a drop-down selector made of a hidden input, a visible text box with an arrow button and
 * a floating table of options, and reads the submitted value back when the form rewinds.
 * renderComponent first normalises the model: an IDataset is used directly, while an
 * IPropertySelectionModel is converted by convertToDataset into rows keyed DATA_ID and DATA_NAME.
 * The shown, hidden and header field lists are checked against each other before any markup is
 * written. A script then builds Wade.component.ComboBox on page load.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.components.BaseFormComponent;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.html.Body;

/**
 * 下拉框
 */
public abstract class ComboBox extends BaseFormComponent {
	public abstract String getValue();
	
	public abstract void setValue(String value);
	
	public abstract String getText();
	
	public abstract Object getModel();
	
	public abstract String getValueField();
	
	public abstract String getTextField();
	
	public abstract String getShowHeads();
	
	public abstract String getShowFields();
	
	public abstract String getHideFields();
	
	public abstract String getClassName();
	
	public abstract int getDropWidth();
	
	public abstract int getDropHeight();
	
	public abstract boolean isDropUp();
	
	public abstract boolean isFull();
	
	public abstract boolean isDisabled();
	
	public abstract boolean isHidden();
	
	public abstract boolean isFilter();
	
	public abstract String getSkin();
	
	public abstract String getFieldName();	// 字段名
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		IForm form = getForm(cycle);
		// A bound fieldName overrides the id the form allocates. The same name becomes the hidden
		// input's id and name and is the parameter read back at the end.
		String name = getFieldName()==null?form.getElementId(this) : getFieldName();
		
		String value = getValue();
		String text = getText();
		Object model = getModel();
		String valueField = getValueField();
		String textField = getTextField();
		String showHeads = getShowHeads();
		String showFields = getShowFields();
		String hideFields = getHideFields();
		getClassName();
		int dropWidth = getDropWidth();
		int dropHeight = getDropHeight();
		boolean dropUp = isDropUp();
		boolean full = isFull();
		boolean disabled = isDisabled();
		boolean hidden = isHidden();
		boolean filter = isFilter();
		
		IDataset dataModel = null;
		String[] headNames = null;
		String[] showFlds = null;
		String[] hideFlds = null;
		String[] allFlds = null; // 所有显示的字段，包括showFields,valueField,textField
		
		// A null model is replaced by an empty list, which then takes the IDataset path and so
		// still needs valueField.
		if(model == null) {
			model = new DatasetList();
		}
		
		// A model that is neither an IDataset nor an IPropertySelectionModel is rejected before
		// anything is written.
		if(model!=null && !(model instanceof IDataset)) {
			if(!(model instanceof IPropertySelectionModel)) {
				throw new ApplicationRuntimeException("ComboBox component " + name +
						": type of parameter model is no other than com.ralsarex.appframework.data.IDataset or org.apache.tapestry.form.IPropertySelectionModel.");
			}
			
			if(full && showHeads!=null && !"".equals(showHeads)) {
				headNames = showHeads.split(",");
			}
			if(showFields!=null && !"".equals(showFields)) {
				showFlds = showFields.split(",");
			}
			
			// With no showFields the columns default to DATA_ID and DATA_NAME, so showHeads must
			// then have exactly two names; with showFields it must match their count. For example,
			// showHeads "Code,Name" alone passes, while "A,B,C" throws.
			if(headNames!=null &&
					((showFlds==null && headNames.length!=2)||(showFlds!=null && headNames.length!=showFlds.length))) {
				throw new ApplicationRuntimeException("ComboBox component " + name + ": showHeads parameter does not match showFields");
			}
			
			if(valueField==null || "".equals(valueField)) {
				valueField = "DATA_ID";
			}
			if(textField==null || "".equals(textField)) {
				textField = "DATA_NAME";
			}
			if(showFlds==null) {
				showFlds = new String[]{"DATA_ID","DATA_NAME"};
			}
			if(hideFields!=null && !"".equals(hideFields)) {
				hideFlds = hideFields.split(",");
			}
			allFlds = getDistinctFields(valueField,textField,showFlds,hideFlds);
			
			// When full is set without showHeads, a default heading is chosen for each shown
			// field: one for DATA_ID, one for DATA_NAME and a generic one for any other. A
			// single-column list gets no header.
			if(full && headNames==null){
				ArrayList<String> al = new ArrayList<String>();
	    		
	    		for(int i=0;i<showFlds.length;i++){
	    			if(showFlds[i].equals("DATA_ID"))
	    				al.add("编码");
	    			else if(showFlds[i].equals("DATA_NAME"))
	    				al.add("名称");
	    			else
	    				al.add("参数");
	    		}
	    		if(al.size()>1)
	    			headNames = al.toArray(new String[]{});
			}
			dataModel = convertToDataset((IPropertySelectionModel)model);
		}
		else {
			// For a dataset model valueField is required. textField falls back to the same field,
			// so the text box then shows the value itself.
			if(valueField==null || "".equals(valueField)) {
				throw new ApplicationRuntimeException("ComboBox component " + name +
						": valueField parameter should be bound for model of type: com.ralsarex.appframework.data.IDataset.");
			}
			if(textField==null || "".equals(textField)) {
				textField = new String(valueField);
			}
			if(full && showHeads!=null && !"".equals(showHeads)) {
				headNames = showHeads.split(",");
			}
			if(showFields!=null && !"".equals(showFields)) {
				showFlds = showFields.split(",");
			}
			// Here showHeads is allowed only together with an explicit showFields of the same
			// length.
			if(headNames!=null &&
					(showFlds==null || (showFlds!=null && headNames.length!=showFlds.length))) {
				throw new ApplicationRuntimeException("ComboBox component " + name + ": showHeads parameter does not match showFields");
			}
			if(showFlds==null) {
				// The default columns are the distinct value and text fields, in HashSet iteration
				// order.
				showFlds = getDistinctFields(valueField,textField,null,null);
			}
			if(hideFields!=null && !"".equals(hideFields)) {
				hideFlds = hideFields.split(",");
			}
			// allFlds collects every field written as a row attribute, hidden ones included, so
			// the client can read them without a visible column.
			allFlds = getDistinctFields(valueField,textField,showFlds,hideFlds);
			dataModel = (IDataset)model;
		}
		try{
			if( ! cycle.isRewinding() ){
				// Register the required Wade javascript class file
				Body body = Body.get(cycle);
				if (body == null)
					throw new ApplicationRuntimeException(Tapestry.format(
							"must-be-contained-by-body", "ComboBox"));
				
				body.addBodyScript("if(typeof(Wade.component.ComboBox)=='undefined'){Include(\"component/combobox.js\",false,true);}");
				
				
				// All element ids are derived from name. For the name city they are city_Box,
				// city_Box_Body, city_Box_Body_Table, city_Box_Iframe, city_Box_Text,
				// city_Box_Arrow and city_Box_Img_WrapTd.
				String boxName=name+"_Box";	// HTML跟标签ID
				String boxBody=boxName+"_Body";	// HTML列表层ID
				String boxBodyTable=boxBody+"_Table";	// HTML列表表格ID
				String boxIFrame=boxName+"_Iframe";	// HTML列表IFrame层ID
				String boxText = boxName+"_Text";	// HTML文本框ID
				String boxArrow = boxName+"_Arrow";
				String imgWrapTd = boxName+"_Img_WrapTd";	// 按钮所在TD的ID
				
				// 加载过滤中的用于显示的字段
				StringBuffer sb = new StringBuffer();
				// filterFields pairs each shown field with its column index, for example
				// DATA_ID:0,DATA_NAME:1 for the default columns.
				for(int i=0;i<showFlds.length;i++){
					sb.append((sb.length()>0?",":"")+showFlds[i]+":"+i);
				}
				String filterFlds = sb.toString();
				
				writer.beginEmpty("input");
				writer.attribute("type","hidden");
				writer.attribute("id",name);
				writer.attribute("name",name); // 主要使其能够在表单提交时传值
				// ctrlName lists the ids of the hidden input, the arrow cell and the text box.
				writer.attribute("ctrlName",name+","+imgWrapTd+","+boxText);
				if(value!=null && !"".equals(value)) {
					writer.attribute("value",value);
				}
				writer.attribute("_valueField",valueField);
				writer.attribute("_textField",textField);
				if(disabled) {
					writer.attribute("disabled",true);
				}
				if(hidden) {
					writer.attribute("hidden",true);
				}
				if(filter){
					writer.attribute("filter",true);
				}
				if(dropUp){
					writer.attribute("dropup",true);
				}
				writer.attribute("filterFields",filterFlds);
				// Informal parameters land on the hidden input, since it is the tag still open.
				renderInformalParameters(writer,cycle);


				// 生成列表数据
				StringBuffer html = new StringBuffer();
				// textValue ends up as the text of the last row whose value field equals the
				// current value, and stays empty when nothing matches.
				String textValue = "";
				for(int i=0;i<dataModel.size();i++) {
					IData data = (IData)dataModel.get(i);
					
					if(value!=null && !"".equals(value)) {
						if(value.equals(data.get(valueField,""))) {
							textValue = data.getString(textField,"");
						}
					}
					
					// Each row carries value and text attributes plus one attribute per field in
					// allFlds, and one cell per shown field; every value goes through escapeHtml.
					html.append("		<tr");
					html.append(" value=\"" + escapeHtml(data.get(valueField,"")) + "\"");
					html.append(" text=\"" + escapeHtml(data.get(textField,"")) + "\"");
					for(int j=0;j<allFlds.length;j++) {
						String field = allFlds[j];
						String fieldValue = (String)data.get(field,"");
						html.append(" " + field + "=\"" + escapeHtml(fieldValue) + "\"");
					}
					html.append(">\r\n");
					for(int j=0;j<showFlds.length;j++) {
						String fieldValue = (String)data.get(showFlds[j],"");
						html.append("			<td>" + escapeHtml(fieldValue) + "</td>\r\n");
					}
					html.append("		</tr>\r\n");
				}
				
				writer.printRaw("\r\n<table id=\"" + boxName + "\">\r\n");
				writer.printRaw("	<tr>\r\n");
				
				writer.printRaw("		<td class=\"input\">\r\n");
				
				writer.printRaw("				<input type=\"text\" id=\"" + boxText + "\" name=\"" + boxText + "\" "
						+(disabled?"disabled=\"true\"":"")+" value=");
				// The text box shows the matched row's text first, then the bound text, and
				// otherwise a fixed placeholder.
				if(textValue!=null && !"".equals(textValue)) {
					writer.printRaw("\"" + escapeHtml(textValue) + "\"");
				}
				else if(text!=null) {
					writer.printRaw("\"" + escapeHtml(String.valueOf(text)) + "\"");
				}
				else {
					writer.printRaw("\"-----选择-----\"");
				}			
				writer.printRaw(" class=\"e_input\" />");
				
				writer.printRaw("		</td>\r\n");
				
				writer.printRaw("		<td class=\"fct\" id=\"" + imgWrapTd + "\" ");
				if(disabled) {
					writer.print("style=\"display:none;\"");
				}
				writer.printRaw(" >\r\n");
				
				writer.printRaw("			<a id=\"" + boxArrow + "\" class=\"e_buttonSelect\" onfocus=\"this.blur();\" href=\"javascript:void(0);\" />");
				writer.printRaw("		</td>\r\n");
				
				writer.printRaw("	</tr>\r\n");
				writer.printRaw("</table>\r\n");
				
				writer.printRaw("<div class=\"float\" id=\"" + boxBody + "\">");
				writer.printRaw("<div class=\"isTable\">\r\n"); 
				
				writer.printRaw("<div class=\"option\" ");
				writer.printRaw(">\r\n");
				writer.printRaw("<iframe id=\"" + boxIFrame + "\" frameborder=\"0\" scrolling=\"no\" ></iframe>\r\n");
				writer.printRaw("<div class=\"c_table\"><div class=\"nowrapOn\">\r\n");
				writer.printRaw("<div class=\"table\"><div class=\"wrapper\"");
				writer.printRaw("><div class=\"wrapper2\">\r\n");
				writer.printRaw("<table id=\"" + boxBodyTable + "\">\r\n");
				// A header row is written only when headNames were given or generated.
				if(headNames!=null) {
					writer.printRaw("	<thead>\r\n");
					writer.printRaw("		<tr>\r\n");
					for(int i=0;i<headNames.length;i++) {
						writer.printRaw("			<th><span>" + headNames[i] + "</span></th>\r\n");
					}
					writer.printRaw("		</tr>\r\n");
					writer.printRaw("	</thead>\r\n");
				}
				writer.printRaw("	<tbody>\r\n");
				
				writer.printRaw(html.toString());
				
				writer.printRaw("	</tbody>\r\n");
				writer.printRaw("</table>\r\n");
				writer.printRaw("</div></div></div>\r\n");
				writer.printRaw("</div></div>\r\n");
				writer.printRaw("</div>\r\n");
				writer.printRaw("</div></div>\r\n");
				
				writer.printRaw("<script type=\"text/javascript\"><!--\r\n"
							+"System.onLoad(function(){if(typeof(Wade)!=\"undefined\"){new Wade.component.ComboBox('"
							+name+"'");
				if(dropWidth>0){
					writer.printRaw(","+dropWidth);
				}
				if(dropHeight>0){
					writer.printRaw(","+dropHeight);
				}
				writer.printRaw(");}});\r\n//--></script>\r\n");
			}
			// The submitted value is read only while the form itself is rewinding.
			if(!form.isRewinding()){
				return;
			}
			
			// Browsers do not submit disabled inputs, so a disabled box keeps its bound value.
			if(disabled) {
				return;
			}
			
			value = cycle.getRequestContext().getParameter(name);
			// An empty or missing parameter leaves the bound value untouched rather than clearing
			// it.
			if(value!=null && !"".equals(value)){
				setValue(value);
			}
		}catch(Exception e){
			common.error(e);
		}
	}
	
	
	/**
	 * Escapes the five HTML-special characters for attribute and text content, and String.valueOf
	 * turns null into the text null. For example, a"b<c becomes a&quot;b&lt;c.
	 */
	private String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Merges the value, text, shown and hidden field names without duplicates. Empty value or text
	 * names are skipped, and the result follows HashSet order rather than input order. For
	 * example, value ID, text ID and shown ID,NAME give the two names ID and NAME.
	 */
	private String[] getDistinctFields(String valueField,String textField,String[] showFlds,String[] hideFlds) {
		HashSet hs = new HashSet();
		if(valueField!=null && !"".equals(valueField)) {
			hs.add(valueField);
		}
		if(textField!=null && !"".equals(textField)) {
			hs.add(textField);
		}
		if(showFlds!=null) {
			for(int j=0;j<showFlds.length;j++) {
				hs.add(showFlds[j]);
			}
		}
		if(hideFlds!=null) {
			for(int j=0;j<hideFlds.length;j++) {
				hs.add(hideFlds[j]);
			}
		}
		return (String[])new ArrayList(hs).toArray(new String[]{});
	}
	
	/**
	 * Copies each option into a row, with its value under DATA_ID and its label under DATA_NAME.
	 * Options with a null or empty value, such as a blank prompt entry, are left out.
	 */
	private IDataset convertToDataset(IPropertySelectionModel model) {
		IDataset dataset = new DatasetList();
		int count = model.getOptionCount();
		
		for(int i=0;i<count;i++) {
			IData data = new DataMap();
			
			String value = model.getValue(i);
			if(value!=null && !"".equals(value)) {
				data.put("DATA_ID", model.getValue(i));
				data.put("DATA_NAME", model.getLabel(i));
			}else{
				continue;
			}
			dataset.add(data);
		}
		
		return dataset;
	}
	
}
