/*
 * Abstract Tapestry component base that gives each subclass a log4j logger named after its runtime
 * class and the object returned by Common.getInstance(), set in the constructor.
 */
package com.ralsarex.webframework.tapestry.components;

import com.ralsarex.appframework.common.Common;

import org.apache.log4j.Logger;
import org.apache.tapestry.AbstractComponent;

/**
 * 基础组件
 * 
 */
public abstract class BaseComponent extends AbstractComponent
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
    public BaseComponent()
    {
    	common = Common.getInstance();
    }
}
