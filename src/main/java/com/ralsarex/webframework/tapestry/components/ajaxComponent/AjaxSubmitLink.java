/*
 * Link component that submits a form through the ajaxDirect service. getLink builds the URL from
 * its parameters. The rendered onclick runs the before action, then calls ajaxSubmitOld with the
 * href, an array holding the refresh part ids, the formids attribute, loading element, tmpparam
 * and after action, and returns false to cancel normal navigation.
 */
package com.ralsarex.webframework.tapestry.components.ajaxComponent;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;
import org.apache.tapestry.link.DirectLink;

/**
 * 利用ajax技术，异步加载页面,并且提交form表单
 * eg:                        
 * <Part id="examMgr.pt_showlist">ccccc ss cberererer ss    <AjaxSubmitLink > 
 * <Part><Part id="demo.a">pppp</Part> </Part>
 * 
 */
public abstract class AjaxSubmitLink extends DirectLink {
	public ILink getLink(IRequestCycle cycle) {

		Object[] params = constructServiceParameters(getParameters());

		return getLink(cycle, AjaxDirectService.SERVICE_NAME, params);
	}

	/**
	 * 输出html的时候操作
	 */
	public void renderAdditionalAttributes(IMarkupWriter writer,
			IRequestCycle cycle) {
		if (cycle.isRewinding())
			return;

		// Body is required because it collects the partial.js script reference the onclick handler
		// relies on.
		Body body = Body.get(cycle);

		if (body == null)
			throw new ApplicationRuntimeException(Tapestry.format(
					"must-be-contained-by-body", "AjaxSubmitLink"));

		body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/partial.js"));

		super.renderAdditionalAttributes(writer, cycle);
		/** 载荷类型 */
		String loadingElement = getLoadingElement() == null ? "" : String
				.valueOf(getLoadingElement().toString());
		String formid = getFormId() == null ? "" : String.valueOf(getFormId()
				.toString());
		String beforeAction = getBeforeAction() == null ? "" : getBeforeAction().toString();
		// Single quotes become double quotes because the after action is embedded in a
		// single-quoted script string, so show('x') is emitted as show("x").
		String afterAction = getAfterAction() == null ? "" : getAfterAction().toString().replaceAll("'", "\"");
		String partIds = getRefreshParts() == null ? "" : getRefreshParts().toString();
		// formids is written only when a form id is bound; the onclick reads it back from this
		// attribute.
		if (getFormId() != null){
			writer.attribute("formids",formid);
		}
		// Example: partIds "pt_a", formId "f1", loadingElement "ld", afterAction "done()" give ;
		// ajaxSubmitOld(this,this.href,['pt_a'],this.getAttribute('formids'),'ld',this.getAttribute('tmpparam'),'done()');
		// return false;
		writer
				.attribute(
						"onclick",
						beforeAction
								+ "; ajaxSubmitOld(this,"
								+ "this.href"
								+ ",['"
								+ partIds
								+ "'],this.getAttribute('formids')"
								+ ",'"
								+ loadingElement
								+ "',this.getAttribute('tmpparam'),'"
								+ afterAction
								+ "'); return false;");
	}
	public abstract Object getRefreshParts();
	
	public abstract Object  getLoadingElement();
	
	public abstract Object  getFormId();
	
	public abstract Object  getBeforeAction();
	
	public abstract Object  getAfterAction();
	
}
