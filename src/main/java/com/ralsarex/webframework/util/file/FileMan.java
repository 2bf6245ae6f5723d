package com.ralsarex.webframework.util.file;

import com.ralsarex.appframework.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.tapestry.request.IUploadFile;

/**
 * 本地文件管理器
 * @desc 文件、目录、对象序列化及下载流的静态操作
 */
public class FileMan {

	/**
	 * 取上传子目录(相对project/uploadpath)，目录不存在时创建
	 * @param type 1文本输出 2图片 4导入文件 5临时序列化数据
	 * @return 子目录名
	 */
	public static String getUploadPath(String type) throws Exception {
		// Null or any unlisted type falls into "other".
		String path;
		if ("1".equals(type))
			path = "text";
		else if ("2".equals(type))
			path = "image";
		else if ("4".equals(type))
			path = "import";
		else if ("5".equals(type))
			path = "temp";
		else
			path = "other";
		// Runs on every call; the result of mkdirs is ignored, so an existing directory is fine.
		// Only the subdirectory name is returned, not the full path.
		new File(Common.getInstance().getProperty("project/uploadpath"), path).mkdirs();
		return path;
	}

	/**
	 * 写对象到文件
	 * @param file_path 文件路径
	 * @param obj 可序列化对象
	 * @throws Exception
	 */
	public static void writeObject(String file_path, Object obj) throws Exception {
		// The stream opened here is closed by the overload below once the object is written.
		writeObject(new FileOutputStream(file_path), obj);
	}

