package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseFormComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.IForm;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * Popup Field组件
 *
 */
public abstract class PopupField extends BaseFormComponent {
	/**
	 * @return 文本框
	 */
	public abstract String getText();
	/**
	 * @param text 文本框
	 */
	public abstract void setText(String text);
	/**
	 * @return 值
	 */
	public abstract String getValue();
	/**
	 * @param value 值
	 */
	public abstract void setValue(String value);
	/**
	 * @return 自定义图标响应事件
	 */
	abstract public String getAction();
	/**
	 * @param action 自定义图标响应事件
	 */
	abstract public void setAction(String action);
	/**
	 * @return 文本框名称
	 */
	public abstract String getTextName();
	/**
	 * @return 获取自定义图标选择图标的数据模型对象
	 */
	abstract public Object getSource();
	/**
	 * @return Popup Field显示列
	 */
	public abstract Object getColumns();
	/**
	 * @return Popup Field子系统
	 */
	public abstract String getSubsys();
    /**
     * @return Popup Field皮肤
     */
	abstract public String getSkin();
	/**
	 * @return 文本框值改变时发生的Action
	 */
	abstract public String getAfterAction();
	/**
	 * @return 文本框是否能编辑
	 */
	abstract public boolean isEditable();
    /**
     * @return 文本框定义Enter的Key Down事件名称
     */
    abstract public String getEnterAction();
    /**
     * @return true or false
     */
    abstract public boolean isDisabled();
    
    abstract public void setDisabled(boolean disabled);
    /**
     * @return true or false
     */
    abstract public boolean isReadOnly();
    
    abstract public void setReadOnly(boolean readOnly);
    
    /**
     * @return ;value与text对应的隐藏字段名称
     */
    abstract public String getFieldName();
    
    abstract public void setFieldName(String fieldName);
    
    /**
     * @return ;是否显示图片
     */
    abstract public boolean isShowImg();
    
