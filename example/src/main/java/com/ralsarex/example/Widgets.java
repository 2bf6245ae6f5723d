/*
 * Supplies data for a display page. pageBeginRender loads one page of TD_S_STATIC rows for the nav
 * bar, and fixed getters supply a static tree plus a load-on-demand tree root with its field
 * mapping. The chart listener turns posted sales figures into a bar chart.
 */
package com.ralsarex.example;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.data.TreeItem;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.ProtectPage;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeParam;
import com.ralsarex.webframework.util.chart.BarChart;
import com.ralsarex.webframework.util.chart.ChartManager;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * 展示页：树、按需加载树、图表、流程脚本，以及从数据库分页查询的NavBar
 */
public abstract class Widgets extends ProtectPage {

	public abstract IDataset getRows();

	public abstract void setRows(IDataset rows);

	public void pageBeginRender(PageEvent event) {
		super.pageBeginRender(event);
		// Skipped during rewind, so a form submission does not run the query; rows are loaded only
		// for rendering.
		if (event.getRequestCycle().isRewinding()) return;
		try {
			DaoManager dao = new DaoManager(getBaseData());
			// Pagination "nav" with 2: in the tests, five rows make three pages and page two shows
			// rows 3 and 4. A failure goes to common.error and leaves rows unset.
			setRows(dao.queryList("select DATA_ID, DATA_NAME from TD_S_STATIC where TYPE_ID = ? order by DATA_ID",
					new Parameter(new Object[] { "EXAMPLE_NAV" }), getBaseData().getPagination("nav", 2)));
		} catch (Exception e) {
			common.error(e);
		}
	}

	public TreeItem getTree() {
		TreeItem root = new TreeItem("0", null, "Fruits", null);
		// The children are kept only through root, so the TreeItem constructor must link each one
		// to the parent passed in.
		new TreeItem("1", root, "Apple", null);
		new TreeItem("2", root, "Banana", null);
		return root;
	}

	public IData getTreeRoot() {
		IData root = new DataMap();
		root.put("ID", "R1");
		root.put("NAME", "Regions");
		return root;
	}

	public TreeParam getTreeParam() {
		TreeParam param = new TreeParam();
		param.setTreeGroup("g");
		param.setTreeId("ID");
		param.setTreeName("NAME");
		param.setIconDir("images/tree/");
		return param;
	}

	// 图表监听器：页面数据中的 APPLE、BANANA 为销量
	public void chart(IRequestCycle cycle) throws Exception {
		IData data = getBaseData().getData();
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// A missing figure counts as 0; a non-numeric one makes parseDouble throw.
		dataset.addValue(Double.parseDouble(data.getString("APPLE", "0")), "sales", "Apple");
		dataset.addValue(Double.parseDouble(data.getString("BANANA", "0")), "sales", "Banana");
		BarChart chart = new BarChart();
		chart.setTitle("Fruit sales");
		ChartManager.createBarChart(cycle, chart, dataset);
	}
}
