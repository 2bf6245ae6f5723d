/*
 * Renders a chart placeholder and its loading script. Configured parameters and the data source
 * are merged into the page's base data, and the named page listener is invoked so it can produce
 * the chart script. The script is taken from the request-cycle attribute, or else from
 * ChartManager's holder. It is then wrapped in a JavaScript function that declares the container
 * id and size. A sized div is written, followed by a script block that passes that function to
 * System.onLoad.
 */
package com.ralsarex.webframework.tapestry.components.chart;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.ProtectPage;
import com.ralsarex.webframework.tapestry.components.BaseComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;
import com.ralsarex.webframework.util.chart.ChartManager;

import java.util.Random;

import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 趋势图绘制组件
 */
public abstract class Chart extends BaseComponent{
	
	/**
	 * 。 即当点击组件中某些如按钮等组件时数据源的 页面名称
	 * @return
	 */
	public abstract String getPageName();
	
	/**
	 * 即当点击组件中某些如按钮等组件时数据源的 所提交的页面方法名称
	 * @return
	 */
	public abstract String getListener();
	
	/**
	 * 即当点击组件中某些如按钮等组件时的数据源
	 * @return
	 */
	public abstract Object getSource();
	
	/**
	 * 数据源的列名
	 * @return
	 */
	public abstract Object getColumns();
	
	/**
	 * 触发时所需额外配置的参数
	 * @return
	 */
	public abstract String getParameters();
	
	/**
	 * 图的宽
	 * @return
	 */
	public abstract int getWidth();
	
	/**
	 * 图的高
	 * @return
	 */
	public abstract int getHeight();
	
	/**
	 * 调用页面方法生成图表脚本，并输出图表容器及加载脚本
	 * @param writer
	 * @param cycle
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
        // During a rewind nothing is rendered and the listener is not invoked.
        if (cycle.isRewinding()){
             return;
        }
        
        try {
        	// 数据源参数
			String listener					= this.getListener();
			Object source					= this.getSource();
			Object columns					= this.getColumns();
			IData sourceData			= new DataMap(); 
			
			// Parameter entries are merged before the source entries, so they enter sourceData
			// first.
			if(this.getParameters() != null && !"".equals(this.getParameters())){
				/* 把页面动态配置参数转换至DataMap */
				sourceData.putAll(UtilFactory.getDataByStr(this.getParameters()));
			}
			
			if(source != null)
				sourceData.putAll(UtilFactory.getSources(source, columns));
			
			// 尺寸参数
			int width 	= getWidth();				
			int height 	= getHeight();	
			
			Random r			= new Random();
			// The number, from 0 to 99998, ties the div id to the domID variable in the script;
			// for example, 4217 gives chartContainer_4217 in both places.
			String domId	= String.valueOf(r.nextInt(99999));

			ProtectPage page = (ProtectPage)this.getPage();

			// 开始调用当前页面的方法
			if(page != null){
				// The merged data must be in the page's base data before the listener runs,
				// because the listener is called with no arguments.
				page.getBaseData().getData().putAll(sourceData);	
				
				// If the name does not resolve to a listener, the resulting exception skips all
				// output and lands in the catch below.
				IActionListener actionListener = (IActionListener)page.getListeners().getListener(listener);
				actionListener.actionTriggered(page, page.getRequestCycle());
			}
			
			// 从Tapestry请求中获取图表脚本，没有则使用默认脚本
			String chartStr = (String)cycle.getAttribute("CHART_SCRIPT_STR");
			if(chartStr == null || "".equals(chartStr)){
				// Taken once, so a later request served by this thread does not show it.
				chartStr = (String)ChartManager.CHART_SCRIPT_STR.get();
				ChartManager.CHART_SCRIPT_STR.remove();
			} else {
				// The attribute is removed once it has been read.
				cycle.removeAttribute("CHART_SCRIPT_STR");
			}
			StringBuilder chartObjStr = new StringBuilder();
			chartObjStr.append("function(){\r\n");
			chartObjStr.append("if(typeof(System)!=\"undefined\" && (typeof(System.component)==\"undefined\" || typeof(System.component.Chart)==\"undefined\")){Include(\"component/chart.js\");}\r\n");
			// A width or height of zero or less becomes "100%"; a width of 400 gives
			// chartWidth="400" here and width:400px in the div style.
			chartObjStr.append(new StringBuffer().append("var domID=\"").append("chartContainer_").append(domId).append("\",")
					.append("chartWidth=\"").append((width > 0 ? String.valueOf(width) : "100%")).append("\",")
					.append("chartHeight=\"").append((height > 0 ? String.valueOf(height) : "100%")).append("\";").toString());
			chartObjStr.append(chartStr);
			chartObjStr.append("\r\n}");
			chartStr = null;
			
			writer.begin("div");
			writer.attribute("id","chartContainer_" + domId);
			writer.attribute("style",new StringBuffer().append("text-align:center;")	
								.append("width:").append((width > 0 ? (new StringBuffer().append(width).append("px").toString()) : "100%")).append(";")
								.append("height:").append((height > 0 ? (new StringBuffer().append(height).append("px").toString()) : "100%")).append(";")
						.toString());
			// Informal parameters go on the container div after id and style.
			this.renderInformalParameters(writer, cycle);
			writer.printRaw("<br/><br/><br/><br/>图表载入中...");
			writer.end("div");
			writer.printRaw("\r\n");
			
			writer.begin("script");
			writer.attribute("language", "javascript");
			writer.attribute("type", "text/javascript");
			writer.printRaw("<!--\r\n");
			// The chart function is deferred to System.onLoad, so it runs after the placeholder
			// div exists.
			writer.printRaw(new StringBuffer().append("System.onLoad(").append(chartObjStr.toString()).append(");").toString());
			writer.printRaw("\r\n//-->");			
			writer.end("script");

        } catch (Exception e) {
			// Any failure is passed to common.error, and whatever markup was already written stays
			// in the response.
			common.error(e);
		}
	}

}
