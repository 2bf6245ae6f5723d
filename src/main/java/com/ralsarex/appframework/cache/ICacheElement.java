package com.ralsarex.appframework.cache;

import java.io.Serializable;

/**
 * 缓存对象中需要被缓存的键/值对的接口类
 * 
 */
public interface ICacheElement 
{
	
	
	/**
	 * 获得缓冲值对象的key 
	 * @return Serializable Object 键
	 */
	public Serializable getKey() throws Exception;
	
	/**
	 * 获得缓冲的原值
	 * @return Serializable Object 原值
	 */
	public Serializable getValue() throws Exception;
}
