/*
 * Interface for a cache of Serializable keys and values. Entries go in as elements or as key-value
 * pairs and come out as ICacheElement; the cache also supports removal, key listing and hit and
 * miss counts, and every method may throw.
 */
package com.ralsarex.appframework.cache;

import java.io.Serializable;
import java.util.List;

/**
 * 缓存对象的接口类
 */
public interface ICache
{
	public void put(ICacheElement element) throws Exception;

	public void put(Serializable key, Serializable value) throws Exception;

	/**
	 * 不存在时返回null
	 */
	public ICacheElement get(Serializable key) throws Exception;

	public boolean remove(Serializable key) throws Exception;

	public void removeAll() throws Exception;

	public String getName() throws Exception;

	public int getStatus() throws Exception;

	public List getKeys() throws Exception;

	public int getSize() throws Exception;

	public long getHitCount() throws Exception;

	public long getMissCount() throws Exception;
}
