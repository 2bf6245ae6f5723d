/*
 * Backs a page whose row and table come from page XML: getRows supplies three fixed rows, and
 * readRow, called once per row, collects the submitted names into the posted property.
 */
package com.ralsarex.example;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.ProtectPage;

import org.apache.tapestry.IRequestCycle;

/**
 * 页面构建页：BuilderRow、BuilderTable由pagexml/Builder.xml生成
 */
public abstract class Builder extends ProtectPage {

	public abstract IData getRow();

	public abstract String getPosted();

	public abstract void setPosted(String posted);

	/**
	 * 可编辑表格每行调用：提交时记下行的NAME
	 */
	public void readRow(IRequestCycle cycle) {
		// Only a rewind (a form submission) appends, so plain rendering leaves posted unchanged;
		// each row's NAME is added right after the previous ones with no separator.
		if (cycle.isRewinding())
			setPosted(getPosted() + getRow().getString("NAME"));
	}

	public IDataset getRows() {
		IDataset rows = new DatasetList();
		for (int i = 1; i <= 3; i++) {
			IData row = new DataMap();
			row.put("ID", String.valueOf(i));
			row.put("NAME", "Item " + i);
			rows.add(row);
		}
		return rows;
	}
}
