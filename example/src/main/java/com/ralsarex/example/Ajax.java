/*
 * Page listeners for asynchronous requests: refresh turns the posted WHO parameter into a greeting
 * message, defaulting to "nobody". query also hands an IData holding WHO back to the framework as
 * Ajax data, next to its message.
 */
package com.ralsarex.example;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.ProtectPage;

import org.apache.tapestry.IRequestCycle;

/**
 * 异步页：AjaxDirectLink、AjaxSubmitLink刷新Part，ajaxDirect服务的javascript请求调用监听器返回数据
 */
public abstract class Ajax extends ProtectPage {

	public abstract void setMessage(String message);

	public void refresh(IRequestCycle cycle) throws Exception {
		setMessage("Hello " + getBaseData().getParameter("WHO", "nobody"));
	}

	public void query(IRequestCycle cycle) throws Exception {
		IData data = new DataMap();
		data.put("WHO", getBaseData().getParameter("WHO"));
		getBaseData().setAjaxData(data);
		setMessage("Queried " + getBaseData().getParameter("WHO"));
	}
}
