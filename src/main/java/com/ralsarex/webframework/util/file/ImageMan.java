package com.ralsarex.webframework.util.file;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.dbframework.BaseFactory;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.tapestry.request.IUploadFile;

/**
 * 图片管理器
 * 
 * @file_name ImageMan.java
 */
public class ImageMan {
	
	/**
	 * Candidate letters for the validation code, drawn uniformly at random.
	 */
	private static final char[] chars = {
        'a','b','c','d','e','f','g','h','j','k',
        'n','p','q','r','s','t','u','v','x','y', 'z'
	};
	
	/**
	 * 显示验证码
	 * 
	 * @param response
	 * @param width
	 * @param height
	 * @return 验证码字符串
	 * @throws Exception
	 */
	public static String showValidateImage(HttpServletResponse response, int width, int height) throws Exception
	{
        // Each character gets width / 5; for a 60 pixel image that is 12, and characters start at
        // 0+2, 16, 32 and 48 because each step adds 4 pixels of spacing.
        int charCount = 4;
        
        //字符宽度
        int charWidth = width / (charCount + 1);
        // The baseline sits 4 pixels above the bottom edge so the glyphs stay inside the border.
        int charHeight = height - 4;
        int fontHeight = height - 2;
		
        StringBuffer str = new StringBuffer();
        Random random = new SecureRandom();
        
        // 定义图像buffer
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        
        // 将图像填充为白色
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        Font font = new Font("Times New Roman",Font.PLAIN,fontHeight);
        graphics.setFont(font);
        graphics.setColor(Color.GRAY);
        // 绘制边框
        graphics.drawRect(0, 0, width - 1, height - 1);
         
        // 输出验证码字符
        for (int i = 0; i < charCount; i++) 
        {
            String rand = String.valueOf(chars[random.nextInt(chars.length)]);
            //第一个字符从2偏移
            int padding = (i == 0) ? 2 : 0;
            // Each colour channel stays below 100, keeping characters dark against the white
            // background.
            int red = random.nextInt(100);
            int green = random.nextInt(100);
            int blue = random.nextInt(100);
            graphics.setColor(new Color(red, green, blue));
            graphics.drawString(rand, (charWidth + 4) * i + padding, charHeight);
            str.append(rand);
        }
        
        // 释放绘图资源
        graphics.dispose();
        
        // 获得输出流
        OutputStream out = FileMan.getOutputStreamByShow(response, "image/jpeg");
        
        // 进行编码
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
        encoder.encode(image);

        // 关闭流
        out.close();
        // The returned code must be kept by the caller to check the user's input; only the image
        // is sent to the client.
        return str.toString();
	}
	
	/**
	 * 显示图片
	 * 
	 * @param response
	 * @param file_name
	 * @param file_type
	 * @throws Exception
	 */
	public static void showImage(HttpServletResponse response, String file_name, String file_type) throws Exception
	{
		showImage(response, file_name, file_type, null, null);
	}

