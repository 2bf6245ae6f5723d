/*
 * Stores temporary objects by id in the local COM_PERSIST_LOCALDATA cache. It can mirror them to a
 * backup server. Mirroring happens only when the product mode reads "true" and the policy is
 * PERSIST_POLICY_BACKUPSERVER. Writes and deletes then also send a PUT or REMOVE message on the
 * persistdata queue. Reads that miss locally fetch the value over HTTP from the /persisthttp
 * endpoint. Failures on the remote side are logged and swallowed, so the local cache stays
 * authoritative for the caller.
 */
package com.ralsarex.appframework.persist;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.message.MessageSender;
import com.ralsarex.dbframework.BaseFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 临时数据持久化处理类
 * 
 */
public class PersistObject implements IPersistObject
{
	/**
	 * 日志服务
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * 公共支撑服务
	 */
	protected Common common = Common.getInstance();
	
	/**
	 * 持久化查询策略
	 */
	protected int persist_policy = IPersistObject.PERSIST_POLICY_LOCALSERVER;
	
	/**
	 * 队列目录名称
	 */
	protected String catalog = IPersistObject.PERSIST_CATALOG_PERSISTDATA;
	
	/**
	 * 本地服务器内存数据缓存对象
	 */	
	protected ICache cache;
	
	/**
	 * 产品模式(双机,单机)
	 */	
	protected String productMode;
	
	public PersistObject() throws Exception
	{
		// A missing cache is only logged, so construction succeeds and every later get, modify or
		// delete fails when it touches the cache.
		cache = EHCacheManager.getInstance().getCache("COM_PERSIST_LOCALDATA");
		if(cache == null)
		{
			common.error("local COM_PERSIST_LOCALDATA cache not configuration");
		}
		
		// 获取产品模式
		this.productMode = common.getProductMode();
	}
	
	public PersistObject(int persist_policy) throws Exception
	{
		this();
		this.persist_policy = persist_policy;
	}
	
	public Object get(String id) throws Exception
	{
		ICacheElement celement = cache.get(id);
		if(celement != null)
		{
			return celement.getValue();
		}

		// Only a local miss reaches this point, and the remote fallback is tried only with product
		// mode "true" and the policy value 2; any other policy value keeps the lookup local.
		if("true".equals(productMode) && persist_policy == IPersistObject.PERSIST_POLICY_BACKUPSERVER)
		{
			try
			{
				if(log.isDebugEnabled())
					log.debug("persist->http from backserv get begin");
				
				// A failed remote read is logged and falls through to return null, the same result
				// as a missing entry.
				return this.getPersistObjectByHttp(id);
			}
			catch(Exception e)
			{
				if(log.isEnabledFor(Level.ERROR))
					log.error("persist->http from backserv get failed", e);
			}
			finally
			{
				if(log.isDebugEnabled())
					log.debug("persist->http from backserv get finish");
			}
		}

		return null;
	}

	public String add(Object data) throws Exception
	{
		// The key comes from BaseFactory.getUniqeName and is returned so the caller can read or
		// delete the object later.
		String id = BaseFactory.getUniqeName();
		modify(id, data);
		return id;
	}
	
	public void modify(String id, Object data) throws Exception
	{
		// The object must be Serializable; otherwise the cast throws before anything is stored or
		// sent.
		cache.put(id, (Serializable)data);

		// The local put has already happened, so a failed send below leaves the object held
		// locally but absent on the backup.
		if("true".equals(productMode) && persist_policy == IPersistObject.PERSIST_POLICY_BACKUPSERVER)
		{	
			MessageSender sender = null;
			try
			{
				if(log.isDebugEnabled())
					log.debug("persist->jms push to backserv begin");
				
				// A new sender is opened for every call and closed in finally, whether or not the
				// send succeeded.
				sender = new MessageSender(catalog);
				IData pdata = new DataMap();
				pdata.put("ID", id);
				pdata.put("MODE", "PUT");
				pdata.put("VALUE", data);
				sender.send(pdata);
			}
			catch(Exception e)
			{
				if(log.isEnabledFor(Level.ERROR))
					log.error("persist->jms push to backserv failed", e);
			}
			finally
			{
				if(log.isDebugEnabled())
					log.debug("persist->jms push to backserv finish");
				
				if(sender != null)
					sender.close();
			}
		}
	}
	
	public void delete(String id) throws Exception
	{
		cache.remove(id);

		if("true".equals(productMode) && persist_policy == IPersistObject.PERSIST_POLICY_BACKUPSERVER)
		{	
			MessageSender sender = null;
			try
			{
				if(log.isDebugEnabled())
					log.debug("persist->jms delete to backserv begin");
				
				sender = new MessageSender(catalog);
				IData pdata = new DataMap();
				pdata.put("ID", id);
				pdata.put("MODE", "REMOVE");
				sender.send(pdata);
			}
			catch(Exception e)
			{
				if(log.isEnabledFor(Level.ERROR))
					log.error("persist->jms delete to backserv failed", e);
			}
			finally
			{
				if(log.isDebugEnabled())
					log.debug("persist->jms delete to backserv finish");
					
				if(sender != null)
					sender.close();
			}
		}
	}

	public void setPersistPolicy(int persist_policy) throws Exception
	{
		this.persist_policy = persist_policy;
	}
	
	/**
	 * 方法说明：通过http读取备机数据
	 * @param id
	 * @return
	 * @throws Exception
	 */
	protected IData getPersistObjectByHttp(String id) throws Exception
	{
		// The backup host comes from the cache provider configured for the persistdata catalog.
		String requrl = "http://" + common.getCacheProvider(catalog) + "/persisthttp";

		if(log.isDebugEnabled())
			log.debug("persist->http get persist object,url：" + requrl + ",id: " + id);
		
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("Content-Encoding", "GBK");
		// The key is sent as GBK bytes with length -1 (unknown), which is why the entity is
		// chunked.
		InputStreamEntity inentity = new InputStreamEntity(new ByteArrayInputStream(id.getBytes("GBK")), -1L);
		inentity.setContentType("binary/octet-stream");
		inentity.setChunked(true);
		HttpPost post = new HttpPost(requrl);
		post.setHeader("Content-type", "text/xml; charset=GBK");
		post.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
		post.setHeader("Connection", "close");
		post.setEntity(inentity);
		try
		{
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			if(entity == null)
			{
				return null;
			}
			
			// 默认采用GBK转码
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "GBK"));
			StringBuffer buffer = new StringBuffer();
			String line = null;
			// Lines are joined without separators, so a multi-line reply loses its line breaks
			// before parsing.
			while((line = reader.readLine()) != null)
			{
				buffer.append(line);
			}

			// An empty reply, which the backup servlet sends for an unknown key, maps to null;
			// otherwise the text is handed to the DataMap string constructor.
			return buffer.length() == 0 ? null : new DataMap(buffer.toString());
		}
		finally
		{
			// also closes the response stream
			client.getConnectionManager().shutdown();
		}
	}
}
