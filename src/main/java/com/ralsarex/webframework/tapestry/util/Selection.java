/*
 * A Tapestry IPropertySelectionModel backed by a list of IData rows, where valueName names the
 * column used as option value and labelName the column shown as label. BaseUtil.getSelection
 * builds it with a placeholder row first. getValue maps that placeholder back to an empty value
 * when both names point to the same column.
 */
package com.ralsarex.webframework.tapestry.util;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import org.apache.tapestry.form.IPropertySelectionModel;

public class Selection implements IPropertySelectionModel {

	private IDataset items;

	private String labelName;

	private String valueName;

	public Selection(IDataset items) {
		this.items = items;
	}

	public Selection(IDataset items, String valueName, String labelName) {
		this.items = items;
		this.valueName = valueName;
		this.labelName = labelName;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public String getValueName() {
		return valueName;
	}

	public void setValueName(String valueName) {
		this.valueName = valueName;
	}

	public int getOptionCount() {
		return this.items.size();
	}

	/**
	 * Returns the raw value-column object, whereas getValue casts it to String.
	 */
	public Object getOption(int index) {
		IData item = (IData) this.items.get(index);
		if (item == null) {
			return null;
		}
		return item.get(valueName);
	}

	public String getLabel(int index) {
		IData item = (IData) this.items.get(index);
		if (item == null) {
			return null;
		}
		return (String) item.get(labelName);
	}

	public String getValue(int index) {
		IData item = (IData) this.items.get(index);
		if (item == null) {
			return null;
		}
		String value = (String) item.get(valueName);
		// When valueName equals labelName, the placeholder's label has overwritten its empty key
		// in the same column, so the label text is turned back into "".
		if ("-----选择-----".equals(value) && valueName.equals(labelName)) {
			value = "";
		}
		return value;
	}

	/**
	 * The submitted string itself is used as the selected value, without looking it up in items.
	 */
	public Object translateValue(String value) {
		return value;
	}

	public IDataset getDataset() {
		return this.items;
	}

}
