/*
 * Test helper that runs the example web application in an embedded Jetty server and talks to it
 * over HTTP. start boots the server once and returns its base URL, and get and post call start
 * before each request. read turns any response into text or into an exception.
 */
package com.ralsarex.example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the example web application in Jetty on 127.0.0.1 (a free port) and fetches its pages.
 */
public class ExampleServer {

	private static Server server;

	private static String base;

	public static synchronized String start() throws Exception {
		if (server == null) {
			// A process-wide cookie store lets HttpURLConnection resend the session cookie, so a
			// form posted after a GET reaches the same session.
			CookieHandler.setDefault(new CookieManager());
			// Port 0 lets the system pick a free port, which is read back from the first connector
			// after start.
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			WebAppContext context = new WebAppContext("src/main/webapp", "/");
			context.setParentLoaderPriority(true);
			context.setThrowUnavailableOnStartupException(true);
			server.setHandler(context);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		}
		return base;
	}

	/** GET a path, e.g. "/app?page=Home". */
	public static String get(String path) throws Exception {
		return read((HttpURLConnection) new URL(start() + path).openConnection());
	}

	/** POST form fields given as name, value pairs. */
	public static String post(String path, String[] fields) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		StringBuffer body = new StringBuffer();
		// Fields alternate name, value. Only values are URL-encoded, so names must already be
		// form-safe, and an odd-length array fails on fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append("=").append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	/** The value of the named hidden input in a page. */
	public static String hidden(String html, String name) {
		// Matches the name attribute followed, within the same tag, by a value attribute, as in
		// name="Form0" ... value="..."; the first match wins.
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\"[^>]*value=\"([^\"]*)\"").matcher(html);
		if (!m.find()) throw new IllegalStateException("no field " + name);
		return m.group(1);
	}

	private static String read(HttpURLConnection conn) throws Exception {
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		int status = conn.getResponseCode();
		// Error statuses read the error stream, which may be null, hence the null check in the
		// loop.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int len; in != null && (len = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, len);
		}
		String text = new String(bytes.toByteArray(), "UTF-8");
		if (status >= 400) throw new IllegalStateException("HTTP " + status + ": " + text);
		return text;
	}
}
