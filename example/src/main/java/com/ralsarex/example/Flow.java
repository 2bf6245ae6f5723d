/*
 * Carries a value across two requests through the page flow. save stores NAME as a transfer value
 * and reports the flow id; a later load on the same flow reads it back and then releases the flow.
 */
package com.ralsarex.example;

import com.ralsarex.webframework.flow.pageflow.IPageFlow;
import com.ralsarex.webframework.tapestry.ProtectPage;

import org.apache.tapestry.IRequestCycle;

/**
 * 页面流程：第一次请求保存NAME，第二次请求按PAGEFLOW_ID取回
 */
public abstract class Flow extends ProtectPage {

	public abstract void setMessage(String message);

	public void save(IRequestCycle cycle) throws Exception {
		IPageFlow flow = getBaseData().getPageFlow();
		flow.setTransfer("NAME", getBaseData().getParameter("NAME"));
		setMessage("Saved in flow " + flow.getFlowId());
	}

	public void load(IRequestCycle cycle) throws Exception {
		IPageFlow flow = getBaseData().getPageFlow();
		setMessage("Flow " + flow.getFlowId() + " carries " + flow.getTransfer("NAME"));
		flow.release();
	}
}
