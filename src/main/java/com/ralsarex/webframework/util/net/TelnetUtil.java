package com.ralsarex.webframework.util.net;

import com.ralsarex.appframework.common.Common;

import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

/**命令行帮助类(执行命令行必须为一次进入)
 * 此类可自动判断命令行提示符，而要求将命令一次执行
 * *@Class type: TelnetUtil
 */
public class TelnetUtil {
	protected static final Logger log = Logger.getLogger(TelnetUtil.class);
	protected static final Common common = Common.getInstance();
	protected TelnetClient client;
	// 服务器地址
	private String server;
	// 服务器Telnet端口
	private int port;
	// 登陆用户
	private String user;
	// 登陆密码
	private String passwd;
	// 回写时的编码格式
	private String charset;

	private String loginTag = null;

	private String passwdTag = null;

	/**
	 * 构造函数,初始化命令行设置
	 * @param server telnet地址
	 * @param port telnet端口
	 * @param user
	 * @param passwd
	 * @throws Exception
	 */
	public TelnetUtil(String server, int port, String user, String passwd)
			throws Exception {
		this.server = server;
		this.port = port;
		this.user = user;
		this.passwd = passwd;
		if (client == null) {
			client = new TelnetClient();
		}
		// Five-second connect timeout. setTimeout replaces it, and must be called before connect
		// to take effect.
		client.setConnectTimeout(5000);
	}

	/**
	 * 构造函数
	 * @param config 命令行配置标识
	 * @throws Exception
	 */
	public TelnetUtil(String config) throws Exception {
		// Reads the keys telnet/<config>/server, /port, /user and /passwd. The port defaults to
		// "23", and a non-numeric value makes parseInt throw.
		this(
				common
						.getConfig(new StringBuffer().append("telnet/").append(
								config).append("/server").toString()),
				Integer.parseInt(common.getConfig(new StringBuffer().append(
						"telnet/").append(config)
						.append("/port").toString(), "23")), common
						.getConfig(new StringBuffer().append("telnet/").append(
								config).append("/user").toString()),
				common
						.getConfig(new StringBuffer().append("telnet/").append(
								config).append("/passwd").toString()));

	}

	/**
	 * 构造函数
	 * @param server
	 * @param user
	 * @param passwd
	 */
	public TelnetUtil(String server, String user, String passwd)
			throws Exception {
		this(server, 23, user, passwd);
	}

	/**
	 * 执行命令
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public String execute(String script) throws Exception {
		if (log.isDebugEnabled())
			log.debug(new StringBuffer().append("script is :").append(script)
					.toString());
		connect();
		StringBuffer out = new StringBuffer();
		// login() stops on the prompt character, so the command goes out at once.
		char buf = getOSChar();
		boolean isRead = false;
		do {
			if (buf == (char) -1) {
				throw new EOFException("connection closed before the prompt");
			}
			// The first prompt character sends the command and the second ends the read. The
			// result starts with that first prompt character and runs up to, but does not include,
			// the next one.
			if (buf == getOSChar()) {
				if (isRead) {
					break;
				}
				getOutputStream().println(script);
				getOutputStream().flush();
				if (log.isDebugEnabled()) {
					log.debug(new StringBuffer().append("execute script is :")
							.append(script).toString());
				}
				isRead = true;
			}
			if (isRead) {
				out.append(buf);
			}
			buf = (char) getInputStream().read();
		} while (true);
		disconnect();
		return out.toString();
	}

	/**
	 * 执行命令
	 * @param script 命令
	 * @param charset 发送命令的编码格式
	 * @param timeout 连接超时时间
	 * @return 返回的执行结果
	 * @throws Exception
	 */
	public String execute(String script, String charset, int timeout)
			throws Exception {
		setCharset(charset);
		setTimeout(timeout);
		return execute(script);
	}

	/**
	 * 执行命令
	 * @param script 命令
	 * @param charset 发送命令的编码格式
	 * @param timeout 连接超时时间
	 * @param loginTag 登陆提示
	 * @param passwdTag 密码登陆提示
	 * @return 返回的执行结果
	 * @throws Exception
	 */
	public String execute(String script, String charset, int timeout,
			String loginTag, String passwdTag) throws Exception {
		setCharset(charset);
		setTimeout(timeout);
		setLoginTag(loginTag);
		setPasswdTag(passwdTag);
		return execute(script);
	}

	/**
	 * 登陆
	 */
	private void login() throws Exception {
		// A null or empty tag falls back to the default. A tag without a trailing colon gets one,
		// so "Username" matches "Username:".
		String login = (loginTag == null || "".equals(loginTag)) ? "login:"
				: loginTag;
		String password = (passwdTag == null || "".equals(passwdTag)) ? "Password:"
				: passwdTag;
		char buf = (char) getInputStream().read();
		StringBuffer out = new StringBuffer();
		// Once the password is sent, a "login:" (as in "Last login:") is no longer a prompt.
		boolean passwdSent = false;
		do {
			if (buf == (char) -1) {
				throw new EOFException("connection closed before the prompt");
			}
			out.append(buf);
			// Prompts are only checked when a colon arrives, since both the login and password
			// tags end in one.
			if (buf == ':') {
				if (!passwdSent && out.toString().endsWith(
						login.endsWith(":") ? login : new StringBuffer()
								.append(login).append(":")
								.toString()))
					getOutputStream().println(user);
				if (out.toString().endsWith(
						password.endsWith(":") ? password : new StringBuffer()
								.append(password).append(":")
								.toString())) {
					getOutputStream().println(passwd);
					passwdSent = true;
				}
				getOutputStream().flush();
			}
			// Stops on the prompt character without reading past it, because execute takes this
			// same character as its starting point.
			if (buf == getOSChar()) {
				if (log.isDebugEnabled())
					log.debug(out);
				break;
			}
			buf = (char) getInputStream().read();
		} while (true);
	}

	private InputStream getInputStream() throws Exception {
		return client.getInputStream();
	}

	private PrintStream getOutputStream() throws Exception {
		// Each call wraps the stream in a new auto-flushing PrintStream. With a null charset, the
		// platform default encoding is used.
		return (charset == null) ? new PrintStream(client.getOutputStream(), true)
				: new PrintStream(client.getOutputStream(), true, charset);
	}

	/**
	 * 连接命令行
	 * @throws Exception
	 */
	private void connect() throws Exception {
		client.connect(server, port);
		login();
	}

	/**
	 * 关闭命令行
	 * @throws Exception
	 */
	private void disconnect() throws Exception {
		// Leaves client null, so each instance can run one execute; a later execute or setTimeout
		// call gets a null client.
		client.disconnect();
		client = null;
	}

	/**设置发送命令的编码格式
	 * @param charset 
	 *        发送命令的编码格式
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**设置连接超时时间
	 * @param timeout 
	 *        连接超时时间
	 */
	public void setTimeout(int timeout) {
		client.setConnectTimeout(timeout);
	}

	public void setLoginTag(String loginTag) {
		this.loginTag = loginTag;
	}

	public void setPasswdTag(String passwdTag) {
		this.passwdTag = passwdTag;
	}

	/**获得系统命令提示符，判断如果为root用户，则为'#'，否则为'$'
	 */
	private char getOSChar() {
		if ("root".equals(user))
			return '#';
		else
			return '$';
	}
}