	/**
	 * 写对象到流，写完关闭流
	 * @param out 输出流
	 * @param obj 可序列化对象
	 * @throws Exception
	 */
	public static void writeObject(OutputStream out, Object obj) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(out);
		try
		{
			oos.writeObject(obj);
		}
		finally
		{
			oos.close();
		}
	}

	/**
	 * 从文件读对象
	 * @param file_path 文件路径
	 * @return 对象, 文件不存在时为null
	 * @throws Exception
	 */
	public static Object readObject(String file_path) throws Exception {
		// Null means the file is absent, but a file holding a serialized null also yields null.
		return new File(file_path).exists() ? readObject(new FileInputStream(file_path)) : null;
	}

	/**
	 * 从流读对象，读完关闭流
	 * @param in 输入流
	 * @return 对象
	 * @throws Exception
	 */
	public static Object readObject(InputStream in) throws Exception {
		ObjectInputStream ois = new ObjectInputStream(in);
		try
		{
			return ois.readObject();
		}
		finally
		{
			ois.close();
		}
	}

	/**
	 * 创建目录(含上级目录)
	 * @param file_path 目录路径
	 * @return 目录是否存在
	 */
	public static boolean createDirectory(String file_path) throws Exception {
		File dir = new File(file_path);
		// mkdirs returns false when the directory already exists, so isDirectory makes an existing
		// directory count as success.
		return dir.mkdirs() || dir.isDirectory();
	}

	/**
	 * 删除目录
	 * @param file_path 目录路径
	 * @param isall 是否递归删除:true递归删除
	 * @return 是否删除
	 */
	public static boolean removeDirectory(String file_path, boolean isall) throws Exception {
		File dir = new File(file_path);
		if (isall)
		{
			// listFiles returns null when the path is not a directory or cannot be read, hence the
			// null guard in the loop.
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (files[i].isDirectory())
					removeDirectory(files[i].getPath(), true);
				else
					files[i].delete();
			}
		}
		// Without isall this fails on a non-empty directory. It also fails when the path is a
		// plain file.
		return dir.isDirectory() && dir.delete();
	}

	/**
	 * 删除文件
	 * @param file_path 文件路径
	 * @return 是否删除
	 */
	public static boolean deleteFile(String file_path) throws Exception {
		File file = new File(file_path);
		// Returns false for a directory or a missing path instead of deleting it.
		return file.isFile() && file.delete();
	}

	/**
	 * 取文件对象
	 * @param file_path 文件路径
	 * @return 文件
	 */
	public static File getFile(String file_path) throws Exception {
		return new File(file_path);
	}

	/**
	 * 输入流写到输出流，写完关闭两个流
	 * @param in 输入流
	 * @param out 输出流
	 * @throws Exception
	 */
	public static void writeInputToOutput(InputStream in, OutputStream out) throws Exception {
		try
		{
			// Both streams are closed afterwards, including when the copy fails.
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/**
	 * 取下载(附件)输出流
	 * @param response
	 * @param file_name 下载文件名
	 * @return 输出流
	 * @throws Exception
	 */
	public static OutputStream getOutputStreamByDown(HttpServletResponse response, String file_name) throws Exception {
		// reset drops headers and buffered output already written, so the attachment headers stand
		// alone.
		response.reset();
		response.setContentType("application/octet-stream");
		// Any directory part is stripped before the name is URL-encoded. For example, "d/报表.xls"
		// becomes the encoded form of "报表.xls".
		response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(getFileName(file_name), "UTF-8") + "\"");
		return response.getOutputStream();
	}

	/**
	 * 取浏览(内嵌)输出流
	 * @param response
	 * @param content_type 内容类型
	 * @return 输出流
	 * @throws Exception
	 */
	public static OutputStream getOutputStreamByShow(HttpServletResponse response, String content_type) throws Exception {
		response.reset();
		response.setContentType(content_type);
		response.setHeader("Content-Disposition", "inline");
		return response.getOutputStream();
	}

	/**
	 * 根据文件类型取内容类型
	 * @param file_type 扩展名
	 * @return 内容类型
	 */
	public static String getContentType(String file_type) {
		// The match ignores case. Null, empty or unknown extensions get application/octet-stream.
		String type = file_type == null ? "" : file_type.toLowerCase();
		if ("jpg".equals(type) || "jpeg".equals(type))
			return "image/jpeg";
		if ("gif".equals(type) || "png".equals(type) || "bmp".equals(type))
			return "image/" + type;
		if ("txt".equals(type))
			return "text/plain";
		if ("htm".equals(type) || "html".equals(type))
			return "text/html";
		if ("xml".equals(type))
			return "text/xml";
		if ("pdf".equals(type) || "zip".equals(type))
			return "application/" + type;
		if ("doc".equals(type))
			return "application/msword";
		if ("xls".equals(type))
			return "application/vnd.ms-excel";
		return "application/octet-stream";
	}

	/**
	 * 根据文件名取内容类型
	 * @param file_name 文件名
	 * @return 内容类型
	 */
	public static String getContentTypeByFileName(String file_name) {
		return getContentType(getFileType(file_name));
	}

	/**
	 * 取文件类型(小写扩展名)
	 * @param file_name 文件名
	 * @return 文件类型
	 */
	public static String getFileType(String file_name) {
		return getExpandFileName(file_name).toLowerCase();
	}

	/**
	 * 取扩展名
	 * @param file_name 文件名
	 * @return 扩展名，没有时为空串
	 */
	public static String getExpandFileName(String file_name) {
		// The dot is searched only in the last path segment. "a.b/c" gives "", "x.tar.gz" gives
		// "gz" and ".bashrc" gives "bashrc".
		String name = getFileName(file_name);
		int index = name.lastIndexOf('.');
		return index == -1 ? "" : name.substring(index + 1);
	}

	/**
	 * 取文件名(去掉路径，支持/和\)
	 * @param file_path 文件路径
	 * @return 文件名
	 */
	public static String getFileName(String file_path) {
		if (file_path == null) return "";
		// Both separators are checked so Windows and Unix paths work. When neither occurs, index
		// is -1 and the whole string is returned.
		int index = Math.max(file_path.lastIndexOf('/'), file_path.lastIndexOf('\\'));
		return file_path.substring(index + 1);
	}

	/**
	 * 取文件所在目录
	 * @param file_path 文件路径
	 * @return 目录，没有时为空串
	 */
	public static String getFilePath(String file_path) {
		if (file_path == null) return "";
		int index = Math.max(file_path.lastIndexOf('/'), file_path.lastIndexOf('\\'));
		// "/x" gives "" because the separator is at index 0.
		return index == -1 ? "" : file_path.substring(0, index);
	}

	/**
	 * 保存上传文件
	 * @param item commons FileItem 或 Tapestry IUploadFile
	 * @param file_path 目录
	 * @param file_name 文件名
	 * @throws Exception
	 */
	public static void uploadFile(Object item, String file_path, String file_name) throws Exception {
		// Any other item type returns without writing anything. The target directory must already
		// exist.
		InputStream in;
		if (item instanceof FileItem)
			in = ((FileItem) item).getInputStream();
		else if (item instanceof IUploadFile)
			in = ((IUploadFile) item).getStream();
		else
			return;
		writeInputToOutput(in, new FileOutputStream(new File(file_path, file_name)));
	}

}
