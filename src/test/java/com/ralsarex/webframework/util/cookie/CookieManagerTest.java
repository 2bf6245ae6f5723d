package com.ralsarex.webframework.util.cookie;

import static org.junit.Assert.*;

import com.ralsarex.webframework.util.WebDoubles;

import java.util.Arrays;

import javax.servlet.http.Cookie;

import org.junit.Test;

/**
 * CookieManager over several requests: each request carries back, as a browser does, only the
 * name and value of the cookie the previous response set.
 */
public class CookieManagerTest {

	/** The one cookie a response set. */
	private Cookie sent(WebDoubles web) {
		assertEquals(1, web.cookies.size());
		return (Cookie) web.cookies.get(0);
	}

	/** A request carrying the cookie's name and value back. */
	private WebDoubles next(Cookie c) {
		// Only the name and value come back, as from a browser, so max age and path are lost. The
		// extra "other" cookie checks that lookup goes by name.
		return new WebDoubles(new Cookie[] { new Cookie("other", "x"), new Cookie(c.getName(), c.getValue()) });
	}

	@Test
	public void storeUpdateRemove() throws Exception {
		WebDoubles web = new WebDoubles(null);
		CookieManager cm = new CookieManager(web.baseData(), "cm_prefs");
		cm.setAttribute("theme", "blue");
		cm.setAttribute("lang", "zh");
		cm.store();
		Cookie c = sent(web);
		// The default lifetime is one year: 365 * 24 * 3600 = 31,536,000 seconds.
		assertEquals(365 * 24 * 3600, c.getMaxAge());
		assertEquals("/", c.getPath());

		web = next(c);
		cm = new CookieManager(web.baseData(), "cm_prefs");
		assertEquals("blue", cm.getAttribute("theme"));
		String[] names = cm.getAttributeNames();
		Arrays.sort(names);
		assertEquals(Arrays.asList(new String[] { "lang", "theme" }), Arrays.asList(names));
		// Changes are sent only by store(), which sets exactly one cookie.
		cm.setAttribute("theme", "red");
		cm.removeAttribute("lang");
		cm.store();
		c = sent(web);
		// the updated cookie keeps its lifetime and path
		assertEquals(365 * 24 * 3600, c.getMaxAge());
		assertEquals("/", c.getPath());

		web = next(c);
		cm = new CookieManager(web.baseData(), "cm_prefs");
		assertEquals("red", cm.getAttribute("theme"));
		assertNull(cm.getAttribute("lang"));
		cm.remove();
		c = sent(web);
		// Removal sends max age 0 and a null value on path "/", the same path the cookie was
		// stored with.
		assertEquals(0, c.getMaxAge());
		assertEquals("/", c.getPath());
		assertNull(c.getValue());
	}

	/** Reading: the first cookie of the name counts, escaped quotes are undone, "" and "null" hold nothing. */
	@Test
	public void readRules() throws Exception {
		// Two cookies share the name. The first, with escaped quotes, wins and reads as v1.
		CookieManager cm = new CookieManager(new WebDoubles(new Cookie[] {
				new Cookie("cm_a", "[{\\\"k\\\":\\\"v1\\\"}]"), new Cookie("cm_a", "[{\"k\":\"v2\"}]") }).baseData(), "cm_a");
		assertEquals("v1", cm.getAttribute("k"));
		cm = new CookieManager(new WebDoubles(new Cookie[] { new Cookie("cm_a", "null") }).baseData(), "cm_a");
		assertNull(cm.getAttribute("k"));
		assertEquals(0, cm.getAttributeNames().length);
	}

	/** A lifetime given in hours; nothing is sent to remove a cookie that never came in; an empty store reads back. */
	@Test
	public void lifetimeAndEmptyRules() throws Exception {
		WebDoubles web = new WebDoubles(null);
		// The third argument is hours: 2 * 3600 = 7200 seconds.
		CookieManager cm = new CookieManager(web.baseData(), "cm_b", 2);
		// This request brought no cm_b cookie, so remove() sends nothing.
		cm.remove();
		assertEquals(0, web.cookies.size());
		cm.store();
		Cookie c = sent(web);
		assertEquals(7200, c.getMaxAge());
		cm = new CookieManager(next(c).baseData(), "cm_b");
		assertEquals(0, cm.getAttributeNames().length);
	}
}
