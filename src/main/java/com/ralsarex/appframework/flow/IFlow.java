package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.data.IData;

/**
 * 流程接口
 * 
 */
public interface IFlow {

	/**
	 * 设定是否业务状态后面的次态处理步骤采用定时器方式执行
	 * 
	 * @param delay
	 * @throws Exception
	 */
	public void setDelay(boolean delay) throws Exception;

	/**
	 * 执行流程控制
	 * 
	 * @param param
	 *            请求参数数据集
	 * @return
	 * @throws Exception
	 */
	public String execute(IData param) throws Exception; // 执行
	
	/**
	 * Runs the first step of the given flow record with the request parameters.
	 */
	public void execFirstStep(IData flow, IData param) throws Exception; // 执行
}
