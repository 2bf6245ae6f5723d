/*
 * Sends file operations either to an FTP server through FtpUtil or to local storage through
 * FileMan's static helpers, and the choice is fixed at construction: a non-null ftputil means FTP,
 * a null one means local. Each public operation checks ftputil and delegates. In the FTP branch a
 * failure is logged through common.error and then rethrown (transfers, image output, object
 * writes) or turned into false or null (directory, delete, stream and object-read calls). While
 * autorelease is true, every FTP call closes the connection in its finally block. Download, show
 * and image methods first set up the response through FileMan, then stream content through
 * retrieveFile or retrieveImage.
 */
package com.ralsarex.webframework.util.file;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.util.net.FtpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.net.ftp.FTP;
import org.apache.log4j.Logger;
import org.apache.tapestry.request.IUploadFile;

/**
 * 文件操作类
 * @desc 根据配置文件自动指定访问文件操作工具
 */
public class FileUtil {
	
	protected Logger log = Logger.getLogger(this.getClass());

	protected Common common = Common.getInstance();

	/**
	 * Set to "ftp" or to the configured default, but the methods below branch only on whether
	 * ftputil is null.
	 */
	private String opertype;
	
	private FtpUtil ftputil;
	
	/**
	 * Defaults to true, so each FTP-backed call closes the server afterwards. Set it false to keep
	 * one connection across several calls, then close it with releaseResourse.
	 */
	private boolean autorelease = true;
	
	// 根据指定名称的配置生成操作工具
	public FileUtil(String name) throws Exception {
		// Any non-empty name selects FTP with settings under fileman/<name>/. A null or empty name
		// selects local files and reads no configuration.
		if (name != null && !"".equals(name))
		{
			opertype = "ftp";
			String server = common.getConfig("fileman/" + name + "/server");
			// Port defaults to "21" and is parsed with Integer.parseInt, so a non-numeric value
			// makes the constructor throw NumberFormatException.
			String port = common.getConfig("fileman/" + name + "/port", "21");
			String username = common.getConfig("fileman/" + name + "/username");
			String password = common.getConfig("fileman/" + name + "/password");
			String homepath = common.getConfig("fileman/" + name + "/homepath", "");
			ftputil = new FtpUtil(server, Integer.parseInt(port), username, password, homepath);
			// 文件类型: 二进制
			ftputil.setFileType(FTP.BINARY_FILE_TYPE);
		}
		else
		{
			opertype = "simple";
		}
	}
	
	// 默认生成操作工具
	public FileUtil() throws Exception {
		// 得到操作方式
		opertype = common.getConfig("fileman/default", "simple");
		
		// 得到文件操作器
		if ("ftp".equals(opertype))
		{
			// Reached only when the configured mode is exactly "ftp". Any other value, including
			// the default "simple", leaves ftputil null and so selects local files.
			String server = common.getConfig("fileman/ftp/server");
			String port = common.getConfig("fileman/ftp/port", "21");
			String username = common.getConfig("fileman/ftp/username");
			String password = common.getConfig("fileman/ftp/password");
			String homepath = common.getConfig("fileman/ftp/homepath", "");
			ftputil = new FtpUtil(server, Integer.parseInt(port), username, password, homepath);
			// 文件类型: 二进制
			ftputil.setFileType(FTP.BINARY_FILE_TYPE);
		}
	}
	
	// 是否自动释放资源
	public void setAutoRelease(boolean autorelease) throws Exception {
		this.autorelease = autorelease; 
	}
	
