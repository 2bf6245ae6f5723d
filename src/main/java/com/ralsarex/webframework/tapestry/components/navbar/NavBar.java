/*
 * Pagination component. Each render resolves the page size and the current page from the page data
 * and checks the component's own parameters. The first time a name is rendered, it also collects
 * the checkbox selections posted under that name. It then builds a PageModel from the source's row
 * count and the template renders from it. The enclosing Body must exist because a classpath script
 * is registered on it. cleanupAfterRender clears the per-render state afterwards so the next
 * render starts empty.
 */
package com.ralsarex.webframework.tapestry.components.navbar;

import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.tapestry.components.BaseTempletComponent;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

/**
 * <p>Title: WEB应用框架</p>
 * <p>Description: 基于tapestry的扩展分页组件</p>
 * <p>渲染时根据页面参数组装pageModel</p>
 */
public abstract class NavBar extends BaseTempletComponent {

	/**
	 * 获取分页总记录集(总行数)
	 * @return IDataset 总记录集对象
	 */
	public abstract IDataset getSource();

	/**
	 * 获取NavBar标识名称
	 * @return String
	 */
	public abstract String getName();

	/**
	 * 获取NavBar默认显示页的行数
	 * @return int
	 */
	public abstract int getPageSize();

	/**
	 * 获取页面数据对象
	 * @return BaseData
	 */
	public abstract BaseData getPageData();

	/**
	 * 分页模型
	 * @return PageModel
	 */
	public abstract PageModel getPageModel();

	/**
	 * 设置页面分页模型
	 */
	public abstract void setPageModel(PageModel pageModel);

	/**
	 * 获取页面提交前事件响应脚本
	 */
	public abstract String getBeforeAction();

	/**
	 * 设置页面提交前事件响应脚本
	 * 
	 * @param beforeAction String
	 */
	public abstract void setBeforeAction(String beforeAction);

	/**
	 * 获取页面提交后事件响应脚本
	 */
	public abstract String getAfterAction();

	/**
	 * 设置页面提交后事件响应脚本
	 * 
	 * @param afterAction String
	 */
	public abstract void setAfterAction(String afterAction);

	public abstract void setNeedCount(boolean needCount);

	/**
	 * 获取checkbox的名字，多个则以“,”隔开
	 * @return
	 */
	public abstract String getCheckboxName();

	/**
	 * 获取checkbox 的name集合
	 * @return
	 */
	public abstract String[] getCheckboxsName();

	/**
	 * 设置checkbox 的name集合
	 * @param checkboxsName
	 */
	public abstract void setCheckboxsName(String[] checkboxsName);

	/**
	 * 获取各checkbox的选中值集合
	 * @return String[][]
	 */
	public abstract String[][] getCheckboxsValues();

	/**
	 * 设置各checkbox的选中值集合
	 * @param checkboxsValues
	 */
	public abstract void setCheckboxsValues(String[][] checkboxsValues);

	/**
	 * 目标组件渲染
	 * 
	 * @param writer IMarkupWriter
	 * @param cycle IRequestCycle
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

		// A rewind does not produce markup, so the page model is not built.
		if (cycle.isRewinding())
			return;
		
		// The script is registered through the Body, so a NavBar outside one fails here.
		Body body = Body.get(cycle);
		if (body == null) {
			throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body",
					"NavBar"));
		}
		
		body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/navbar.js"));
		// 获取每页记录数，优先取BaseData.getPageSize(name)，为0时取组件参数pageSize
		try {
			BaseData pd = getPageData();
			String name = getName();
			// Unnamed bars share "default_pagin", so their request parameter names are built from
			// it.
			if (name == null){
				name = "default_pagin";
			}
			// A value of 0 from the page data means no size is set for this name, and the
			// component's pageSize parameter is used instead.
			int pageSize = pd.getPageSize(name);
			if (pageSize == 0) {
				pageSize = getPageSize();
			}
			// This value is later passed to Integer.parseInt; a non-numeric page number throws,
			// the exception is caught below, and the template is not rendered.
			String value = pd.getParameter(name);
			if (value == null) {
				value = "1";
			}
			
			// 获取参数页面参数
			if (pd.getParameter(new StringBuffer().append(name).append("_component").toString()) == null) {
				String checkboxName = getCheckboxName();
				if (checkboxName != null) {
					// For example, checkboxName "a,b" with name "nav" reads the parameters "nav_a"
					// and "nav_b"; a value of "1!3" becomes {"1","3"}.
					String[] checkboxsName = checkboxName.split(",");
					// 每个checkbox的选中值以“!”隔开
					String[][] checkboxsValues = new String[checkboxsName.length][];
					String checkboxValueStr;
					for (int i = 0; i < checkboxsName.length; i++) {
						checkboxValueStr = pd.getParameter(new StringBuffer().append(name).append("_").append(checkboxsName[i]).toString());
						// Checkboxes with no selection are left as null entries in the array.
						if (checkboxValueStr != null && !"".equals(checkboxValueStr)){
							checkboxsValues[i] = checkboxValueStr.split("!");
						}						
					}
					setCheckboxsName(checkboxsName);
					setCheckboxsValues(checkboxsValues);
				}
				pd.setParameter(new StringBuffer().append(name).append("_component").toString(),
						name);
			}
			
			// 取得source的行数
			IDataset source = getSource();
			PageModel pageModel = new PageModel();
			pageModel.setPageSize(pageSize);
			// A null source counts as 0 rows.
			pageModel.setRowCount(source == null  ? 0 : source.count());
			pageModel.setCurrPage(Integer.parseInt(value));
			setPageModel(pageModel);
			if(getBeforeAction() == null){
				setBeforeAction("");
			}
			if(getAfterAction() == null){
				setAfterAction("");
			}
			// The flag is set only when the row count is exactly Integer.MAX_VALUE.
			setNeedCount(pageModel.getRowCount() == Integer.MAX_VALUE);
			super.renderComponent(writer, cycle);	
		} catch (Exception e) {
			// Any failure here, including a bad page number or a missing page data object, is
			// reported through common.error, and no markup is written.
			this.common.error(e);
		}
	}

	/**
	 * HTML输出结束后清理组件中的属性
	 * 
	 * @param cycle IRequestCycle
	 */
	protected void cleanupAfterRender(IRequestCycle cycle) {

		super.cleanupAfterRender(cycle);

		// State is cleared only after a real render, because rewinds never set it.
		if (!cycle.isRewinding()) {
			setPageModel(null);
			// A bound action is left as Tapestry set it (once, when invariant).
			if (getBinding("beforeAction") == null) setBeforeAction(null);
			if (getBinding("afterAction") == null) setAfterAction(null);
			// The checkbox arrays are also cleared, because render sets them only while the marker
			// parameter is absent.
			setCheckboxsName(null);
			setCheckboxsValues(null);
		}
	}
}
