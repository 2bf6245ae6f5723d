/*
 * Form page: getOptions and getColors feed choice components with fixed options, and submit copies
 * every value the form posted, as collected in the base data, into the info property that the page
 * renders again.
 */
package com.ralsarex.example;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.ProtectPage;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.form.StringPropertySelectionModel;

/**
 * 表单页：表单组件提交的值经BaseData到达监听器
 */
public abstract class Home extends ProtectPage {

	public abstract IData getInfo();

	public abstract void setInfo(IData info);

	// 下拉、提示、过滤的选项
	public IDataset getOptions() {
		// Each option row carries VALUE and TEXT, for instance VALUE "2" with TEXT "Banana"; the
		// list is rebuilt on every call.
		IDataset options = new DatasetList();
		String[][] rows = { { "1", "Apple" }, { "2", "Banana" }, { "3", "Cherry" } };
		for (int i = 0; i < rows.length; i++) {
			IData option = new DataMap();
			option.put("VALUE", rows[i][0]);
			option.put("TEXT", rows[i][1]);
			options.add(option);
		}
		return options;
	}

	public IPropertySelectionModel getColors() {
		return new StringPropertySelectionModel(new String[] { "red", "green" });
	}

	public void submit(IRequestCycle cycle) throws Exception {
		setInfo(getBaseData().getData());
	}
}
