/*
 * Checks LocalInvoke, which calls a bean method given as class@method with the input IData, then
 * calls an optional finish method and records the outcome in X_RESULTCODE and X_RESULTINFO. The
 * FlowBeans trace shows the order of the calls and which result code the finish method saw.
 */
package com.ralsarex.appframework.mwji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.flow.FlowBeans;
import com.ralsarex.appframework.flow.FlowDb;
import com.ralsarex.webframework.tapestry.BaseData;

import org.junit.Test;

public class LocalInvokeTest
{
	static final String BEANS = FlowBeans.class.getName();

	@Test
	public void invokesBeanSetsResultCodeAndFinishes() throws Exception
	{
		String tag = "li" + System.nanoTime();
		IData param = new DataMap();
		param.put("TAG", tag);
		// The main call's return value is passed back to the caller, and X_RESULTCODE is set to 0.
		Object result = new LocalInvoke(FlowDb.baseData(false), BEANS + "@a", BEANS + "@finish").execute(param);
		assertEquals("A", result);
		assertEquals("0", param.get("X_RESULTCODE"));
		// "finish0" shows that finish ran after the bean and saw code 0, so the code is set before
		// finish runs.
		assertEquals("a,finish0", FlowBeans.trace(tag));
	}

	@Test
	public void beanExceptionIsRethrownAfterFinish() throws Exception
	{
		String tag = "li" + System.nanoTime();
		IData param = new DataMap();
		param.put("TAG", tag);
		try
		{
			// When the bean throws, that same exception is stored under X_RESULTINFO, the code
			// becomes 1, finish still runs and sees 1, and then the exception is rethrown.
			new LocalInvoke(FlowDb.baseData(false), BEANS + "@fail", BEANS + "@finish").execute(param);
			fail();
		}
		catch(IllegalStateException e)
		{
			assertEquals("step failed " + tag, e.getMessage());
			assertSame(e, param.get("X_RESULTINFO"));
		}
		assertEquals("1", param.get("X_RESULTCODE"));
		assertEquals("fail,finish1", FlowBeans.trace(tag));

		// a failing finish is only logged
		assertEquals("A", new LocalInvoke(FlowDb.baseData(false), BEANS + "@a", BEANS + "@fail").execute(null));
	}

	@Test
	public void badPathsFail() throws Exception
	{
		BaseData bd = FlowDb.baseData(false);
		try
		{
			// A path without an @method part is refused with this message.
			new LocalInvoke(bd, BEANS).execute(null);
			fail();
		}
		catch(RuntimeException e)
		{
			assertEquals("execute path is required,for example:com.ralsarex.component.bean.TestBean@login", e.getMessage());
		}
		IData param = new DataMap();
		try
		{
			// An unknown method surfaces as NoSuchMethodException with code 1, but unlike a bean
			// exception it leaves X_RESULTINFO unset; this constructor takes no finish path.
			new LocalInvoke(bd, BEANS + "@nothing").execute(param);
			fail();
		}
		catch(NoSuchMethodException e)
		{
			assertEquals("1", param.get("X_RESULTCODE"));
			assertNull(param.get("X_RESULTINFO"));
		}
	}
}
