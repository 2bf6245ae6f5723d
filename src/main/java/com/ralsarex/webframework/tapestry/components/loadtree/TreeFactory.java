/*
 * Static helpers used when building trees. getStrByReplace replaces "$(name)" placeholders with
 * values from one data row. The checked, disabled and need-checkbox tests use it to evaluate the
 * expressions held in TreeParam against a node's row, then compare the result with fixed
 * yes-values. The other helpers build the icon CSS for a directory, copy the checked state up
 * through a node's ancestors, and flatten a list of rows into a "&key=value" string.
 */
package com.ralsarex.webframework.tapestry.components.loadtree;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.TreeItem;
import com.ralsarex.webframework.tapestry.components.tree.TreeNodeParam;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Title: WEB应用框架</p>
 * <p>Description: 树组装助手类</p>
 */
public class TreeFactory {

	/**
	 * 树节点状态：关闭
	 */
	public static final int TREE_ACTION_CLOSE = 0;

	/**
	 * 树节点状态：打开
	 */
	public static final int TREE_ACTION_OPEN = 1;
	
	/**
	 * 根据data替换掉字符串strIn中的占位符如$(id)
	 * @param strIn String
	 * @param data IData
	 * @return String
	 * @throws Exception
	 */
	public static String getStrByReplace(String strIn, IData data) throws Exception {

		// A null result never equals a yes-value, so the callers treat it as "no".
		if (strIn == null || data == null){
			return null;
		}
		if ("".equals(strIn)){
			return strIn;
		}
		String[] idx = data.getNames();
		String key, val;
		for (int i = 0; i < idx.length; i++) {
			key = idx[i];
			// A name with no value produces "", which removes its placeholder.
			val = (String) data.get(key, "");
			if (!"".equals(val)) {
				// 将\和$转义，否则在正则表达式中有特殊含义
				val = val.replaceAll("\\\\", "\\\\\\\\");
				val = val.replaceAll("\\$", "\\\\\\$");
			}
			// The pattern matches the literal text "$(key)"; for example, "node_$(id)" with id=7
			// becomes "node_7". Placeholders whose names are not in the row stay unchanged.
			strIn = strIn.replaceAll(new StringBuffer().append("\\$\\(").append(key).append("\\)")
					.toString(), val);
		}
		return strIn;
	}
	
	/**
	 * 生成树的相关相关样式表
	 * @param iconDir String
	 * @return String
	 */
	public static String getStyleStr(String iconDir) {

		// iconDir is joined directly to each file name, so it needs a trailing separator; for
		// example, "img/tree/" gives "img/tree/icoRoot.gif".
		StringBuffer style = new StringBuffer();
		style.append("<style type=\"text/css\">\n");
		style.append("<!--\n");
		style
				.append(
						new StringBuffer().append(".c_tree .name .text { background-image:url(")
								.append(iconDir).append("icoRoot.gif);background-position:0 0;}\n")
								.toString()).toString();
		style
				.append(
						new StringBuffer().append(
								".c_tree .body .unfold .text { background-image:url(").append(
								iconDir).append("icoUnfold.gif);background-position:0 0;}\n")
								.toString()).toString();
		style
				.append(
						new StringBuffer().append(
								".c_tree .body .fold .text  { background-image:url(").append(
								iconDir).append("icoFold.gif);background-position:0 0;}\n")
								.toString()).toString();
		style
				.append(
						new StringBuffer().append(
								".c_tree .body .file .text { background-image:url(").append(
								iconDir).append("icoFile.gif);background-position:0 0;}\n")
								.toString()).toString();
		// The focus icon is shared by the unfold, fold and file selectors through one combined
		// rule.
		style.append(".c_tree .body .unfold .focus,\n");
		style.append(".c_tree .body .fold .focus,\n");
		style
				.append(
						new StringBuffer().append(
								".c_tree .body .file .focus { background-image:url(").append(
								iconDir).append("icoFocus.gif);background-position:0 0;}\n")
								.toString()).toString();
		style.append("-->\n");
		style.append("</style>\n");
		return style.toString();
	}

