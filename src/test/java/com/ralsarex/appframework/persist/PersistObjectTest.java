/*
 * Exercises PersistObject with its local cache and with the backup-server policy. The second test
 * builds the whole backup path: an embedded broker from MessageTest, and a Jetty server on the
 * port of the persistdata cache provider, running PersistMsgServlet and PersistHttpServlet. Copies
 * reach the COM_PERSIST_BACKUPDATA cache only after a delay, so backup polls for them.
 */
package com.ralsarex.appframework.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.message.MessageTest;

import java.net.InetSocketAddress;

import org.apache.activemq.broker.BrokerService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

public class PersistObjectTest
{
	@Test
	public void addGetModifyDeleteOnTheLocalCache() throws Exception
	{
		PersistObject po = new PersistObject();
		IData data = new DataMap();
		data.put("NAME", "张三");
		String id = po.add(data);
		// The local cache returns the very instance that was added, and modify replaces it with
		// the new one.
		assertSame(data, po.get(id));
		IData other = new DataMap();
		po.modify(id, other);
		assertSame(other, po.get(id));
		po.delete(id);
		assertNull(po.get(id));

		// outside product mode the backup policy stays local
		po = new PersistObject(IPersistObject.PERSIST_POLICY_BACKUPSERVER);
		id = po.add(data);
		// Outside product mode a local miss has no fallback: once the entry is removed straight
		// from po.cache, get returns null.
		po.cache.remove(id);
		assertNull(po.get(id));
	}

	/** waits up to 10 s for the backup cache to hold (or drop) an id */
	static Object backup(String id, boolean present) throws Exception
	{
		// Polls every 100 ms until the id's presence matches the wanted state or 10 s pass, then
		// returns the stored value or null; the caller asserts on that final state.
		ICache cache = EHCacheManager.getInstance().getCache("COM_PERSIST_BACKUPDATA");
		long end = System.currentTimeMillis() + 10000;
		while((cache.get(id) != null) != present && System.currentTimeMillis() < end)
		{
			Thread.sleep(100);
		}
		return cache.get(id) == null ? null : cache.get(id).getValue();
	}

	@Test
	public void backupServerGetsObjectsOverJmsAndAnswersOverHttp() throws Exception
	{
		BrokerService broker = MessageTest.startBroker();
		String provider = Common.getInstance().getCacheProvider("persistdata");
		Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(provider.substring(provider.indexOf(':') + 1))));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		ServletHolder msg = new ServletHolder(new PersistMsgServlet());
		// Init order 1 makes Jetty initialise PersistMsgServlet when the server starts, before the
		// first object is added.
		msg.setInitOrder(1);
		context.addServlet(msg, "/persistmsg");
		context.addServlet(new ServletHolder(new PersistHttpServlet()), "/persisthttp");
		server.setHandler(context);
		server.start();
		try
		{
			PersistObject po = new PersistObject(IPersistObject.PERSIST_POLICY_BACKUPSERVER);
			// Setting productMode to "true" turns the backup policy on, which the first test
			// showed it does not do by default.
			po.productMode = "true";
			IData data = new DataMap();
			data.put("NAME", "张三丰");
			data.put("CITY", "济南市历下区");
			String id = po.add(data);
			assertNotNull(backup(id, true));

			// a local miss is read back from the backup server
			po.cache.remove(id);
			// With the local copy gone, get fetches the object from the backup server, and the
			// Chinese text survives the trip.
			IData got = (IData) po.get(id);
			assertEquals("张三丰", got.get("NAME"));
			assertEquals("济南市历下区", got.get("CITY"));

			po.delete(id);
			// delete also removes the backup copy, after which get finds the object nowhere.
			assertNull(backup(id, false));
			assertNull(po.get(id));
		}
		finally
		{
			// The web server stops before the broker, in the reverse order of startup.
			server.stop();
			broker.stop();
		}
	}
}
