package com.ralsarex.appframework.cache;

import java.io.Serializable;

import net.sf.ehcache.Element;

/**
 * 缓存对象中需要被缓存的键/值对的实体接口类
 * 
 */
public class EHCacheElement implements ICacheElement 
{
	/**
	 * 封装键/值对的EhCache元素
	 */
	private Element element;
	
	/**
	 * 通过已有的EhCache元素初始化
	 * @param element 封装了键/值对的元素
	 */
	public EHCacheElement(Element element) throws Exception 
	{
		this.element = element;
	}
	
	/**
	 * 通过直接封装的键/值对初始化
	 * @param key 键 可序列化对象
	 *        
	 * @param value 值 可序列化对象 
	 */
	public EHCacheElement(Serializable key, Serializable value) throws Exception 
	{
		// Builds a fresh Element from the pair; the other constructor reuses an Element that came
		// from the cache.
		this.element = new Element(key, value);
	}
	
	/**
	 * 获得缓冲的key 
	 * @return Serializable Object 键
	 */
	public Serializable getKey() throws Exception 
	{
		// Both getters read straight from the wrapped Element, so a wrapper built around a null
		// Element fails on first use.
		return this.element.getKey();
	}
	
	/**
	 * 获得缓冲的原值
	 * @return Serializable Object 原值
	 */
	public Serializable getValue() throws Exception 
	{
		return this.element.getValue();
	}
}
