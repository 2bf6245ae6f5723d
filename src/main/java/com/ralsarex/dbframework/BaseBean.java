package com.ralsarex.dbframework;

import com.ralsarex.appframework.common.Common;

import org.apache.log4j.Logger;

/**
 * 类 BaseBean 通用处理类，该类为所有业务服务类的父类
 * 
 */
public class BaseBean {

	/**
	 * 日志访问句柄
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * 局部辅助方法
	 */
	protected Common common = Common.getInstance();

}
