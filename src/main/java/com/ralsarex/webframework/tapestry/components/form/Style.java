/*
 * Writes a link element for a stylesheet during the render pass. The href comes from
 * UtilFactory.getStyleHref, given the href parameter and a style name. That name is the style
 * parameter, or the visit's style when the parameter is null. Any exception is passed to
 * common.error and no link is written.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.components.BaseComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * Style组件
 *
 */
public abstract class Style extends BaseComponent {
 	
	// 要导入的CSS文件URL
	public abstract String getHref();
	
	// 样式名称,未指定时取上下文中的样式
	abstract public String getStyle();
	
    
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		boolean rewinding = cycle.isRewinding();
		
		if (!rewinding) {
			try {
				String href = getHref();
				String style = getStyle();
				// Only null falls back to the visit; an empty style string is passed through
				// unchanged.
				if (style == null) {
					BaseContext ctx = (BaseContext)getPage().getVisit();
					style = ctx.getStyle();
				}
				href = UtilFactory.getStyleHref(href, style);
				writer.beginEmpty("link");
				writer.attribute("href", href);
				renderInformalParameters(writer, cycle);
				writer.println();
			} catch (Exception e) {
				common.error(e);
			}
		}
	}
}
