/*
 * Base for Tapestry pages that gives each subclass a per-class log4j logger and the Common
 * instance.
 */
package com.ralsarex.webframework.tapestry;

import com.ralsarex.appframework.common.Common;

import org.apache.log4j.Logger;

public abstract class AbstractPage extends org.apache.tapestry.html.BasePage {
	protected Logger log = Logger.getLogger(this.getClass());
	protected Common common = Common.getInstance();
}
