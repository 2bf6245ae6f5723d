/*
 * Reads and writes page-builder XML through JDOM. getRoot loads the document once, from the class
 * path or else the file path, and caches it; builderData flattens each root child into a layout
 * map, with its child elements listed under _COMPONENTS, keyed by the layout name. builderXml goes
 * the other way: it builds one layout element from data, removes layouts with the same name,
 * appends the new one and saves. The document field is shared by all of these, and save writes
 * whatever it holds, so a document must be loaded or built first.
 */
package com.ralsarex.webframework.pagebuilder.config;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.pagebuilder.BuilderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p>
 * XML解析器（JDOM）：页面构建文件，根节点下为layout节点，layout下为组件节点
 * </p>
 */
public class XmlParser implements IXmlParser {

	private Common common = Common.getInstance();

	// 文档路径，类路径资源或文件
	private String path;

	// 保存时是否备份原文件为.bak
	private boolean cached;

	private Document document;

	public XmlParser() {
	}

	public XmlParser(String path, boolean cached) {
		setPath(path);
		setCached(cached);
	}

	public Element getRoot() {
		if (document == null) {
			try {
				// The class-path resource is tried first, and the plain file path only when it is
				// not found; read and parse errors go to common.error and are not rethrown.
				InputStream in = common.getClassResourceStream(path);
				if (in == null) in = new FileInputStream(path);
				try {
					document = new SAXBuilder().build(in);
				} finally {
					// The stream is closed in finally whether or not parsing succeeds.
					in.close();
				}
			} catch (Exception e) {
				common.error("read page xml failed: " + path, e);
			}
		}
		return document.getRootElement();
	}

	public List findElements(Element parent, String elementName) throws Exception {
		return parent.getChildren(elementName);
	}

	public IData parseElement(Element element) throws Exception {
		IData data = new DataMap();
		// Every attribute becomes a string entry, and the element name is stored under _TYPE so
		// the element kind is kept after flattening.
		for (Iterator it = element.getAttributes().iterator(); it.hasNext();) {
			Attribute attribute = (Attribute) it.next();
			data.put(attribute.getName(), attribute.getValue());
		}
		data.put(BuilderFactory._TYPE, element.getName());
		return data;
	}

	public Element createElement(String elementName, IData data) {
		Element element = new Element(elementName);
		String[] names = data.getNames();
		for (int i = 0; i < names.length; i++) {
			Object value = data.get(names[i]);
			// Dataset values become child elements, built recursively with each row's _TYPE as the
			// tag (default "component"); other non-null values become attributes, except names
			// starting with "_", which stay out of the XML.
			if (value instanceof IDataset) {
				IDataset rows = (IDataset) value;
				for (int j = 0; j < rows.size(); j++) {
					IData row = (IData) rows.get(j);
					element.addContent(createElement(row.getString(BuilderFactory._TYPE, "component"), row));
				}
			} else if (value != null && !names[i].startsWith("_")) {
				element.setAttribute(names[i], value.toString());
			}
		}
		return element;
	}

	public void save() {
		try {
			File file = getFile();
			// With cached set and an existing target, its bytes are first copied to the path plus
			// BuilderFactory._BAK, so the previous version is kept before it is overwritten.
			if (cached && file.exists()) {
				InputStream in = new FileInputStream(file);
				OutputStream out = new FileOutputStream(file.getPath() + BuilderFactory._BAK);
				byte[] buffer = new byte[4096];
				for (int len; (len = in.read(buffer)) != -1;) out.write(buffer, 0, len);
				in.close();
				out.close();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				// Pretty format means the saved file is re-indented and not laid out byte for byte
				// as it was read.
				new XMLOutputter(Format.getPrettyFormat()).output(document, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			common.error("save page xml failed: " + path, e);
		}
	}

	// 类路径下的文件优先，否则按文件路径
	private File getFile() throws Exception {
		URL url = common.getClassResource(path);
		// A class-path resource is used only when its URL uses the file protocol, since only then
		// can it be written through File; otherwise path is taken as a plain file path.
		if (url != null && "file".equals(url.getProtocol())) return new File(url.toURI());
		return new File(path);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * 布局名称到布局数据，布局数据的_components为其组件数据
	 */
	public IData builderData() throws Exception {
		IData layouts = new DataMap();
		// Only two levels are read: each root child is a layout and its direct children are its
		// components; deeper elements are ignored.
		List elements = getRoot().getChildren();
		for (int i = 0; i < elements.size(); i++) {
			Element element = (Element) elements.get(i);
			IData layout = parseElement(element);
			IDataset components = new DatasetList();
			List children = element.getChildren();
			for (int j = 0; j < children.size(); j++) {
				components.add(parseElement((Element) children.get(j)));
			}
			layout.put(BuilderFactory._COMPONENTS, components);
			layouts.put(layout.getString(BuilderFactory._LAYOUT_NAME), layout);
		}
		return layouts;
	}

	/**
	 * 以data生成布局节点，替换文档（xml为空时读文件filePath）中同名布局后保存到fileName（为空时为filePath）
	 */
	public Element builderXml(String filePath, InputStream xml, IData data, String fileName, boolean isBak)
			throws Exception {
		File file = new File(filePath);
		// Document source, in order: the given stream, else the existing file at filePath, else a
		// new document with an empty _PAGE root.
		document = (xml != null) ? new SAXBuilder().build(xml)
				: file.isFile() ? new SAXBuilder().build(file) : new Document(new Element(BuilderFactory._PAGE));
		Element layout = createElement(BuilderFactory._LAYOUT, data);
		String name = data.getString(BuilderFactory._LAYOUT_NAME);
		// The children are copied into a new list because removeContent changes JDOM's live child
		// list, which would shift indexes during the loop.
		List elements = new ArrayList(document.getRootElement().getChildren());
		for (int i = 0; i < elements.size(); i++) {
			Element element = (Element) elements.get(i);
			// With a null layout name nothing is removed, and the new layout is simply appended
			// beside the existing ones.
			if (name != null && name.equals(element.getAttributeValue(BuilderFactory._LAYOUT_NAME)))
				document.getRootElement().removeContent(element);
		}
		document.getRootElement().addContent(layout);
		// path and the backup flag are replaced before save, so later saves from this parser go to
		// fileName, or to filePath when fileName is null.
		setPath(fileName != null ? fileName : filePath);
		setCached(isBak);
		save();
		return layout;
	}

	public void setCached(boolean isBak) {
		this.cached = isBak;
	}

}
