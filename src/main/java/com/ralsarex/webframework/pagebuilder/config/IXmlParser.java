package com.ralsarex.webframework.pagebuilder.config;

import com.ralsarex.appframework.data.IData;

import java.io.InputStream;
import java.util.List;

import org.jdom.Element;

/**
 * <p>
 * XML解析器
 * </p>
 */
public interface IXmlParser {

	/**
	 * 获取根节点
	 * 
	 * @return
	 */
	public Element getRoot();

	/**
	 * 根据父节点获取子节点 子节点通常会是一个集合，所以返回一个List集合
	 * 
	 * @param parent
	 * @param elementName
	 * @return
	 */
	public List findElements(Element parent, String elementName) throws Exception;

	/**
	 * 把节点解析为IData
	 * 
	 * @param element
	 * @return
	 */
	public IData parseElement(Element element) throws Exception;

	/**
	 * 根据节点名称和数据Idata创建一个新的节点Element
	 * 
	 * @param elementName
	 * @param data
	 * @return
	 */
	public Element createElement(String elementName, IData data);

	/**
	 * 保存更改
	 */
	public void save();

	/**
	 * 设置XML文档的路径
	 * 
	 * @param path
	 *            String
	 */
	public void setPath(String path);

	/**
	 * Returns the document path set through setPath.
	 */
	public String getPath();

	/**
	 * 创建数据对象
	 * 
	 * @return
	 * @throws Exception
	 */
	public IData builderData() throws Exception;

	/**
	 * 根据给出的数据创建一个节点
	 * 
	 * @param filePath
	 * @param xml
	 * @param data
	 * @param fileName
	 * @param isBak
	 * @return
	 * @throws Exception
	 */
	public Element builderXml(String filePath, InputStream xml, IData data, String fileName, boolean isBak)
			throws Exception;

	/**
	 * 设置缓存
	 * 
	 * @param isBak
	 */
	public void setCached(boolean isBak);

}
