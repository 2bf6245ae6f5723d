/*
 * Abstract Tapestry component that builds page-builder layouts into live components.
 * builderLayouts loads the layout map for the configured file, optionally keeping only named
 * layouts; builderComponents then turns each component entry of one layout into a component
 * through builderComponent, which either reuses an existing component or delegates to
 * ComponentFactory. Subclasses supply the file, layout and preview settings through the abstract
 * getters.
 */
package com.ralsarex.webframework.tapestry.components.pagebuilder;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.pagebuilder.BuilderFactory;
import com.ralsarex.webframework.tapestry.components.BaseComponent;
import com.ralsarex.webframework.tapestry.components.ComponentFactory;

import org.apache.tapestry.IComponent;
import org.apache.tapestry.IResourceResolver;

/**
 * 页面构建组件基类：从pagexml文件读取布局，在容器中生成布局下的组件
 */
public abstract class BuilderComponent extends BaseComponent
{

	/**
	 * pagexml文件名，相对于project/pagebuilder目录，为空时取页面名.xml
	 * @return String
	 */
	public abstract String getFile();

	/**
	 * 要渲染的布局名称，多个以“,”隔开，为空时取文件中全部布局
	 * @return String
	 */
	public abstract String getLayout();

	/**
	 * 预览模式，无组件的布局不渲染
	 * @return boolean
	 */
	public abstract boolean getPreview();

	/**
	 * 读取pagexml中的布局，每次返回新的数据
	 * 
	 * @return 布局名称到布局数据
	 * @throws Exception
	 */
	public IData builderLayouts() throws Exception
	{
		String file = getFile();
		if (file == null || "".equals(file))
		{
			// With no file configured the page name is used, for example page Home reads Home.xml
			// under BuilderFactory.getBuilderPath().
			file = getPage().getPageName() + ".xml";
		}
		IData data = BuilderFactory.builderData(BuilderFactory.getBuilderPath() + "/" + file);
		String layout = getLayout();
		if (layout == null || "".equals(layout))
		{
			return data;
		}
		IData layouts = new DataMap();
		// Names are trimmed, so "a, b" selects layouts a and b; names not in the file are dropped
		// without error.
		String[] names = layout.split(",");
		for (int i = 0; i < names.length; i++)
		{
			if (data.get(names[i].trim()) != null)
			{
				layouts.put(names[i].trim(), data.get(names[i].trim()));
			}
		}
		return layouts;
	}

	/**
	 * 获取布局下的组件数据
	 * 
	 * @param layout
	 * @return
	 * @throws Exception
	 */
	public IDataset findComponents(IData layout) throws Exception
	{
		return layout.getDataset(BuilderFactory._COMPONENTS);
	}

	/**
	 * 生成布局下的全部组件
	 * 
	 * @param layout
	 * @param cached 容器中已有同id组件时直接使用
	 * @return 组件集合
	 * @throws Exception
	 */
	public IDataset builderComponents(IData layout, boolean cached) throws Exception
	{
		IDataset components = new DatasetList();
		IDataset datas = findComponents(layout);
		// A layout without a component list gives an empty result, not an error.
		for (int i = 0; datas != null && i < datas.size(); i++)
		{
			components.add(builderComponent((IData) datas.get(i), cached));
		}
		return components;
	}

	/**
	 * 生成组件
	 * 
	 * @param xml 组件属性，jwcid为 id@类型
	 * @param cached 容器中已有同id组件时直接使用
	 * @return
	 * @throws Exception
	 */
	public IComponent builderComponent(IData xml, boolean cached) throws Exception
	{
		String jwcid = xml.getString(BuilderFactory._COMPONENT_NAME);
		String id = getComponentName(jwcid);
		// With cached, an existing component is returned as is and is not rebound; an empty id
		// never matches here, so components without an id are always passed to ComponentFactory.
		if (cached && !"".equals(id) && getContainer().getComponents().containsKey(id))
		{
			return getContainer().getComponent(id);
		}
		return ComponentFactory.builderComponent(getPage(), getLocation(), getContainer(), getNamespace(), jwcid, xml);
	}

	/**
	 * 组件id，如 NAME@wade:TextField 取 NAME
	 * 
	 * @param jwcid
	 * @return
	 */
	public String getComponentName(String jwcid)
	{
		int index = jwcid.indexOf("@");
		return index == -1 ? jwcid : jwcid.substring(0, index);
	}

	/**
	 * 组件类型，如 NAME@wade:TextField 取 TextField，无类型时为空串
	 * 
	 * @param jwcid
	 * @return
	 */
	public String getComponentType(String jwcid)
	{
		int index = jwcid.indexOf("@");
		if (index == -1)
		{
			return "";
		}
		String type = jwcid.substring(index + 1);
		// Namespace and type are split at the first colon, for example "NAME@wade:TextField" gives
		// "TextField"; with no colon indexOf returns -1, so "NAME@TextField" also gives
		// "TextField".
		return type.substring(type.indexOf(":") + 1);
	}

	/**
	 * 获取资源解析器
	 * 
	 * @return
	 */
	public IResourceResolver getResourceResolver()
	{
		return getPage().getEngine().getResourceResolver();
	}
}
