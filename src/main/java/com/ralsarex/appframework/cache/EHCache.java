package com.ralsarex.appframework.cache;

import java.io.Serializable;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * 缓存对象的EhCache实现类
 */
public class EHCache implements ICache
{
	// 需要被缓存的对象
	private Cache cache;
	
	/**
	 * 通过需要被缓存的对象进行初始化Cache 对象
	 * @param cache 被包装的EhCache对象
	 * @throws Exception
	 */
	public EHCache(Cache cache) throws Exception 
	{
		this.cache = cache;
	}
	
	/**
	 * 把ICacheElement 接口实现类中包裹的键/值对加入缓冲器
	 * @param element
	 *        ICacheElement 接口需返回缓冲的键/值对象
	 */
	public void put(ICacheElement element) throws Exception 
	{
		// Each call wraps the pair in a new Ehcache Element, so a put under an existing key
		// replaces the earlier value.
		this.cache.put(new Element(element.getKey(), element.getValue()));
	}
	
	/**
	 * 把一个键/值对加入缓冲器
	 * @param key 键 
	 * @param value 值
	 * <br>
	 * 这两个参数都必须是可序列化的
	 */
	public void put(Serializable key, Serializable value) throws Exception 
	{
		// Routes through the ICacheElement overload so both put paths store the same kind of
		// Element.
		ICacheElement element = new EHCacheElement(key, value);
		put(element);
	}
	
	/**
	 * 通过缓冲的键(key)值，返回缓冲器中的值对象
	 * @param key 键值        
	 * @return 通过对象键值返回的对象值，不存在时返回null
	 */
	public ICacheElement get(Serializable key) throws Exception 
	{
		Element element = this.cache.get(key);
		
		// A miss returns null rather than an empty wrapper, so callers must check for null before
		// calling getKey or getValue.
		return element == null ? null : new EHCacheElement(element); 
	}

	/**
	 * 通过缓冲的键(key)值，从缓冲器中删除元素
	 * @param key 删除对象的键值        
	 * @return 通过对象键值删除是否成功
	 */
	public boolean remove(Serializable key) throws Exception 
	{
		return this.cache.remove(key); 
	}
	
	/**
	 * 清空缓冲
	 */
	public void removeAll() throws Exception 
	{
		this.cache.removeAll();
	}
	
	/**
	 * 获取CacheName
	 * @return String
	 */
	public String getName() throws Exception
	{
		return this.cache.getName();
	}
	
	/**
	 * 获取状态
	 * @return int
	 */
	public int getStatus() throws Exception
	{
		// Exposes the Ehcache status as its int code instead of the status object.
		return this.cache.getStatus().intValue();
	}
	
	/**
	 * 列示Cache中所有的键
	 * @return List
	 */
	public List getKeys() throws Exception
	{
		return this.cache.getKeys();
	}
	
	/**
	 * Cache中元素的个数
	 * @return int
	 */
	public int getSize() throws Exception
	{
		return this.cache.getSize();
	}

	/**
	 * CacheHit数
	 * @return long
	 */
	public long getHitCount() throws Exception
	{
		// Hit and miss counts come from the cache statistics object, fetched again on every call.
		return this.cache.getStatistics().getCacheHits();
	}
	
	/**
	 * CacheMiss数
	 * @return long
	 */
	public long getMissCount() throws Exception
	{
		return this.cache.getStatistics().getCacheMisses();
	}
	
}
