package com.ralsarex.appframework.config;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 配置文件的Properties格式操作实现类 <br>
 * <br>
 */
public class PropertiesConfig implements IConfig
{

	// 属性集
	private Properties props;

	// 文件路径
	private String filepath;

	/**
	 * 构造方法
	 * 
	 * @param instream
	 * 
	 * @throws Exception
	 */
	public PropertiesConfig(InputStream instream) throws Exception
	{
		this.props = new Properties();

		// The stream is read to its end here and then closed, also for the streams that the
		// resource and File constructors open.
		try
		{
			this.props.load(instream);
		}
		finally
		{
			instream.close();
		}
	}

	
	/**
	 * 构造方法，从类路径资源加载
	 * 
	 * @param localFile
	 * 
	 * @throws Exception
	 */
	public PropertiesConfig(String localFile) throws Exception
	{
		// A configuration loaded from a classpath resource has no filepath, so save is only
		// meaningful after the File constructor.
		this(Common.getInstance().getClassResourceStream(localFile));
	}
	
	
	/**
	 * 构造方法，支持绝对路径文件
	 * 
	 * @param file
	 * 
	 * @throws Exception
	 */
	public PropertiesConfig(File file) throws Exception
	{
		this(new FileInputStream(file));
		
		// Only the File constructor records a path; save writes back to this same path.
		this.filepath = file.getPath();
	}

	
	/**
	 * 返回属性名对应的值
	 * 
	 * @param s
	 *            属性名
	 * @return 属性名对应的值
	 * 
	 * @throws Exception
	 */
	public String getProperty(String s) throws Exception
	{
		return this.props.getProperty(s);
	}

	
	/**
	 * 返回自身整个属性集的IData形式，获得全部属性数据
	 * 
	 * @return Properties属性集的IData形式
	 * 
	 * @throws Exception
	 */
	public IData getProperties() throws Exception
	{
		IData outdata = new DataMap();
		
		// Every key is cast to String, so a non-String key added to props directly would throw
		// ClassCastException.
		Enumeration e = this.props.keys();
		
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			outdata.put(key, this.props.getProperty(key));
		}
		
		return outdata;
	}

	
    /**
	 * 返回整个属性集，参数不参与处理
	 * 
	 * @param s
	 *            属性名
	 * @return 整个属性集的IData形式
	 * 
	 * @throws Exception
	 */
	public IData getProperties(String s) throws Exception
	{
		// The name argument is ignored; the full property set comes back whatever is passed.
		return getProperties();
	}

	
	/**
	 * 对Property某项属性设置值
	 * 
	 * @param s
	 *            属性名
	 * @param value
	 *            属性名对应的值
	 * 
	 * @throws Exception
	 */
	public void setProperty(String s, String value) throws Exception
	{
		this.props.setProperty(s, value);
	}

	
	/**
	 * 将修改后的属性保存到文件中
	 * 
	 * @throws Exception
	 */
	public void save() throws Exception
	{
		// 构造输出流
		FileOutputStream outstream = new FileOutputStream(this.filepath);
		
		// 保存文件
		this.props.store(outstream, null);
		
		// 关闭输出流
		outstream.close();
	}
	
	
    /**
     * Properties不支持此操作，返回null<br>
     * 
     * @param s
     *            属性名
     * @return IDataSet
     * 
     * @throws Exception
     */
	public IDataset getElements(String s) throws Exception
	{
		// Unlike TEXTConfig, the Properties format has no line list, so callers must handle null
		// here.
		return null;
	}
}
