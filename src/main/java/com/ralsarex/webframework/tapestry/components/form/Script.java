/*
 * Writes a script element for the src parameter, suffixing the path with the visit's release
 * number when it has one. For example, src "js/app" with release number "12" becomes
 * "js/app_12.js". Nothing is written during rewind.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * Script组件
 *
 */
public abstract class Script extends BaseComponent {
 	
	/**
     * @return 要导入JS文件URL
     */
    public abstract String getSrc();
    
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		
		boolean rewinding = cycle.isRewinding();
		
		if (!rewinding) {
			BaseContext ctx = (BaseContext)getPage().getVisit();
			String src = getSrc();
			String releaseNo = ctx.getReleaseNo();
			// With no release number, src is written as given, with no extension added.
			if (releaseNo != null && !"".equals(releaseNo)) {
				src = src + "_" + releaseNo + ".js";
			}
			
			writer.begin("script");
			writer.attribute("src", src);

			renderInformalParameters(writer, cycle);
			writer.end();
			writer.println();
		}
	}
}
