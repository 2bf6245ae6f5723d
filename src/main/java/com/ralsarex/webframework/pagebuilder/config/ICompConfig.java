/*
 * Declares lookups for the layout definitions and for the component list of a named layout.
 */
package com.ralsarex.webframework.pagebuilder.config;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

@SuppressWarnings({"unchecked"})
public interface ICompConfig {

	public IData getLayouts() throws Exception;

	public IDataset getComponents(String layoutName) throws Exception;

}
