/*
 * Abstract Tapestry form-component base that gives each subclass a log4j logger named after its
 * runtime class and the object returned by Common.getInstance(), set in the constructor.
 */
package com.ralsarex.webframework.tapestry.components;

import com.ralsarex.appframework.common.Common;

import org.apache.log4j.Logger;
import org.apache.tapestry.form.AbstractFormComponent;

/**
 * 基础form组件
 * 
 */
public abstract class BaseFormComponent extends AbstractFormComponent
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
    public BaseFormComponent()
    {
    	common = Common.getInstance();
    }
}