	/**
	 * 显示图片
	 * 
	 * @param response
	 * @param file_name
	 * @param file_type
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public static void showImage(HttpServletResponse response, String file_name, String file_type, String width, String height) throws Exception
	{
        File file = FileMan.getFile(file_name);
        showImage(response, new FileInputStream(file), file_type, width, height);
	}

	/**
	 * 显示图片
	 * 
	 * @param response
	 * @param in
	 * @param file_type
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	public static void showImage(HttpServletResponse response, InputStream in, String file_type, String width, String height) throws Exception
	{
		OutputStream out = FileMan.getOutputStreamByShow(response, FileMan.getContentType(file_type));
		ImageMan.createImage(out, in, file_type, width, height);
	}
	
	/**
	 * 根据文件类型创建图片
	 * 
	 * @param out 流
	 * @param in 文件流
	 * @param file_type 文档类型
	 * @param width 宽
	 * @param height 高
	 * @throws Exception
	 */
	public static void createImage(OutputStream out, InputStream in, String file_type, String width, String height) throws Exception {
		// 根据原图流得到图片对象
		BufferedImage image = ImageIO.read(in);

		// 如果指定了宽和高，生成缩略图，否则原样输出
		if (width == null || height == null)
		{
			ImageIO.write(image, file_type, out);
		}
		else
		{
			// 自定义图片尺寸
			int custom_width = Integer.parseInt(width);
			int custom_height = Integer.parseInt(height);

			// 真实图片尺寸
			int image_width = image.getWidth();
			int image_height = image.getHeight();

			// 超出指定尺寸时按比例缩小
			if (image_width > custom_width || image_height > custom_height)
			{
				float ratio;
				if ((float) custom_width / image_width < (float) custom_height / image_height)
				{
					ratio = (float) custom_width / image_width;
				}
				else
				{
					ratio = (float) custom_height / image_height;
				}
				// Truncation to int can shorten a side by up to one pixel.
				image_width = (int) (image_width * ratio);
				image_height = (int) (image_height * ratio);
			}

			// 生成缩略图
			BufferedImage target = new BufferedImage(image_width, image_height, BufferedImage.TYPE_INT_RGB);
			target.getGraphics().drawImage(image, 0, 0, image_width, image_height, null);

			// 得编码器
			JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);

			// 编码: in the file's own type where ImageIO can write it, else as JPEG
			if (!ImageIO.write(target, file_type, out))
			{
				encoder.encode(target);
			}
		}

		// 关闭流
		in.close();
		// Both streams are closed here, so callers must not use them afterwards.
		out.close();
	}
	
	/**
	 * 上传图片
	 * 
	 * @param item
	 * @return 文件保存路径
	 * @throws Exception
	 */
	public static String uploadImage(Object item) throws Exception
	{
		return ImageMan.uploadImage(item, null, null, null);
	}
	
	/**
	 * 上传图片并生成缩略图
	 * 
	 * @param item 流对象
	 * @param width 宽
	 * @param height 高
	 * @return 文件保存路径
	 * @throws Exception
	 */
	public static String uploadImage(Object item, String width, String height) throws Exception
	{
		return ImageMan.uploadImage(item, null, width, height);
	}
	
	/**
	 * 上传图片
	 * 
	 * @param item 流对象
	 * @param file_path 文件路径
	 * @return 文件保存路径
	 * @throws Exception
	 */
	public static String uploadImage(Object item, String file_path) throws Exception
	{
		return ImageMan.uploadImage(item, file_path, null, null);
	}
	
	/**
	 * 上传图片并生成缩略图
	 * 
	 * @param item 流对象
	 * @param file_path 文件路径
	 * @param width 宽
	 * @param height 高
	 * @return 文件保存路径
	 * @throws Exception
	 */
	public static String uploadImage(Object item, String file_path, String width, String height) throws Exception
	{
		// 如果路径为空
		if (file_path == null)
		{
            // With no path, the upload goes to the project upload path plus a subdirectory from
            // FileMan.getUploadPath("2").
            file_path = new StringBuffer().append(Common.getInstance().getProperty("project/uploadpath")).append("/").append(FileMan.getUploadPath("2")).toString();
		}
		
		// 如果目录不存在
		if (!new File(file_path).isDirectory())
		{
			// A missing directory is only logged; the following FileOutputStream then fails.
			Common.getInstance().error(new StringBuffer().append("文件路径 ").append(file_path).append(" 不存在!").toString());
		}
		
		// 文件流
		InputStream in = null;
		String file_name = null;
		if (item instanceof FileItem)
		{
			in = ((FileItem)item).getInputStream();
			file_name = ((FileItem)item).getName();
		}
		else if (item instanceof IUploadFile)
		{
			in = ((IUploadFile)item).getStream();
			file_name = ((IUploadFile)item).getFileName();
		}

		// 生成文件真实名
		String file_realname = new StringBuffer().append(BaseFactory.getUniqeName()).append(".").append(FileMan.getExpandFileName(file_name)).toString();
		
		// 创建上传文件
		File file = new File(file_path, file_realname);
		FileOutputStream out = new FileOutputStream(file);
		
		// 创建图片
		ImageMan.createImage(out, in, FileMan.getFileType(file_name), width, height);
		
		// The returned path always uses "/" as its separator.
		return new StringBuffer().append(file_path).append("/").append(file_realname).toString();
	}
	
}
