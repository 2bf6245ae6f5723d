/*
 * Page base that builds one BaseData on first use from the request cycle, with the Visit as its
 * context, and tears it down when Tapestry detaches the page.
 */
package com.ralsarex.webframework.tapestry;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.event.PageDetachListener;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

/**
 * Tapestry框架页面基类。实现了页面生命周期监听器接口，在调试模式下记录页面渲染和分离日志。
 */
public abstract class BasePage extends AbstractPage implements PageDetachListener, PageRenderListener {

	protected BaseData pd;

	/**
	 * 当前请求的页面数据，首次取用时由请求周期创建，以Visit为上下文
	 */
	public BaseData getBaseData() {
		if (pd == null) {
			try {
				pd = new BaseData(getRequestCycle());
				pd.setContext((BaseContext) getVisit());
			} catch (Exception e) {
				throw new ApplicationRuntimeException(e);
			}
		}
		return pd;
	}

	/**
	 * 开始渲染时触发
	 */
	public void pageBeginRender(PageEvent event) {  		
		if (log.isDebugEnabled()) log.debug(getPageName() + " render...");
	}

	/**
	 * 页面被分离时触发
	 */
	public void pageDetached(PageEvent event) {
		if (log.isDebugEnabled()) log.debug(getPageName() + " detach...");		
		try {
			// cleanupConnections commits and closes each connection the page opened; a failure is
			// passed to common.error.
			if (pd != null) pd.cleanupConnections();
		} catch (Exception e) {
			common.error(e);
		}
		// Cleared so the next use of this page instance builds a fresh BaseData.
		pd = null;
	}

	/**
	 * 在渲染前触发
	 */
	public void pageBeforeRender() {
		if (log.isDebugEnabled()) log.debug(getPageName() + " pageBeforeRender...");
	}
}
