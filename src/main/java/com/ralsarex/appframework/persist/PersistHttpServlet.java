/*
 * Serves a single cached value over HTTP POST. The first line of the request body is taken as the
 * key. It is looked up in the local COM_PERSIST_BACKUPDATA cache, which init resolves once. The
 * value's toString text is returned as a GBK-encoded body. A missing entry, a null value or a
 * failed lookup all produce an empty body rather than an error status.
 */
package com.ralsarex.appframework.persist;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.common.Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 数据持久化HTTP请求处理类
 * 
 */
public class PersistHttpServlet extends HttpServlet
{
	/**
	 * 日志服务
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * 公共支撑服务
	 */
	protected Common common = Common.getInstance();
	
	/**
	 * 本地服务器内存数据缓存对象
	 */
	protected ICache cache;
	
	/**
	 * serlvet初始化处理
	 */
	public void init(ServletConfig cfg) throws ServletException
	{
		super.init(cfg);
		
		if(log.isDebugEnabled())
			log.debug("persist httpservlet->onload servlet");

		try
		{
			// The cache is resolved only here; if it is absent the servlet still starts, and every
			// later lookup in doPost throws, is logged, and yields an empty reply.
			cache = EHCacheManager.getInstance().getCache("COM_PERSIST_BACKUPDATA");
			if(cache == null)
			{
				common.error("local COM_PERSIST_BACKUPDATA cache not configuration");
			}
		}
		catch(Exception e)
		{
			common.error(e);
		}
	}

	/**
	 * POST方式的HTTP请求处理方法
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		InputStream instream = request.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
		// Only the first line is read, so a key containing a line break is cut at the break; an
		// empty body gives a null key.
		String id = reader.readLine();
		
		if(log.isDebugEnabled())
			log.debug("persist httpservlet->get persist object,id: " + id);
		
		// Stays empty unless a non-null value is found, so callers read an empty body as "no
		// object".
		String outstr = "";
		try
		{
			ICacheElement celement = cache.get(id);
			if(celement != null)
			{
				Object cvalue = celement.getValue();
				if(cvalue != null)
				{
					outstr = cvalue.toString();
				}
			}
		}
		catch(Exception e)
		{
			common.error(e);
		}
		finally
		{
			instream.close();
		}
		
		if(log.isDebugEnabled())
			log.debug("persist httpservlet->get persist object,value: " + outstr);
		
		response.setHeader("content-type", "text/html; charset=GBK");
		// The length is counted from the GBK bytes, not from characters, so it matches what the
		// writer emits once the encoding below is set to GBK.
		response.setHeader("Content-Length", "" + outstr.getBytes("GBK").length);
		response.setCharacterEncoding("GBK");
		response.getWriter().print(outstr);
		response.getWriter().flush();
	}
}