	/**
	 * 创建目录
	 * @param file_path 目录路径
	 * @throws Exception
	 */
	public boolean createDirectory(String file_path) throws Exception {
		if (ftputil != null)
		{
			try
			{
				return ftputil.createDirectory(file_path);
			}
			catch(Exception e)
			{
				// The error is logged and not rethrown, so control falls through to the final
				// return false.
				common.error(e);
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			return FileMan.createDirectory(file_path);
		}
		// Reached only after the FTP call threw; the local branch returns its own result directly.
		return false;
	}

	/**
	 * 实现下载文件
	 * @param out
	 * @param file_path
	 * @throws Exception
	 */
	public void retrieveFile(OutputStream out, String file_path) throws Exception {
		if (ftputil != null)
		{
			try
			{
				// 下载文件
				ftputil.downloadFile(file_path, out);
			}
			catch(Exception e)
			{
				common.error(e);
				// Unlike createDirectory, transfer errors are rethrown after logging so the caller
				// sees them. The finally block still runs first.
				throw e;
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			File file = FileMan.getFile(file_path);
			// The local branch copies the resolved file's bytes into out through FileMan.
			FileMan.writeInputToOutput(new FileInputStream(file), out);
		}
	}
	
	/**
	 * 文件下载
	 * @param response
	 * @param full_name
	 * @param real_name
	 * @throws Exception
	 */
	public void downloadFile(HttpServletResponse response, String full_name, String real_name) throws Exception {
		// 转成可下载文件类型
		String file_name = real_name == null ? full_name : real_name;
		// Response headers are prepared before any content is written. real_name, when given, is
		// the name passed to FileMan for the download, while full_name stays the stored path that
		// is read.
		OutputStream out = FileMan.getOutputStreamByDown(response, file_name);
		this.retrieveFile(out, full_name);
	}
	
	/**
	 * 文件浏览
	 * @param response
	 * @param full_name
	 * @param real_name
	 * @throws Exception
	 */
	public void showFile(HttpServletResponse response, String full_name, String real_name) throws Exception {
		// 转成可浏览文件类型 
		String file_name = real_name == null ? full_name : real_name;
		// The content type comes from the display name, so a real_name with a different extension
		// than full_name changes the header but not the bytes sent.
		OutputStream out = FileMan.getOutputStreamByShow(response, FileMan.getContentTypeByFileName(file_name));
		this.retrieveFile(out, full_name);
	}
	
	/**
	 * 实现上传文件
	 * @param in
	 * @param file_path
	 * @throws Exception
	 */
	public void uploadFile(InputStream in, String file_path) throws Exception {
		if (ftputil != null)
		{
			try
			{
				// 上传文件
				ftputil.uploadFile(in, file_path);
			}
			catch(Exception e)
			{
				common.error(e);
				throw e;
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			// Locally, file_path is opened directly as the destination file.
			File file = new File(file_path);
			FileMan.writeInputToOutput(in, new FileOutputStream(file));
		}
	}

	/**
	 * 实现上传文件
	 * @param item 流
	 * @param file_path
	 * @throws Exception
	 */
	public void uploadFile(Object item, String file_path) throws Exception {
		if (ftputil != null)
		{
			try
			{
				// Only FileItem and IUploadFile items are handled; any other object uploads
				// nothing here and the method returns normally.
				if (item instanceof FileItem)
				{
					ftputil.uploadFile(((FileItem)item).getInputStream(), file_path);
				}
				else if (item instanceof IUploadFile)
				{
					ftputil.uploadFile(((IUploadFile)item).getStream(), file_path);
				}
			}
			catch(Exception e)
			{
				common.error(e);
				throw e;
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			// Locally, file_path is split by FileMan into a directory part and a file name part
			// before saving.
			FileMan.uploadFile(item, FileMan.getFilePath(file_path), FileMan.getFileName(file_path));
		}
	}
	
	/**
	 * 删除文件
	 * @param file_path 文件路径
	 * @throws Exception
	 */
	public boolean deleteFile(String file_path) throws Exception {
		if (ftputil != null)
		{
			try
			{
				return ftputil.deleteFile(file_path);
			}
			catch(Exception e)
			{
				common.error(e);
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			return FileMan.deleteFile(file_path);
		}
		return false;
	}

	/**
	 * 删除目录（不递归删除）
	 * @param file_path 目录路径
	 * @throws Exception
	 */
	public boolean removeDirectory(String file_path) throws Exception {
		// Non-recursive removal, equal to passing isall as false.
		return removeDirectory(file_path, false);
	}

	/**
	 * 删除目录
	 * @param file_path 目录路径
	 * @param isall 是否递归删除:true递归删除
	 * @throws Exception
	 */
	public boolean removeDirectory(String file_path, boolean isall) throws Exception {
		if (ftputil != null)
		{
			try
			{
				return ftputil.removeDirectory(file_path, isall);
			}
			catch(Exception e)
			{
				common.error(e);
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			return FileMan.removeDirectory(file_path, isall);
		}
		return false;
	}
	
	public InputStream getFileStream(String filePath) throws Exception {
		if (ftputil != null)
		{
			try
			{
				return ftputil.getFileStream(filePath);
			}
			catch(Exception e)
			{
				// A failure is logged and yields null through the return after this block.
				common.error(e);
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			// Locally a new FileInputStream is returned, which the caller must close.
			return new FileInputStream(FileMan.getFile(filePath));
		}		
		return null;
	}
	
	/**
	 * 根据文件类型输出图片
	 * 
	 * @param out
	 *            流
	 * @param file_path
	 *            文档路径名
	 * @param file_type
	 *            文档类型
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @throws Exception
	 */
	public void retrieveImage(OutputStream out, String file_path, String file_type, String width, String height) throws Exception {
		if (ftputil != null)
		{
			try
			{
				// The server stream is handed to ImageMan, which reads it fully, optionally scales
				// it, and writes the result to out.
				InputStream in = ftputil.getFileStream(file_path);
				ImageMan.createImage(out, in, file_type, width, height);
			}
			catch(Exception e)
			{
				common.error(e);
				throw e;
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			File file = FileMan.getFile(file_path);
			ImageMan.createImage(out, new FileInputStream(file), file_type, width, height);
		}
	}
	
	/**
	 * 根据文档路径名显示图片
	 * @param response 流
	 * @param full_name 文档路径名
	 * @throws Exception
	 */
	public void showImage(HttpServletResponse response, String full_name) throws Exception {
		// 根据文件对象进行显示
		showImage(response, full_name, null, null, null);
	}
	
	/**
	 * 根据文档原名称显示图片
	 * @param response 流
	 * @param full_name 文档路径名
	 * @param real_name 文档原名称
	 * @throws Exception
	 */
	public void showImage(HttpServletResponse response, String full_name, String real_name) throws Exception {
		// 根据文件对象进行显示
		showImage(response, full_name, real_name, null, null);
	}
	
	/**
	 * 根据文档路径名显示缩略图，并且指定缩略图的宽和高
	 * @param response 流
	 * @param full_name 文档路径名
	 * @param real_name 文档原名称
	 * @param width 宽
	 * @param height 高
	 * @throws Exception
	 */
	public void showImage(HttpServletResponse response, String full_name, String real_name, String width, String height) throws Exception {
		// 获取文件类型
		if (real_name == null)
		{
			// With no original name, the file name that FileMan.getFileName takes from full_name
			// supplies the type instead.
			real_name = FileMan.getFileName(full_name);
		}
		// This one type sets both the response content type and the encoding format used by
		// retrieveImage.
		String file_type = FileMan.getFileType(real_name);
		// 设置流头
		OutputStream out = FileMan.getOutputStreamByShow(response, FileMan.getContentType(file_type));
		// 根据文件对象进行显示
		retrieveImage(out, full_name, file_type, width, height);
	}
	
	/**
	 * 释放资源
	 * 
	 * @throws Exception
	 */
	public void releaseResourse() throws Exception {
		if (ftputil != null)
		{
			// Needed mainly when autorelease is false; for local storage there is no connection to
			// close.
			ftputil.closeServer();
		}
	}
	
	// 写文件对象
	public void writeObject(String file_path, Object obj) throws Exception {
		if (ftputil != null)
		{
			try
			{
				OutputStream out = ftputil.storeFileStream(file_path);
				// A null stream from storeFileStream is turned into an IOException, so a failed
				// store is reported instead of ignored.
				if(out != null)
				{
					FileMan.writeObject(out, obj);
				}
				else
				{
					throw new IOException("ftp store failed: " + file_path);
				}
			}
			catch(Exception e)
			{
				common.error(e);
				throw e;
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
		}
		else
		{
			FileMan.writeObject(file_path, obj);
		}
	}
	
	// 读取文件对象
	public Object readObject(String file_path) throws Exception {
		if (ftputil != null)
		{
			try
			{
				InputStream in = ftputil.getFileStream(file_path);
				if(in == null)
				{
					// A missing server stream gives null, the same result as a logged read
					// failure.
					return null;
				}
				return FileMan.readObject(in);
			}
			catch(Exception e)
			{
				common.error(e);
			}
			finally
			{
				if (autorelease)
				{
					ftputil.closeServer();
				}
			}
			// Reached after a read error was logged; the exception is not rethrown.
			return null;
		}
		else
		{
			// The local branch reads the object straight from the path through FileMan.
			return FileMan.readObject(file_path);
		}
	}

}
