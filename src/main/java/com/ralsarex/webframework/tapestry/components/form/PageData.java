package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * abolished page data component, it only logs a warning when rendered.
 */
public abstract class PageData extends BaseComponent {
	
	/**
	 * the component's source data.
	 * 
	 * @return BaseData in parameter
	 */
	public abstract BaseData getSource();

	/**
	 * overriding from abstract class(@wade:PageData) to render in the page.
	 * 
	 * @param writer IMarkupWriter oject
	 * @param cycle IRequestCycle object
	 */
	protected void renderComponent(final IMarkupWriter writer,
			final IRequestCycle cycle) {
		// Skipped during rewind, so the warning is logged once per render. Nothing is ever written
		// to the page.
		if (cycle.isRewinding()) {
			return;
		}
		
		log.warn("the @wade:PageData component already abolish,recommendation removed.");
	}
}
