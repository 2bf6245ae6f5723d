/*
 * Exercises ImageMan's three image paths: a JPEG validation image with its code written to a
 * servlet response, thumbnails scaled into a width and height box, and an upload stored under the
 * configured upload path. The helpers keep everything in memory, building PNG bytes, decoding the
 * results and comparing sizes as "WxH" strings; only the upload test touches disk, and it deletes
 * its file.
 */
package com.ralsarex.webframework.util.file;

import static org.junit.Assert.*;

import com.ralsarex.appframework.common.Common;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Test;

public class ImageManTest {

	@Test
	public void validateImageIsJpegWithItsCode() throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final String[] type = new String[1];
		// The proxy records the content type and hands out a ServletOutputStream that appends to
		// body; every other call returns null.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("setContentType".equals(method.getName())) type[0] = (String) args[0];
						if (!"getOutputStream".equals(method.getName())) return null;
						return new ServletOutputStream() {
							public void write(int b) throws IOException {
								body.write(b);
							}
						};
					}
				});
		String code = ImageMan.showValidateImage(response, 60, 20);
		// Four lowercase letters from a-h, j, k, n, p-v and x-z, so i, l, m, o and w never appear.
		assertTrue(code, code.matches("[a-hjknp-vx-z]{4}"));
		assertEquals("image/jpeg", type[0]);
		byte[] jpeg = body.toByteArray();
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the body must be raw JPEG bytes.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(60, image.getWidth());
		assertEquals(20, image.getHeight());
	}

	/**
	 * Example: 300x150 into a 100x40 box scales by min(100/300, 40/150) = 0.267, giving 80x40.
	 */
	@Test
	public void thumbnailFitsItsBox() throws Exception {
		// wider box than the image's shape: the height limits the scale
		assertSize(80, 40, thumbnail(png(300, 150), "100", "40"));
		// taller image into a square box
		assertSize(50, 100, thumbnail(png(100, 200), "100", "100"));
		// smaller than the box: kept as is
		assertSize(30, 20, thumbnail(png(30, 20), "100", "100"));
	}

	@Test
	public void uploadImageStoresUnderUploadPath() throws Exception {
		// The Windows-style client path must still yield a stored name ending in ".png".
		FileItem item = new DiskFileItemFactory().createItem("PHOTO", "image/png", false, "C:\\pics\\photo.png");
		item.getOutputStream().write(png(40, 30));
		item.getOutputStream().close();
		String path = ImageMan.uploadImage(item);
		String dir = Common.getInstance().getProperty("project/uploadpath") + "/" + FileMan.getUploadPath("2");
		assertTrue(path, path.startsWith(dir + "/") && path.endsWith(".png"));
		File file = new File(path);
		assertSize(40, 30, ImageIO.read(file));
		// Asserting the delete also proves the returned path named a real file.
		assertTrue(file.delete());
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * Decoding the output again exposes the scaled width and height.
	 */
	private static BufferedImage thumbnail(byte[] image, String width, String height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageMan.createImage(out, new ByteArrayInputStream(image), "png", width, height);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	/**
	 * One string comparison reports both dimensions when it fails.
	 */
	private static void assertSize(int width, int height, BufferedImage image) {
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}
}
