/*
 * Serializable settings for the load-on-demand tree: an icon directory, a tree group, the field
 * names for node id and name, and the expressions for the checked, disabled and checkbox state of
 * each node. The class holds values only; how the expressions are evaluated is left to the code
 * that reads these properties.
 */
package com.ralsarex.webframework.tapestry.components.loadtree;

import java.io.Serializable;

/**
 * <p>Title: WEB应用框架</p>
 * <p>Description: 按需加载树参数，选中、禁用、复选框属性为$(字段名)形式的表达式</p>
 */
public class TreeParam implements Serializable {

	/**
	 * 节点选中的值
	 */
	public static final String CHECKED_VALUE_YES = "true";

	/**
	 * 节点禁用的值
	 */
	public static final String DISABLED_VALUE_YES = "true";

	/**
	 * 节点需要复选框的值
	 */
	public static final String NEED_CHECKBOX_VALUE_YES = "true";

	/**
	 * All fields are plain strings that default to null; nothing here validates them or checks
	 * that they are consistent with each other.
	 */
	private String iconDir;
	private String treeGroup;
	private String treeId;
	private String treeName;
	private String checked;
	private String checkboxValue;
	private String checkedValue;
	private String disabled;
	private String needCheckBoxName;

	public String getIconDir() {
		return iconDir;
	}

	public void setIconDir(String iconDir) {
		this.iconDir = iconDir;
	}

	public String getTreeGroup() {
		return treeGroup;
	}

	public void setTreeGroup(String treeGroup) {
		this.treeGroup = treeGroup;
	}

	/**
	 * 节点标识字段名
	 */
	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

	/**
	 * 节点名称字段名
	 */
	public String getTreeName() {
		return treeName;
	}

	public void setTreeName(String treeName) {
		this.treeName = treeName;
	}

	public String getChecked() {
		return checked;
	}

	public void setChecked(String checked) {
		this.checked = checked;
	}

	public String getCheckboxValue() {
		return checkboxValue;
	}

	public void setCheckboxValue(String checkboxValue) {
		this.checkboxValue = checkboxValue;
	}

	public String getCheckedValue() {
		return checkedValue;
	}

	public void setCheckedValue(String checkedValue) {
		this.checkedValue = checkedValue;
	}

	public String getDisabled() {
		return disabled;
	}

	public void setDisabled(String disabled) {
		this.disabled = disabled;
	}

	public String getNeedCheckBoxName() {
		return needCheckBoxName;
	}

	public void setNeedCheckBoxName(String needCheckBoxName) {
		this.needCheckBoxName = needCheckBoxName;
	}
}
