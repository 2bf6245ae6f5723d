package com.ralsarex.appframework.flow;

import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.DbTestSupport;
import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.BaseData;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import quartzserver.BatchServer;

/**
 * Reads flow, step and batch rows for the tests; ProductContext is a login in product mode.
 */
public class FlowDb
{
	/**
	 * A login context whose isProductMode is always true; baseData copies only the five login
	 * attributes into it.
	 */
	public static class ProductContext extends BaseContext
	{
		public boolean isProductMode()
		{
			return true;
		}
	}

	/** a BaseData outside a request, with the test login; loads the schema first */
	public static BaseData baseData(boolean product) throws Exception
	{
		DbTestSupport.loadSchema();
		BaseContext ctx = DbTestSupport.context();
		if(product)
		{
			// Only these five attributes carry over from the test login, so any other attribute is
			// absent in product mode.
			String[] names = { "TRADE_EPACHY_ID", "LOGIN_EPACHY_ID", "EPACHY_ID", "STAFF_ID", "SUBSYS_CODE" };
			BaseContext login = ctx;
			ctx = new ProductContext();
			for(int i = 0; i < names.length; i++)
			{
				ctx.setAttribute(names[i], login.getAttribute(names[i]));
			}
		}
		BaseData bd = new BaseData();
		bd.setContext(ctx);
		return bd;
	}

	/** a BaseData whose response body goes to out */
	public static BaseData responding(final OutputStream out) throws Exception
	{
		// Every byte written to the response body is passed on to out, one at a time.
		final ServletOutputStream body = new ServletOutputStream()
		{
			public void write(int b) throws IOException
			{
				out.write(b);
			}
		};
		final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
				FlowDb.class.getClassLoader(), new Class[] { HttpServletResponse.class }, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args)
					{
						// Only getOutputStream answers. Every other call returns null, which suits
						// void methods, but a method with a primitive return type would throw
						// NullPointerException.
						return "getOutputStream".equals(method.getName()) ? body : null;
					}
				});
		BaseData bd = new BaseData()
		{
			public HttpServletResponse getResponse()
			{
				return response;
			}
		};
		bd.setContext(DbTestSupport.context());
		return bd;
	}

	/**
	 * Each call goes through baseData, so the schema is loaded again on every query. Connections
	 * are released even when the query throws.
	 */
	public static IDataset query(String sql, Object[] param) throws Exception
	{
		BaseData bd = baseData(false);
		try
		{
			return new BaseEntity(bd, "sdcen1").queryList(sql, param);
		}
		finally
		{
			bd.cleanupConnections();
		}
	}

	public static IData flow(String flowId) throws Exception
	{
		IDataset ds = query("SELECT * FROM TF_F_FLOW WHERE FLOW_ID = ?", new Object[] { flowId });
		// Null when no row matches. awaitComplete calls get on the result, so the flow row must
		// already exist.
		return ds.size() == 0 ? null : (IData) ds.get(0);
	}

	/** "name=result" of the step rows of a flow, in execution order */
	public static String steps(String flowId) throws Exception
	{
		// Ordering by length first keeps numeric ids in numeric order, e.g. "9" before "10", where
		// a plain text sort would put "10" first.
		IDataset ds = query("SELECT STEP_NAME, EXEC_RESULT, EXEC_STATUS FROM TF_F_FLOW_STEP WHERE FLOW_ID = ? ORDER BY LENGTH(STEP_ID), STEP_ID",
				new Object[] { flowId });
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < ds.size(); i++)
		{
			IData row = (IData) ds.get(i);
			// Each row becomes "name=result/status", e.g. "check=1/2", joined by commas. No rows
			// gives "".
			sb.append(i == 0 ? "" : ",").append(row.get("STEP_NAME")).append("=").append(row.get("EXEC_RESULT"))
					.append("/").append(row.get("EXEC_STATUS"));
		}
		return sb.toString();
	}

	/** waits up to 20 s for a flow to reach EXEC_STATUS 3 */
	public static IData awaitComplete(String flowId) throws Exception
	{
		// Polls every 200 ms for up to 20 s. After a timeout the last row read is returned
		// unchanged, so callers must check EXEC_STATUS themselves.
		long end = System.currentTimeMillis() + 20000;
		IData flow = flow(flowId);
		while(!"3".equals(flow.get("EXEC_STATUS")) && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
			flow = flow(flowId);
		}
		return flow;
	}

	/** runs the queued rows in the batch server stand-in and waits for the flow to complete */
	public static IData runQueued(String flowId) throws Exception
	{
		BatchServer server = new BatchServer("sdcen1", 1000);
		server.start();
		try
		{
			// At least one queued row must be taken. The server is shut down even when this assert
			// or the wait fails.
			assertTrue(server.scan() >= 1);
			return awaitComplete(flowId);
		}
		finally
		{
			server.shutdown();
		}
	}
}
