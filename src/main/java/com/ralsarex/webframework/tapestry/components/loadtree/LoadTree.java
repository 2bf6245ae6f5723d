/*
 * Renders a tree whose nodes load on demand. Nothing is output while the request cycle is
 * rewinding or when there is no root row. Otherwise it builds CSS from the icon directory in the
 * tree parameters and passes it to the template, renders the template, and registers a script from
 * the classpath on the enclosing Body. When expand is set, it also adds an initialization script
 * that looks up the root node's element and fires a click on it.
 */
package com.ralsarex.webframework.tapestry.components.loadtree;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.components.BaseTempletComponent;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

/**
 * <p>Title: WEB应用框架</p>
 * <p>Description: 基于tapestry的按需加载树组件</p>
 * <p>参数：root:根节点数据 param:树参数 expand:是否展开树</p>
 * <p>使用tree组件生成树骨架，展开时激活根节点的mouseclick事件</p>
 */
public abstract class LoadTree extends BaseTempletComponent {

	/**
	 * 获取树的根节点数据（1行）
	 * @return IData
	 */
	public abstract IData getRoot();

	/**
	 * 获取树参数
	 * @return TreeParam
	 */
	public abstract TreeParam getParam();

	/**
	 * 树节点是否需要展开
	 * @return boolean
	 */
	public abstract boolean isExpand();

	/**
	 * 树节点是否需要是父节点
	 * @return boolean
	 */
	public abstract boolean isFolder();

	/**
	 * 设置样式表css内容
	 * @param styleStr String
	 */
	public abstract void setStyles(String styleStr);

	/**
	 * 目标组件渲染
	 * 
	 * @param writer IMarkupWriter
	 * @param cycle IRequestCycle
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

		// Rewinding only replays form submission, so there is no markup or script to produce.
		if (cycle.isRewinding()){
			return;
		}
		IData root = getRoot();
		if (root == null) {
			return;
		}
		TreeParam param = getParam();

		// 引用样式表css
		String iconDir = param.getIconDir();
		// The styles have to be set before super.renderComponent, because the template reads them
		// while it renders.
		if (iconDir != null) {
			setStyles(TreeFactory.getStyleStr(iconDir));
		}
		// 调用父类的renderComponent方法组装html页面
		super.renderComponent(writer, cycle);
		// 加载内置的脚本文件
		Body body = Body.get(cycle);
		// Both scripts are registered through the Body, so the component fails at once when it is
		// placed outside one.
		if (body == null) {
			throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body",
					"LoadTree"));
		}

		body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/loadtree.js"));

		boolean expand = isExpand();
		if (!expand) {
			return;
		}
		StringBuffer script = new StringBuffer();
		// The element id is "treeA" followed by the tree group, "_" and the root's id value; for
		// example, group "g1" and id 100 give "treeAg1_100".
		script.append(new StringBuffer().append("var rootTree = Wade.dom.getElement('treeA").append(
				param.getTreeGroup()).append("_").append(root.get(param.getTreeId())).append("');")
				.toString());
		// 模拟触发点击事件
		script.append("if (rootTree != null){Wade.event.fireMouseEvent(rootTree,'click');}");
		body.addInitializationScript(script.toString());
	}
}
