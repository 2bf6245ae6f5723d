package com.ralsarex.example;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.ProtectPage;

/**
 * 页面构建页：BuilderRow、BuilderTable由pagexml/Builder.xml生成
 */
public abstract class Builder extends ProtectPage {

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
