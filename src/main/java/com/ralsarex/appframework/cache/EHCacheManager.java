/*
 * Lazily creates one wrapper around the ehcache CacheManager and hands out named caches, each
 * wrapped in EHCache behind the ICache interface.
 */
package com.ralsarex.appframework.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

/**
 * 缓存管理类，按类路径上ehcache.xml配置的缓存名取得缓存
 */
public class EHCacheManager
{
	private static EHCacheManager instance;

	private CacheManager manager;

	private EHCacheManager() throws Exception
	{
		// CacheManager.create() returns ehcache's shared manager, configured from ehcache.xml on
		// the class path.
		this.manager = CacheManager.create();
	}

	public static synchronized EHCacheManager getInstance() throws Exception
	{
		if (instance == null)
		{
			instance = new EHCacheManager();
		}
		return instance;
	}

	/**
	 * 取得缓存，未配置的缓存名返回null
	 * @param name 缓存名
	 * @return ICache
	 */
	public ICache getCache(String name) throws Exception
	{
		Cache cache = this.manager.getCache(name);
		return cache == null ? null : new EHCache(cache);
	}
}
