package com.ralsarex.webframework.tapestry.components.form;

import java.util.Random;

import org.apache.tapestry.AbstractComponent;
import org.apache.tapestry.IEngine;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.ILink;

/**
 * Writes a frame tag whose src links to the target page through the page service.
 */
public abstract class Frame extends AbstractComponent{

	/**
	 * 渲染组件
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		
		// If the component is being submitted, then don't render.

		if (cycle.isRewinding())
			return;

		IEngine engine = cycle.getEngine();

		IEngineService pageService = engine.getService("page");

		// The target page name is the only service parameter placed in the link.
		ILink link = pageService.getLink(cycle, this, new String[]{this.getTargetPage()});
		// Render the start of the frame tag.
		writer.beginEmpty("frame");
		
		String url = link.getURL();
		
		boolean makeRandom = isMakeRandomCode();
		// A random query parameter is appended to change the URL; "&" or "?" is chosen by whether
		// the URL already has a query.
		if(makeRandom){
			if(url.indexOf("?") >= 0) url += "&";
			else url += "?";
			Random r = new Random();
			// The random value lies in 0 to 999999998, so it can repeat.
			url += "frame_randomcode=" + r.nextInt(999999999);
		}
		writer.attribute("src", url);
		// Render it up.
		renderInformalParameters(writer, cycle);

		// And close it. It's an empty tag, there's no body

		writer.closeTag();
	}
	/**
	 * 目标页面
	 */
    public abstract String getTargetPage();
    
    /**
	 * 目标页面
	 */
    public abstract void setTargetPage(String targetPage);
    
    /**
     * 是否生成随机码
     * @return
     */
    public abstract boolean isMakeRandomCode();
}
