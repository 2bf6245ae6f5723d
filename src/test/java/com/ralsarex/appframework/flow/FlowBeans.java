package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Step beans of the sample flows: each records "TAG:name" of its call.
 */
public class FlowBeans
{
	/**
	 * Shared by all tests and never cleared; trace filters it by tag.
	 */
	public static final List calls = new ArrayList();

	/**
	 * Synchronized so concurrent steps do not corrupt the shared list.
	 */
	static synchronized void record(IData param, String name)
	{
		calls.add(param.get("TAG") + ":" + name);
	}

	/** the step names called for a tag, in order */
	public static synchronized String trace(String tag)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < calls.size(); i++)
		{
			String call = (String) calls.get(i);
			// The colon in the prefix keeps tag "x" from matching calls recorded under "xd".
			if(call.startsWith(tag + ":"))
			{
				sb.append(sb.length() == 0 ? "" : ",").append(call.substring(tag.length() + 1));
			}
		}
		return sb.toString();
	}

	public String check(BaseData bd, IData param)
	{
		record(param, "check");
		return "checked";
	}

	public String a(BaseData bd, IData param)
	{
		record(param, "a");
		return "A";
	}

	public String b(BaseData bd, IData param)
	{
		record(param, "b");
		return "B";
	}

	public String fail(BaseData bd, IData param)
	{
		record(param, "fail");
		throw new IllegalStateException("step failed " + param.get("TAG"));
	}

	/** a switch value from a Class@method expression */
	public String route(BaseData bd, IData param)
	{
		// The value of WANT becomes the switch value.
		return (String) param.get("WANT");
	}

	/** finish callback: records the result code it sees */
	public void finish(BaseData bd, IData param)
	{
		// Records the result code as "finish" followed by its value.
		record(param, "finish" + param.get("X_RESULTCODE"));
	}
}