    abstract public boolean isHoldAction();
    
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
    	IForm form = getForm(cycle);
    	String fieldName = getFieldName();
    	if (null == fieldName) {
    		// The field name is taken from the form only when unbound, and the result is stored so
    		// the rest of this render and the rewind read the same id.
    		fieldName = (getFieldName() == null ? form.getElementId(this) : getFieldName());
    		setFieldName(fieldName);
    	}
    	// Text input name defaults to "POP_" plus the hidden field name, e.g. field "CUST" gives
    	// text "POP_CUST".
    	String textName = getTextNameByField(fieldName);
    	boolean disabled = isDisabled();
		// Markup is written only on render; any failure is logged, so one broken field does not
		// abort the page.
		if (!cycle.isRewinding()) {
			try {
				renderComponent(writer, cycle, fieldName, textName);
			} catch (Exception e) {
				common.error(e);
			}
		}
		// On rewind the submitted values are read back, except for a disabled field, whose inputs
		// the browser does not submit.
		if (form.isRewinding() && !disabled) {
			String value = cycle.getRequestContext().getParameter(fieldName);
			String text = cycle.getRequestContext().getParameter(textName);
			// An absent or empty parameter leaves the bound value unchanged, so this component can
			// never clear a value through submission.
			if (null != value && !"".equals(value)) {
				setValue(value);
			}
			if (null != text && !"".equals(text)) {
				setText(text);
			}
		}
		// An id the form allocated is cleared after each pass so the next loop iteration or request
		// asks the form for a fresh element id; a bound fieldName is set by Tapestry only once when
		// invariant, so it is kept.
		if (getBinding("fieldName") == null) setFieldName(null);
    }
    
    /**
     * 对应渲染字段和触发图标
     * @param writer
     * @param cycle
     * @param fieldName
     * @param textName
     * @throws Exception
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle, String fieldName, String textName) throws Exception {
    	String skin = UtilFactory.getSkin(cycle, getSkin());
    	boolean disabled = isDisabled();
    	boolean readonly = isReadOnly();
    	
    	// The ECL skin wraps the field in a one-row table; the trigger cell only appears when the
    	// field is enabled, writable and shows its image.
    	if ("ECL".equals(skin)) {
    		writer.begin("table");
    		
    		writer.begin("tr");
    		writer.begin("td");
            writer.attribute("class", "input");
            renderField(writer, cycle, fieldName, textName);
            writer.end();
            
            if (!disabled && !readonly && isShowImg()) {
            	writer.begin("td");
        		writer.attribute("class", "fct");
        		// The wrapper id matches the ctrlName written on the hidden field, which ties the
        		// two elements together.
        		writer.attribute("id", "POP_WRAP_" + fieldName);
        		
        		renderTrigger(writer, fieldName, textName);
        		writer.end();
             }

            writer.end();
    		writer.end();
    	}
    	else {
    		renderField(writer, cycle, fieldName, textName);
    		// Outside ECL the trigger ignores readOnly and showImg and depends only on disabled.
    		if (!disabled) {
    			renderTrigger(writer, fieldName, textName);
    		}
    	}
    }

    /**
     * 渲染字段
     * @param writer
     * @param cycle
     * @param fieldName
     * @param textName
     * @throws Exception
     */
    protected void renderField(IMarkupWriter writer, IRequestCycle cycle, String fieldName, String textName) throws Exception {
    	String value = getValue();
    	String text = getText();
    	boolean disabled = isDisabled();
    	boolean editable = isEditable();
    	String afterAction = getAfterAction();
    	String enterAction = getEnterAction();
    	String action = getAction();
    	writer.beginEmpty("input");
    	writer.attribute("type", "text");
		writer.attribute("id", textName);
		writer.attribute("name", textName);
		writer.attribute("fieldName", fieldName);
		// A non-editable field is still submitted; only disabled stops that.
		if (!editable) {
			writer.attribute("readOnly", "readOnly");
		}
		if (null != text) {
			writer.attribute("value", text);
		}
		if (disabled) {
			writer.attribute("disabled", "disabled");
		}
		if (null != afterAction) {
			writer.attribute("afterAction",afterAction);
		}
		if (null != enterAction) {
			// Enter (key code 13) stops the event and returns the result of the enterAction
			// expression.
			writer.attribute("onkeypress","if (window.event.keyCode == 13) { Wade.event.stopEvent(); return " + enterAction + "; }");
		}
		// With holdAction set, clicking the text box runs the same action as the trigger.
		if (this.isHoldAction()) {
			writer.attribute("onclick", action);
		}
		
		renderInformalParameters(writer, cycle);
		// 文本框隐藏域
		writer.beginEmpty("input");
		writer.attribute("type", "hidden");
		writer.attribute("id", fieldName);
		writer.attribute("name", fieldName);
		writer.attribute("textName", textName);
		writer.attribute("ctrlName", "POP_WRAP_" + fieldName);
		if (null != value) {
			writer.attribute("value", value);
		}
		
		renderInformalParameters(writer, cycle);
    }

    /**
     * 渲染触发图标
     * @param writer
     * @param fieldName
     * @param textName
     * @throws Exception
     */
    protected void renderTrigger(IMarkupWriter writer, String fieldName, String textName) throws Exception {
    	Object source = getSource();
    	Object columns = getColumns();
    	String subsys = getSubsys();
    	String action = getAction();
    	String params = UtilFactory.getParameters(source, columns);
    	// The address is looked up as "subsys/<name>/addr"; both subsys attributes are written
    	// only when that lookup gives a result.
    	String subsysaddr = null == subsys ? null : common.getProperty("subsys/" + subsys + "/addr");
		
		writer.beginEmpty("a");
		writer.attribute("href", "javascript:void(0)");
		writer.attribute("id", "POP_IMG_" + fieldName);
		writer.attribute("fieldName", fieldName);
		writer.attribute("textName", textName);
		writer.attribute("class", "e_buttonSearch");
		// Written raw, so params must already be valid attribute text.
		writer.attributeRaw("parameters", params);		
		if (null != subsysaddr) {
			writer.attribute("subsyscode", subsys);
			writer.attribute("subsysaddr", subsysaddr);
		}
		if (null != action) {
			writer.attribute("onclick", action);
		}
    }

    /**
     * 返回PopupField弹出页面的text
     * 
     * @param fieldName
     *            PopupField的value隐藏域名称
     * @return text的名称
     */
    protected String getTextNameByField(String fieldName) {
        String textName = getTextName();
        if (null == textName) {
            textName = "POP_" + fieldName;
        }
        return textName;
    }

    
    protected void cleanupAfterRender(IRequestCycle cycle) {
        super.cleanupAfterRender(cycle);

        // Text is cleared only after a render pass, so values set during rewind survive to the
        // listener. A bound parameter is left as Tapestry set it (once, when invariant).
        if (!cycle.isRewinding()) {
            if (getBinding("fieldName") == null) setFieldName(null);
            if (getBinding("text") == null) setText(null);
        }
    }
    
 
}
