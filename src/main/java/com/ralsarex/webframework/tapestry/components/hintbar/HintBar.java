/*
 * Shows one message chosen from three levels: error, alert and hint. Error takes precedence over
 * alert, and alert over hint. renderComponent reads each level from its binding before the
 * superclass renders. The image predicates and getMessage then pick the highest level that has
 * non-blank text.
 */
package com.ralsarex.webframework.tapestry.components.hintbar;

import com.ralsarex.webframework.tapestry.components.BaseTempletComponent;

import org.apache.tapestry.IBinding;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public class HintBar extends BaseTempletComponent {

	//提示信息
	private String hintInfo;
	//警告信息
	private String alertInfo;
	//错误信息
	private String errorInfo;
	
	private IBinding hintInfoBinding;
	private IBinding alertInfoBinding;
	private IBinding errorInfoBinding;
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle){
		//在重载时，首先从component的attr和binding中获取参数值
		hintInfo = (String)hintInfoBinding.getObject("hintInfo", String.class);
		alertInfo = (String)alertInfoBinding.getObject("alertInfo", String.class);
		errorInfo = (String)errorInfoBinding.getObject("errorInfo", String.class);
		super.renderComponent(writer,cycle);
	}
	public String getAlertInfo() {
		return alertInfo;
	}
	public void setAlertInfo(String alertInfo) {
		this.alertInfo = alertInfo;
	}
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public String getHintInfo() {
		return hintInfo;
	}
	public void setHintInfo(String hintInfo) {
		this.hintInfo = hintInfo;
	}
	public IBinding getHintInfoBinding() {
		return hintInfoBinding;
	}
	public void setHintInfoBinding(IBinding hintInfoBinding) {
		this.hintInfoBinding = hintInfoBinding;
	}
	public IBinding getAlertInfoBinding() {
		return alertInfoBinding;
	}
	public void setAlertInfoBinding(IBinding alertInfoBinding) {
		this.alertInfoBinding = alertInfoBinding;
	}
	public IBinding getErrorInfoBinding() {
		return errorInfoBinding;
	}
	public void setErrorInfoBinding(IBinding errorInfoBinding) {
		this.errorInfoBinding = errorInfoBinding;
	}
	public boolean isHasHintInfo(){
		// Null, empty and whitespace-only text all count as no message, and the alert and error
		// checks use the same test.
		if(hintInfo==null || hintInfo.trim().length()==0)
			return false;
		return true;
	}
	public boolean isHasAlertInfo(){
		if(alertInfo==null || alertInfo.trim().length()==0)
			return false;
		return true;
	}
	public boolean isHasErrorInfo(){
		if(errorInfo==null || errorInfo.trim().length()==0)
			return false;
		return true;
	}
	public boolean isHasInfo(){
		if(isHasErrorInfo())
			return true;
		if(isHasAlertInfo())
			return true;
		if(isHasHintInfo())
			return true;
		return false;
	}
	public boolean isShowErrorImage(){
		if(isHasErrorInfo())
			return true;
		return false;
	}
	public boolean isShowAlertImage(){
		// At most one image predicate is true: an alert image shows only when there is no error,
		// and a hint image only when there is neither an error nor an alert.
		if(isHasErrorInfo()==false && isHasAlertInfo())
			return true;
		return false;
	}
	public boolean isShowHintImage(){
		if(isHasErrorInfo()==false && isHasAlertInfo()==false && isHasHintInfo())
			return true;
		return false;
	}
	/**
	 * For example, error "  " and alert "Saved" give "Saved"; when no level has text, the result
	 * is the empty string.
	 */
	public String getMessage(){
		if(isHasErrorInfo())
			return errorInfo;
		if(isHasAlertInfo())
			return alertInfo;
		if(isHasHintInfo())
			return hintInfo;
		return "";
	}
}
