/*
 * Wraps one lazily opened commons-net FTPClient. Every operation goes through getClient, which
 * reuses a live connection or else connects, logs in, applies the transfer type and passive mode,
 * and enters homepath. closeServer logs out and drops the client, so the next call reconnects. The
 * server resolves relative paths against the directory entered at login.
 */
package com.ralsarex.webframework.util.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP操作类
 * @desc 按需连接FTP服务器，closeServer后下次操作重新连接
 */
public class FtpUtil {

	private String server;

	private int port;

	private String username;

	private String password;

	private String homepath;

	private int fileType = FTP.BINARY_FILE_TYPE;

	private FTPClient client;

	/**
	 * 构造函数
	 * @param server 服务器地址
	 * @param port 端口
	 * @param username 用户
	 * @param password 密码
	 * @param homepath 登录后进入的目录
	 */
	public FtpUtil(String server, int port, String username, String password, String homepath) {
		this.server = server;
		this.port = port;
		this.username = username;
		this.password = password;
		this.homepath = homepath;
	}

	/**
	 * 设置文件类型(FTP.ASCII_FILE_TYPE 0, FTP.BINARY_FILE_TYPE 2)
	 * @param fileType
	 */
	public void setFileType(int fileType) {
		// Only applied when getClient opens a new connection, so an already open connection picks
		// up the new type only after closeServer.
		this.fileType = fileType;
	}

	// 取得已登录的连接
	private FTPClient getClient() throws Exception {
		// A client that has lost its connection is replaced, not reconnected.
		if (client != null && client.isConnected()) return client;
		client = new FTPClient();
		client.connect(server, port);
		// Both the connect reply and the login must succeed; on failure the half-open client is
		// closed before throwing, so the next call starts afresh.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(username, password))
		{
			closeServer();
			throw new IOException("ftp login failed: " + server + ":" + port);
		}
		client.setFileType(fileType);
		client.enterLocalPassiveMode();
		if (homepath != null && !"".equals(homepath)) client.changeWorkingDirectory(homepath);
		return client;
	}

	/**
	 * 创建目录(含上级目录)
	 * @param file_path 目录路径
	 * @return 是否创建
	 * @throws Exception
	 */
	public boolean createDirectory(String file_path) throws Exception {
		FTPClient ftp = getClient();
		String[] names = file_path.split("/");
		// Each prefix is made in turn, e.g. "/a/b" gives "/a" then "/a/b", while "a/b" gives "a"
		// then "a/b"; empty segments from doubled or trailing slashes are skipped.
		String path = file_path.startsWith("/") ? "" : null;
		boolean result = false;
		for (int i = 0; i < names.length; i++)
		{
			if ("".equals(names[i])) continue;
			path = (path == null) ? names[i] : path + "/" + names[i];
			result = ftp.makeDirectory(path);
		}
		// Only the last makeDirectory decides the result, so a final directory that already exists
		// yields false.
		return result;
	}

	/**
	 * 删除文件
	 * @param file_path 文件路径
	 * @return 是否删除
	 * @throws Exception
	 */
	public boolean deleteFile(String file_path) throws Exception {
		return getClient().deleteFile(file_path);
	}

	/**
	 * 删除目录
	 * @param file_path 目录路径
	 * @param isall 是否递归删除
	 * @return 是否删除
	 * @throws Exception
	 */
	public boolean removeDirectory(String file_path, boolean isall) throws Exception {
		FTPClient ftp = getClient();
		if (isall)
		{
			FTPFile[] files = ftp.listFiles(file_path);
			for (int i = 0; i < files.length; i++)
			{
				String name = files[i].getName();
				// Listings may contain the . and .. entries, which would otherwise recurse onto
				// the same or the parent directory.
				if (".".equals(name) || "..".equals(name)) continue;
				if (files[i].isDirectory())
					removeDirectory(file_path + "/" + name, true);
				else
					ftp.deleteFile(file_path + "/" + name);
			}
		}
		// Runs after the children have been deleted, and only its reply is returned; the results
		// of the child deletions are not checked.
		return ftp.removeDirectory(file_path);
	}

	/**
	 * 下载文件到输出流，完成后关闭输出流
	 * @param file_path 文件路径
	 * @param out 输出流
	 * @throws Exception 服务器拒绝或传输失败时
	 */
	public void downloadFile(String file_path, OutputStream out) throws Exception {
		try
		{
			FTPClient ftp = getClient();
			if (!ftp.retrieveFile(file_path, out))
				throw new IOException("ftp download failed: " + file_path + " " + ftp.getReplyString());
		}
		finally
		{
			// The caller's stream is closed on success and on failure alike.
			out.close();
		}
	}

	/**
	 * 上传输入流为文件，完成后关闭输入流
	 * @param in 输入流
	 * @param file_path 文件路径
	 * @throws Exception 服务器拒绝或传输失败时
	 */
	public void uploadFile(InputStream in, String file_path) throws Exception {
		try
		{
			FTPClient ftp = getClient();
			if (!ftp.storeFile(file_path, in))
				throw new IOException("ftp upload failed: " + file_path + " " + ftp.getReplyString());
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * 取文件内容流(读入内存，关闭连接后仍可读)
	 * @param file_path 文件路径
	 * @return 输入流，文件不存在时为null
	 * @throws Exception
	 */
	public InputStream getFileStream(String file_path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole file is buffered in memory before the stream is returned, so it stays readable
		// after closeServer.
		if (!getClient().retrieveFile(file_path, out)) return null;
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * 取写文件的输出流，关闭该流即完成传输
	 * @param file_path 文件路径
	 * @return 输出流，不能写时为null
	 * @throws Exception
	 */
	public OutputStream storeFileStream(String file_path) throws Exception {
		final FTPClient ftp = getClient();
		OutputStream out = ftp.storeFileStream(file_path);
		if (out == null) return null;
		return new FilterOutputStream(out) {
			// Forwards each block whole instead of using FilterOutputStream's default byte-by-byte
			// loop.
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}
			public void close() throws IOException {
				super.close();
				// Closing the data stream first lets the transfer end; completePendingCommand then
				// reads the final reply, and a negative reply surfaces as an IOException.
				if (!ftp.completePendingCommand()) throw new IOException("ftp store failed: " + ftp.getReplyString());
			}
		};
	}

	/**
	 * 关闭连接
	 * @throws Exception
	 */
	public void closeServer() throws Exception {
		if (client == null) return;
		try
		{
			if (client.isConnected())
			{
				client.logout();
			}
		}
		finally
		{
			// Disconnect runs even if logout throws, and the client is cleared so that getClient
			// builds a fresh one.
			if (client.isConnected()) client.disconnect();
			client = null;
		}
	}

}
