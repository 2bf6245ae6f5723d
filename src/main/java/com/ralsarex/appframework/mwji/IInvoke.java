package com.ralsarex.appframework.mwji;

import com.ralsarex.appframework.data.IData;

/**
 * <p>Title: IInvoke </p>
 * <p>Description: 服务调用接口</p>
 *
 */
public interface IInvoke{
	/**
	 * 执行服务接口
	 * @param invokeParamMap IData 调用参数
	 * @return Object 调用结果
	 */
	public abstract Object execute(IData invokeParamMap) throws Exception;
}
