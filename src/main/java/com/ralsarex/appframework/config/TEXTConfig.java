package com.ralsarex.appframework.config;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 文本配置文件的操作实现类 <br>
 * <br>
 */
public class TEXTConfig implements IConfig
{

	// 类路径资源名
	private String localFile;
	
	
	/**
	 * 构造器
	 * 
	 * @throws Exception
	 */
	public TEXTConfig(String localFile) throws Exception
	{
		// Each read opens the resource again, so every read of an instance sees the whole file.
		this.localFile = localFile;
	}

	
	/**
	 * 返回属性名对应的值
	 * 
	 * @param s
	 *            属性名
	 * @return 第一个同属性名行的键值串，找不到返回null<br>
	 * 
	 * @throws Exception
	 */
	public String getProperty(String s) throws Exception
	{
		BufferedReader br = null;
		
		try
		{
			// No charset is given, so the platform default encoding decodes the file.
			br = new BufferedReader(new InputStreamReader(Common.getInstance().getClassResourceStream(this.localFile)));
			
			String temp = null;

			do
			{
				temp = br.readLine();

				if (temp == null)
				{
					break;
				}
				
				// 过滤#开头的注释
				if (!temp.startsWith("#"))
				{
					// 找到=分隔点
					int index = temp.indexOf("=");
					
					// Lines without an equals sign are skipped; only the first equals splits the
					// line, so later ones stay in the value.
					if (index != -1)
					{
						String key = temp.substring(0, index).trim();
						
						String value = temp.substring(index + 1).trim();
						
						// Keys are compared after trimming and case-sensitively; the first
						// matching line wins over any later duplicate.
						if (key.equals(s))
						{
							// The reader is closed before returning, which also closes the stream.
							br.close();
							
							return value;
						}
					}
				}
			}
			while (temp != null);

			br.close();
		}
		catch (Exception e)
		{
			if (br != null)
			{
				br.close();
			}
			
			throw e;
		}

		// Null is returned when no line matches or the stream is empty.
		return null;
	}

	
    /**
     * 将文本文件的所有行形成IDataset返回<br>
     * 
     * @param s
     *            属性名
     * @return IDataSet
     * 
     * @throws Exception
     */
	public IDataset getElements(String s) throws Exception
	{
    	
		return new DatasetList(this.getLineList());

    }
	
    
    /**
     * 将TEXT格式文件的所有行形成一个List返回
     * 
     * @return List
     * 
     * @throws Exception
     */
    public List getLineList() throws Exception
    {
    	BufferedReader br = null;
    	
    	List list = new ArrayList();
    	
    	try
    	{
			// Every line is kept, including comment and blank lines.
			br = new BufferedReader(new InputStreamReader(Common.getInstance().getClassResourceStream(this.localFile)));
			
			for (String temp = br.readLine(); temp != null; temp = br.readLine())
			{
				list.add(temp);
			}
			
			br.close();
		}
		catch (Exception e)
		{
			if (br != null)
			{
				br.close();
			}
			
			throw e;
		}
		
		return list;
	}

    
	/**
	 * 文本配置不支持此操作
	 * 
	 * @param s
	 *            属性名
	 * @return 空的IData<br>
	 * 
	 * @throws Exception
	 */
	public IData getProperties(String s) throws Exception
	{
		return new DataMap();
	}

	
	/**
	 * 文本配置不支持设置属性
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

	}

	
	/**
	 * 文本配置不支持保存
	 * 
	 * @throws Exception
	 */
	public void save() throws Exception
	{

	}

	
}
