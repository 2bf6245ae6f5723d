/*
 * Abstract template-backed Tapestry component base that gives each subclass a logger named after
 * its runtime class and the Common instance, set in the constructor.
 */
package com.ralsarex.webframework.tapestry.components;

import com.ralsarex.appframework.common.Common;

import org.apache.log4j.Logger;

/**
 * 基础tmplget组件
 * 
 */
public abstract class BaseTempletComponent extends org.apache.tapestry.BaseComponent
{

    /**
     * 日志
     */
    protected Logger log = Logger.getLogger(getClass());
    
    /** 公共类 */
    protected Common common;
    

    /**
	 * constructor
	 */
	public BaseTempletComponent()
	{
		common = Common.getInstance();
	}
	
}
