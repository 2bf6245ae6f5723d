/*
 * A single InvocationHandler backs proxies for a Tapestry IRequestCycle, an HttpServletRequest and
 * an HttpServletResponse. All three share the public fields below, which record what the code
 * under test did. The cycle's getRequestContext wraps a new request proxy and a response proxy in
 * a RequestContext. Attributes set on any of them land in one map, and the response captures
 * cookies, headers, body bytes and redirect target for assertions.
 */
package com.ralsarex.webframework.util;

import com.ralsarex.webframework.tapestry.BaseData;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.RequestContext;

/**
 * Test doubles for one request: an IRequestCycle, its HttpServletRequest (carrying the given
 * cookies) and HttpServletResponse (recording cookies, headers, body and redirect).
 */
public class WebDoubles implements InvocationHandler {
	/**
	 * Returned by every request proxy from getCookies; it may be null for a request that carries
	 * no cookies.
	 */
	public Cookie[] requestCookies;
	/**
	 * setAttribute and getAttribute on any proxy reach this one map, so cycle and request
	 * attributes cannot be told apart.
	 */
	public final Map attributes = new HashMap();
	public final List cookies = new ArrayList();
	/**
	 * Keyed by header name, or by the method name "setContentType" for that one-argument call. A
	 * later value replaces an earlier one.
	 */
	public final Map headers = new HashMap();
	public final ByteArrayOutputStream body = new ByteArrayOutputStream();
	public String redirect;

	public WebDoubles(Cookie[] requestCookies) {
		this.requestCookies = requestCookies;
	}

	public IRequestCycle cycle() {
		return (IRequestCycle) proxy(IRequestCycle.class);
	}

	public HttpServletResponse response() {
		return (HttpServletResponse) proxy(HttpServletResponse.class);
	}

	public BaseData baseData() throws Exception {
		return new BaseData(cycle());
	}

	private Object proxy(Class type) {
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, this);
	}

	/**
	 * Dispatches on the method name alone, whichever interface declared it. Unhandled boolean and
	 * int methods get boxed defaults, because returning null for a primitive would throw when the
	 * proxy unboxes it.
	 */
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		String name = m.getName();
		// Every call creates a fresh RequestContext with new proxies, but all of them share this
		// handler's state.
		if (name.equals("getRequestContext"))
			return new RequestContext(null, (HttpServletRequest) proxy(HttpServletRequest.class), response());
		if (name.equals("setAttribute"))
			attributes.put(args[0], args[1]);
		else if (name.equals("getAttribute"))
			return attributes.get(args[0]);
		else if (name.equals("getCookies"))
			return requestCookies;
		else if (name.equals("getMethod"))
			return "GET";
		else if (name.equals("getParameterNames"))
			return Collections.enumeration(new ArrayList());
		else if (name.equals("addCookie"))
			cookies.add(args[0]);
		else if (name.equals("setHeader") || name.equals("setContentType"))
			headers.put(args.length > 1 ? args[0] : name, args[args.length - 1]);
		else if (name.equals("sendRedirect"))
			redirect = (String) args[0];
		else if (name.equals("getOutputStream"))
			return new ServletOutputStream() {
				public void write(int b) {
					body.write(b);
				}
			};
		else if (m.getReturnType() == boolean.class)
			return Boolean.FALSE;
		else if (m.getReturnType() == int.class)
			return new Integer(0);
		// Void methods and unmatched object-returning methods end here; for void methods the null
		// is ignored.
		return null;
	}
}
