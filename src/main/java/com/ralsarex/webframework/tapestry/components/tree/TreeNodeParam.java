/*
 * Holds one tree node's input settings, which Tree.writerTreeCheckbox reads to render a checkbox
 * or radio button. Every constructor chains to the seven-argument one. Constructors that omit type
 * use CHECKBOX, and any string or boolean they omit stays null or false. treeId, treeName and
 * textAction are set only through setters.
 */
package com.ralsarex.webframework.tapestry.components.tree;

public class TreeNodeParam {
	/**
	 * Only RADIO changes the rendered input; CHECKBOX and any other value produce a checkbox.
	 */
	public static final int CHECKBOX = 1;
	public static final int RADIO = 2;
	private String treeId;
	private String treeName;
	private String textAction;
	private String checkboxName;
	private String checkboxValue;
	private String checkboxAction;
	/**
	 * When this equals checkboxValue the input renders checked, even if the checked flag is false.
	 */
	private String checkedValue;
	private boolean checked;
	private boolean disabled;
	/**
	 * Not validated; any int is accepted.
	 */
	private int type;
	
	/**
	 * The declared Exception is never thrown by the constructor bodies shown, but callers must
	 * still catch or declare it.
	 */
	public TreeNodeParam(String checkboxName, String checkboxValue)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,null,null);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue)throws Exception{
		this(type,checkboxName,checkboxValue,null,null);
	}
	
	public TreeNodeParam(String checkboxName, String checkboxValue, String checkedValue)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,checkedValue,null);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue, String checkedValue)throws Exception{
		this(type,checkboxName,checkboxValue,checkedValue,null);
	}
	
	public TreeNodeParam(String checkboxName, String checkboxValue, boolean checked)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,null,null,checked,false);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue, boolean checked)throws Exception{
		this(type, checkboxName, checkboxValue,null,null,checked,false);
	}
	
	/**
	 * With four strings the third is checkedValue, while in the (String, String, String, boolean)
	 * form the third string is checkboxAction; which field it fills depends on whether a boolean
	 * follows.
	 */
	public TreeNodeParam(String checkboxName, String checkboxValue, String checkedValue,String checkboxAction)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,checkedValue,checkboxAction,false,false);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue, String checkedValue,String checkboxAction)throws Exception{
		this(type,checkboxName,checkboxValue,checkedValue,checkboxAction,false,false);
	}
	
	public TreeNodeParam(String checkboxName, String checkboxValue, boolean checked,boolean disabled)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,null,null,checked,disabled);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue, boolean checked,boolean disabled)throws Exception{
		this(type,checkboxName,checkboxValue,null,null,checked,disabled);
	}
	
	/**
	 * Here the third string is the action text, and checkedValue stays null.
	 */
	public TreeNodeParam(String checkboxName, String checkboxValue, String checkboxAction,boolean checked)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,null,checkboxAction,checked,false);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue, String checkboxAction,boolean checked)throws Exception{
		this(type,checkboxName,checkboxValue,null,checkboxAction,checked,false);
	}
	
	public TreeNodeParam(String checkboxName, String checkboxValue, String checkboxAction, boolean checked,boolean disabled)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,null,checkboxAction,checked,disabled);
	}
	
	public TreeNodeParam(int type,String checkboxName, String checkboxValue, String checkboxAction, boolean checked,boolean disabled)throws Exception{
		this(type,checkboxName,checkboxValue,null,checkboxAction,checked,disabled);
	}
	
	public TreeNodeParam(String checkboxName, String checkboxValue, String checkedValue, String checkboxAction, boolean checked,boolean disabled)throws Exception{
		this(TreeNodeParam.CHECKBOX,checkboxName,checkboxValue,checkedValue,checkboxAction,checked,disabled);
	}
	
	/**
	 * Assigns every input setting directly, with no null checks and no check on type.
	 */
	public TreeNodeParam(int type,String checkboxName, String checkboxValue,String checkedValue, String checkboxAction, boolean checked,boolean disabled)throws Exception{
		this.type = type;
		this.checkboxName = checkboxName;
		this.checkboxValue = checkboxValue;
		this.checkedValue = checkedValue;
		this.checkboxAction = checkboxAction;
		this.checked = checked;
		this.disabled = disabled;
	}

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

	public String getTreeName() {
		return treeName;
	}

	public void setTreeName(String treeName) {
		this.treeName = treeName;
	}

	public String getTextAction() {
		return textAction;
	}

	public void setTextAction(String textAction) {
		this.textAction = textAction;
	}

	/**
	 * This name is written as both the id and the name attribute of the input.
	 */
	public String getCheckboxName() {
		return checkboxName;
	}

	public void setCheckboxName(String checkboxName) {
		this.checkboxName = checkboxName;
	}

	public String getCheckboxValue() {
		return checkboxValue;
	}

	public void setCheckboxValue(String checkboxValue) {
		this.checkboxValue = checkboxValue;
	}

	public String getCheckboxAction() {
		return checkboxAction;
	}

	public void setCheckboxAction(String checkboxAction) {
		this.checkboxAction = checkboxAction;
	}
	
	
	public String getCheckedValue() {
		return checkedValue;
	}

	public void setCheckedValue(String checkedValue) {
		this.checkedValue = checkedValue;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	
}
