/*
 * Builds a POST request whose body is a hand-written multipart/form-data payload and hands it to
 * BaseData. It checks that a plain field becomes a parameter, a black-listed field is dropped, and
 * the file part becomes a FileItem instead of a parameter. FileUtil then writes that item to a
 * path made from the project upload path, FileMan.getUploadPath("4") and the file's base name. The
 * test reads the file back, compares its content and deletes it.
 */
package com.ralsarex.webframework.tapestry;

import static org.junit.Assert.*;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.junit.Test;

/** A multipart request gives BaseData its form fields and file items; FileUtil stores a file item. */
public class BaseDataUploadTest {

	@Test
	public void multipartRequestGivesFieldsAndFiles() throws Exception {
		// The boundary XyZ from the content type separates the parts, and a blank line (CRLF CRLF)
		// ends each header block. The closing delimiter carries a trailing "--". The filename
		// includes a Windows-style folder, which the path check at the end shows is dropped.
		String body = "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"STAFF_NAME\"\r\n\r\nzhang\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"service\"\r\n\r\ndirect\r\n"
				+ "--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"DOC\"; filename=\"C:\\docs\\note.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nfile body\r\n"
				+ "--XyZ--\r\n";
		// ISO-8859-1 turns each char of this ASCII body into exactly one byte, so body.length
		// matches the content length the double reports.
		BaseData bd = new BaseData(request("multipart/form-data; boundary=XyZ", body.getBytes("ISO-8859-1")));

		assertEquals("zhang", bd.getParameter("STAFF_NAME"));
		// black-listed Tapestry fields are left out
		assertNull(bd.getParameter("service"));
		// A file part is not exposed as a string parameter; it can only be reached through
		// getFileItem.
		assertNull(bd.getParameter("DOC"));
		FileItem item = bd.getFileItem("DOC");
		// A count of one shows that neither plain field landed among the file items.
		assertEquals(1, bd.getFileItems().size());

		String path = Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("4") + "/"
				+ FileMan.getFileName(item.getName());
		new FileUtil().uploadFile(item, path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileMan.writeInputToOutput(new FileInputStream(path), out);
		assertEquals("file body", out.toString("ISO-8859-1"));
		// The && means delete runs only when the name check passes. A true result both cleans up
		// and shows the file existed at exactly that path, with C:\docs dropped.
		assertTrue(path, path.endsWith("/note.txt") && new File(path).delete());
	}

	/**
	 * Request double built as a dynamic proxy. It answers only the methods named below; every
	 * other call returns null, which would throw on unboxing if its return type were primitive.
	 */
	private HttpServletRequest request(final String contentType, final byte[] body) {
		// One stream is shared by every getInputStream wrapper, so the body can be consumed only
		// once in total.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if ("getMethod".equals(name)) return "POST";
						if ("getContentType".equals(name)) return contentType;
						// Boxed, because a proxy handler returns primitives as objects.
						if ("getContentLength".equals(name)) return new Integer(body.length);
						// No parameters come from the request itself, so STAFF_NAME can only have
						// come from the multipart body.
						if ("getParameterNames".equals(name)) return Collections.enumeration(Collections.EMPTY_LIST);
						if ("getInputStream".equals(name)) return new ServletInputStream() {
							public int read() {
								// ByteArrayInputStream.read returns -1 at the end, which marks end
								// of stream for the reader.
								return in.read();
							}
						};
						return null;
					}
				});
	}
}