	/**
	 * 判断和设置父节点的选中状态
	 * @param treeItem TreeItem
	 * @throws Exception
	 */
	public static void checkedParentNode(TreeItem treeItem) throws Exception
	{
		// The walk moves up the ancestors, checking each parent whose checked value differs from
		// its checkbox value. It stops at the root, at a parent without a node param or checkbox
		// value, or at the first parent already checked.
		TreeItem parent = treeItem.getParent();
		// The recursion stops at the top of the tree, where getParent returns null.
		if (parent != null) {
			TreeNodeParam param = (TreeNodeParam) parent.getNodeParam();
			if (param != null) {
				String checkboxValue = param.getCheckboxValue();
				String checkedValue = param.getCheckedValue();
				// A parent whose checked value already equals its checkbox value stops the walk,
				// so ancestors above it are not visited.
				if (checkboxValue != null && !checkboxValue.equals(checkedValue)) {
					param.setCheckedValue(param.getCheckboxValue());
					parent.setNodeParam(param);
					checkedParentNode(parent);
				}
			}
		}
	}

	/**
	 * 判断节点是否被选中
	 * @param treeparam TreeParam
	 * @param treedata IData
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isCheckedTreeNode(TreeParam treeparam, IData treedata) throws Exception {

		// An explicit checked expression takes precedence; when one is set, the checkbox/checked
		// pair is never consulted.
		String checkedName = treeparam.getChecked();
		if (checkedName!=null && !"".equals(checkedName)) {
			String checked = getStrByReplace(checkedName, treedata);
			// 选中的说明
			return TreeParam.CHECKED_VALUE_YES.equals(checked);
		}
		String checkboxValueName = treeparam.getCheckboxValue();
		String checkedValueName = treeparam.getCheckedValue();
		// 若没有设置选中属性，不选中
		if (checkboxValueName == null || checkedValueName == null
				|| "".equals(checkboxValueName) || "".equals(checkedValueName)) {
			return false;
		}
		// Both expressions are evaluated against the node's row; for example, "$(id)" and
		// "$(selId)" with id=3 and selId=3 both give "3", so the node is checked.
		String checkboxValue = getStrByReplace(checkboxValueName, treedata);
		String checkedValue = getStrByReplace(checkedValueName, treedata);
		// Two empty results count as unchecked even though they are equal.
		if (checkboxValue == null || checkedValue == null || "".equals(checkboxValue)
				|| "".equals(checkedValue)) {

			return false;
		} 
		return checkboxValue.equals(checkedValue);
	}

	/**
	 * 判断节点是否需要被disabled
	 * @param treeparam TreeParam
	 * @param treedata IData
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isDisabledTreeNode(TreeParam treeparam, IData treedata) throws Exception {

		String disabledName = treeparam.getDisabled();
		// Without a disabled expression, a node is enabled.
		if (disabledName == null || "".equals(disabledName)) {
			return false;
		}
		String disabled = getStrByReplace(disabledName, treedata);
		if (TreeParam.DISABLED_VALUE_YES.equals(disabled)) {
			// disabled tree node
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否需要被checkbox
	 * @param treeparam TreeParam
	 * @param treedata IData
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean isNeedCheckBoxTreeNode(TreeParam treeparam, IData treedata) throws Exception {

		String needCheckBoxName = treeparam.getNeedCheckBoxName();
		// Unlike the other tests, a missing expression defaults to true, so every node gets a
		// checkbox.
		if (needCheckBoxName == null || "".equals(needCheckBoxName)) {
			return true;
		}
		String needCheckBox = getStrByReplace(needCheckBoxName, treedata);
		if (TreeParam.NEED_CHECKBOX_VALUE_YES.equals(needCheckBox)) {
			// tree node needs a checkbox
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 将list集合中Map对象按&a=b...的形式返回
	 * @param sources List
	 * @return String
	 * @throws Exception
	 */
	public static String getParameters(List sources) throws Exception {
		// A null list gives null, while an empty list gives "".
		if (sources == null)
			return null;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < sources.size(); i++) {
			// Every element is cast to IData, and every entry value is cast to String.
			IData source = (IData) sources.get(i);
			Iterator it = source.entrySet().iterator();
			String key, val;
			Map.Entry entry;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				key = (String) entry.getKey();
				val = (String) entry.getValue();
				// 跳过空值、形如{...}/[...]的值以及超过50个字符的值
				if ( val == null
					 || "".equals(val)
					 || ((val.startsWith("{") || val.startsWith("[")) && (val
						.endsWith("}") || val.endsWith("]")))
					 || val.length() > 50) {
				      
				}else{
					// After newlines are removed, the key and value are appended as they are; for
					// example, key id with value 5 gives "&id=5".
					val = val.replaceAll("\n","");
					result.append(new StringBuffer().append("&").append(key).append("=")
							.append(val).toString());
				}
			}
		}
		return result.toString();
	}


}
