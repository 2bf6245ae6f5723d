/*
 * Keeps the COM_PERSIST_BACKUPDATA cache in step with messages from the persistdata queue. These
 * are the messages that PersistObject.modify and delete send. Init resolves the cache and then
 * registers a listener. Each listener call applies a PUT (store VALUE under ID) or a REMOVE (drop
 * ID). PersistHttpServlet reads this same cache, so the two servlets together act as the backup
 * store. Destroy closes the receiver.
 */
package com.ralsarex.appframework.persist;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.message.MessageReceiver;

import java.io.Serializable;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class PersistMsgServlet extends HttpServlet
{
	/**
	 * 日志集合
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * 公共对象
	 */
	protected Common common = Common.getInstance();
	
	/**
	 * 队列接口
	 */
	protected MessageReceiver receiver;
	
	/**
	 * 本地服务器内存数据缓存对象
	 */
	protected ICache cache;
	
	public void init(ServletConfig cfg) throws ServletException
	{
		super.init(cfg);
		
		if(log.isDebugEnabled())
			log.debug("persist msgservlet->onload servlet");

		try
		{
			// If the cache is missing only an error is logged and the listener is still
			// registered, so each later message fails inside onMessage and is logged.
			cache = EHCacheManager.getInstance().getCache("COM_PERSIST_BACKUPDATA");
			if(cache == null)
			{
				common.error("local COM_PERSIST_BACKUPDATA cache not configuration");
			}
			
			receiver = new MessageReceiver(IPersistObject.PERSIST_CATALOG_PERSISTDATA);
			receiver.receive(new MessageListener()
			{
				@SuppressWarnings( { "unchecked" })
				public void onMessage(Message message)
				{
					try
					{
						// Messages that are not ObjectMessages are ignored without logging.
						if(message instanceof ObjectMessage)
						{
							IData data = (IData)(((ObjectMessage)message).getObject());
							
							String id = (String)data.get("ID");
							String mode = (String)data.get("MODE");
							
							// Any MODE other than PUT or REMOVE is ignored; a VALUE that is not
							// Serializable fails the cast and is logged.
							if("PUT".equals(mode))
							{
								if(log.isDebugEnabled())
									log.debug("persist msgservlet->put persist object,id: " + id);
								
								cache.put(id, (Serializable)data.get("VALUE"));
							}
							else
							if("REMOVE".equals(mode))
							{
								if(log.isDebugEnabled())
									log.debug("persist msgservlet->remove persist object,id: " + id);
								
								cache.remove(id);
							}
						}
					}
					catch(Exception e)
					{
						// Errors are caught per message so one bad message does not stop the
						// listener.
						common.error(e);
					}
				}
			});
		}
		catch(Exception e)
		{
			common.error(e);
		}
	}
	
	public void destroy()
	{
		super.destroy();
		
		if(log.isDebugEnabled())
			log.debug("persist msgservlet->destroy persist servlet");

		try
		{
			// The receiver is null if init failed before creating it.
			if(receiver != null)
			{
				receiver.close();
			}
		}
		catch(Exception e)
		{
			common.error(e);
		}
	}
}
