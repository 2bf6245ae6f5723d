/*
 * Adds a validate-phase hook to BasePage pages that logs the page name at debug level and does
 * nothing else.
 */
package com.ralsarex.webframework.tapestry;

import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageValidateListener;

/**
 * Tapestry框架安全页面基类。实现了页面校验监听器接口，在调试模式下记录页面校验日志。
 */
public abstract class ProtectPage extends BasePage implements PageValidateListener {
    
	public void pageValidate(PageEvent event) {
		if (log.isDebugEnabled()) log.debug(getPageName() + " validate...");
	}
}
