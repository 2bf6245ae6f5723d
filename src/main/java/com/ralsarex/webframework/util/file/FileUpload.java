/*
 * Parses a multipart/form-data request once, in the constructor, into commons-fileupload FileItem
 * objects that cover both plain fields and files, and then hands that list out.
 */
package com.ralsarex.webframework.util.file;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 多部分表单解析
 * @desc 解析multipart/form-data请求的表单字段与上传文件
 */
public class FileUpload {

	private List itemList;

	/**
	 * 解析请求
	 * @param request multipart请求
	 * @throws Exception
	 */
	public FileUpload(HttpServletRequest request) throws Exception {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		// The header encoding follows the request, so non-ASCII field and file names decode with
		// the same charset.
		upload.setHeaderEncoding(request.getCharacterEncoding());
		itemList = upload.parseRequest(request);
	}

	/**
	 * 取所有表单项(字段和文件)
	 * @return FileItem列表
	 */
	public List getItemList() {
		return itemList;
	}

	/**
	 * 是否为multipart请求
	 * @param request
	 * @return
	 */
	public static boolean isMultipartContent(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(request);
	}

}
