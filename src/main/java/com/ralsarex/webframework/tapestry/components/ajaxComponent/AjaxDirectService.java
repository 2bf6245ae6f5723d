/*
 * Serves the ajaxDirect engine service. getLink encodes a context of stateful flag, render page,
 * component page and component id path. service decodes that context, then triggers either the
 * link's component or a page listener named in the request. When part ids are known, the page
 * renders with its normal output discarded, and Part components write into per-part buffers found
 * through the thread-local maps. The response is then an XML document of parts plus transfer, XML,
 * JSON and dataset data. Without part ids the whole page renders, and the thread-locals are reset
 * in finally so a pooled thread carries nothing into its next request.
 */
package com.ralsarex.webframework.tapestry.components.ajaxComponent;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.tapestry.BasePage;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IDirect;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.StaleSessionException;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.engine.AbstractService;
import org.apache.tapestry.engine.IEngineService;
import org.apache.tapestry.engine.IEngineServiceView;
import org.apache.tapestry.engine.ILink;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.html.HTMLWriter;
import org.apache.tapestry.request.RequestContext;
import org.apache.tapestry.request.ResponseOutputStream;

/**
 * ajax异步渲染页面操作
 * 
 */
public class AjaxDirectService extends AbstractService implements
		IEngineService{
	/**
	 * 日志
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Values of the first context element; service compares it with this flag to decide whether a
	 * session must already exist.
	 */
	private static final String STATEFUL_OFF = "0";

	private static final String STATEFUL_ON = "1";

	public static final String SERVICE_NAME = "ajaxDirect";

	public String getName() {
		return SERVICE_NAME;
	}

	/**
	 * 获取url地址
	 */
	public ILink getLink(IRequestCycle cycle, IComponent component,
			Object[] parameters) {
		// The link records whether the engine was stateful when it was built, so service can tell
		// an expired session apart from an application that never used one.
		String stateful = cycle.getEngine().isStateful() ? STATEFUL_ON
				: STATEFUL_OFF;

		IPage renderPage = cycle.getPage();
		IPage componentPage = component.getPage();

		// Context order is fixed: service reads indexes 0 to 3 by position and treats any further
		// elements as part ids.
		String[] context = { stateful, renderPage.getPageName(),
				componentPage.getPageName(), component.getIdPath() };

		return constructLink(cycle, SERVICE_NAME, context, parameters,
				true);
		
	}

	// 获取目标页面

	public void service(IEngineServiceView engine, IRequestCycle cycle,
			ResponseOutputStream writer) throws IOException,
			ServletException {
		String componentPageName = null;
		String componentPath = null;
		String renderPageName = null;
		IPage renderPage = null;
		IComponent component = null;
		IDirect direct = null;
		IPage componentPage = null;
		String[] context = null;

		// First, decode the context

		RequestContext requestContext = cycle.getRequestContext();

		context = getServiceContext(requestContext);

		// Example: context {"1","Home","Home","border.link","pt_a","pt_b"} yields stateful "1",
		// both page names "Home", path "border.link" and, further down, part ids pt_a and pt_b.
		String stateful = context[0];
		renderPageName = context[1];
		componentPageName = context[2];
		componentPath = context[3];
		// getpartids时候的呈现参数
		String pageName = null;
		String eventName = null;
		Set partIds = null;
		// 执行完事件后的呈现
		HashSet requestPartIds = new HashSet();

		// 如果是直接提交xmlhttp的时候
		if (!"javascript".equals(componentPath)) {
			// 获取页面定位id
			renderPage = cycle.getPage(renderPageName);
			// A component path of "javascript" marks a script request carrying pagename, eventname
			// and partids parameters. Any other path is resolved against the component page, while
			// the render page is activated so the response renders from it even when the component
			// lives on another page.
			cycle.activate(renderPage);

			componentPage = renderPage;
			if (!componentPageName.equals(renderPageName)) {
				// Switch to the correct page.
				componentPage = cycle.getPage(componentPageName);
			}
			component = componentPage.getNestedComponent(componentPath);
			try {
				// getNestedComponent resolves the dotted id path from the context; a component
				// that is not an IDirect becomes an ApplicationRuntimeException naming it.
				direct = (IDirect) component;
			} catch (ClassCastException ex) {
				throw new ApplicationRuntimeException(Tapestry.format(
						"DirectService.component-wrong-type", component
								.getExtendedId()), component, null, ex);
			}
			// If the session is in use (the app is stateful) then we expect it to exist.
			if (stateful.equals(STATEFUL_ON) && direct.isStateful()) {
				// When both the link and the component are stateful, a missing or brand-new
				// session means the original session is gone, so StaleSessionException is thrown.
				HttpSession session = cycle.getRequestContext().getSession();

				if (session == null || session.isNew())
					throw new StaleSessionException(Tapestry.format(
							"DirectService.stale-session-exception", direct
									.getExtendedId()), direct.getPage());
			}
			// Cleared first so values left on this pooled thread by an earlier request cannot make
			// Parts render partially before this request sets its own ids.
			currentPartIds.set(null);
			currentPartWriters.set(null);
			// 初始化part输出器
			if (context.length > 4) {
				// Context elements past index 3 are the part ids to refresh; duplicates collapse
				// in the set.
				partIds = new HashSet();
				for (int i = 4; i < context.length; i++) {
					partIds.add(context[i]);
				}
				currentPartIds.set(partIds); // 设置一个线程副本（可用于局部渲染）

			}
		} else {
			// pagename and eventname take the first value of their parameter, and partids is split
			// on commas; "a,b,,c" gives a, b and c because StringTokenizer skips empty tokens.
			HttpServletRequest request = cycle.getRequestContext().getRequest();
			String tmp;
			String[] tmparray;

			Enumeration fields = request.getParameterNames();
			// 循环浏览所支持的字段
			while (fields.hasMoreElements()) {
				String field = (String) fields.nextElement();
				// 根据字段的名称,赋值
				// 如果页面名称，事件名，以及所选择的内容
				if ("pagename".equals(field)) {
					tmparray = request.getParameterValues(field);
					pageName = tmparray[0];
				} else if ("eventname".equals(field)) {
					tmparray = request.getParameterValues(field);
					eventName = tmparray[0];
				} else if ("partids".equals(field)) {
					tmparray = request.getParameterValues(field);
					tmp = tmparray[0];
					StringTokenizer sk = new StringTokenizer(tmp, ",");
					while (sk.hasMoreTokens()) {
						requestPartIds.add(sk.nextToken());
					}
				}
			}
		}
		try {
			Object[] parameters = getParameters(cycle);

			// Link parameters are placed on the cycle before any listener or trigger runs, so
			// handlers can read them.
			cycle.setServiceParameters(parameters);
			/** 用于页面传输的数据 */
			String ajaxData = "";
			/** 用于页面传输的数据 */
			String xmlData = "";
			/** 用于页面传输的dataset数据 */
			IDataset ajaxDataset = null;
			/** 传输附加数据 */
			IData transferData = null;
			// A nonblank pagename means the page's listener named by eventname runs, then
			// pageBeforeRender. After that, the XMLDATA and AJAXDATA attributes the page may have
			// set are read and removed from the cycle.
			if (pageName != null && !"".equals(pageName.trim())) {
				BasePage p = (BasePage) cycle.getPage(pageName);
				cycle.activate(p);
				// 根据普通页面触发的操作如果是append/append按钮则刷新对应的id区域
				if (eventName != null && !"".equals(eventName.trim())) {
					IActionListener ial = (IActionListener) p.getListeners()
							.getListener(eventName);

					ial.actionTriggered(p, p.getRequestCycle());

				}
				p.pageBeforeRender();

				/**
				 * 读取针对Xml和Json两种情况的参数 并且进行相应处理
				 */
				xmlData = cycle.getAttribute("XMLDATA") == null ? ""
						: cycle.getAttribute("XMLDATA").toString();
				cycle.removeAttribute("XMLDATA");
				ajaxData = cycle.getAttribute("AJAXDATA") == null ? ""
						: cycle.getAttribute("AJAXDATA").toString();
				cycle.removeAttribute("AJAXDATA");
				// 获取basedata
				BaseData bd = p.getBaseData();

				if (bd != null) {
					ajaxDataset = bd.getAjaxDataset();
				}
				// 取出http变量中的part信息（外部变更的部分,如按钮背景信息）
				currentPartIds.set(requestPartIds);
				// Part ids now come from the partids parameter; the set is non-null even when
				// empty, so a page request always takes the partial-render path and never a full
				// render.
				partIds = requestPartIds;

				if (bd != null) {
					// 取出ajaxDataset
					ajaxDataset = bd.getAjaxDataset();

					currentPartIds.set(requestPartIds);
					partIds = requestPartIds;

					// 附加数据信息(附加get组件)
					IData transfDatas = bd.getTransferData();
					String s[] = null;
					if (transfDatas != null) {
						s = transfDatas.getNames();
					}
					// Transfer data keeps only the first element of String[] values and drops null
					// or empty values; for example {x:[a,b], y:""} becomes {x:"a"}.
					if (s != null && s.length > 0) {
						transferData = new DataMap();
						for (int i = 0; i < s.length; i++) {
							Object Objval = transfDatas.get(s[i]);
							if (Objval != null) {
								if (Objval instanceof String[]) {
									Objval = ((String[]) Objval)[0];
								}
								if (Objval != null
										&& !"".equals(Objval)) {
									transferData.put(s[i],Objval.toString());
								}
							}
						}
					}
				}
			} else {
				// Otherwise the IDirect component resolved from the link context handles the
				// request.
				direct.trigger(cycle);
			}

			// The part ids, if not null, indicate we will be performing a
			// partial resync. If null, a full resync.
			// 如果没有part则刷新整个页面
			if (partIds == null) {
				// With no part ids (a component link whose context ends at index 3) the full page
				// is rendered normally.
				engine.renderResponse(cycle, writer);
				return;
			}
			// 初始化线程副本
			currentPartIds.set(Collections.unmodifiableSet(partIds));

			Map partWriters = new HashMap();

			for (Iterator i = partIds.iterator(); i.hasNext();) {
				String partId = (String) i.next();

				// Each requested id gets its own buffer, which a Part with that id finds through
				// getPartWriter while the page renders.
				partWriters.put(partId, new PartWriter(partId));
			}

			currentPartWriters.set(partWriters);

			// Normal page output is discarded during this render, so only the part buffers collect
			// markup; discard is switched off again before the XML envelope is written.
			writer.setDiscard(true);
			engine.renderResponse(cycle, writer);
			writer.setDiscard(false);
			writer.setContentType("text/xml");
			// parts头部分
			String tmp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><parts>";
			writer.write(tmp.getBytes("utf-8"));
			IMarkupWriter w = new HTMLWriter(writer);

			// Parts come out in HashMap order, not request order, each as a part element with its
			// id; a requested id whose Part never rendered still appears, empty.
			for (Iterator i = partWriters.values().iterator(); i.hasNext();) {
				PartWriter pw = (PartWriter) i.next();

				pw.write(w);
			}
			// Flushing the HTMLWriter before raw bytes are written keeps the part markup ahead of
			// the TRANSFERDATA element in the stream.
			w.flush();
			/** 输入附带数据值 */
			tmp = "<TRANSFERDATA id=\"tfdata\">";
			writer.write(tmp.getBytes("utf-8"));
			// Each transfer value is filtered and wrapped in CDATA inside a TFDATAITEM named by
			// its key; the TRANSFERDATA element is written even when there is nothing to transfer.
			if (transferData != null) {
				String[] tfns = transferData.getNames();
				String tfval = null;
				for (int i = 0; i < tfns.length; i++) {
					tfval = transferData.getString(tfns[i]);
					writer
							.write(("<TFDATAITEM name=\"" + tfns[i]
									+ "\"><![CDATA[" + filterString(tfval)
									+ "]]></TFDATAITEM>").getBytes("utf-8"));
				}

			}
			tmp = "</TRANSFERDATA>";
			writer.write(tmp.getBytes("utf-8"));
			// <XMLDATA id="xmldata">.....</XMLDATA>
			if (xmlData != null && xmlData != "") {
				tmp = "<XMLDATA id=\"xmldata\">";
				writer.write(tmp.getBytes("utf-8"));
				writer.write(filterString(xmlData).getBytes("utf-8"));
				tmp = "</XMLDATA>";
				writer.write(tmp.getBytes("utf-8"));
			}
			// json部分
			tmp = "<JSONDATA id=\"json\"><![CDATA[";
			writer.write(tmp.getBytes("utf-8"));
			// The JSON section is always written, holding an empty CDATA when no AJAXDATA was set.
			writer.write(filterString(ajaxData).getBytes("utf-8"));
			tmp = "]]></JSONDATA>";
			writer.write(tmp.getBytes("utf-8"));
			// <DATASETDATA id="dataset"><![CDATA[....]]></DATASETDATA>
			tmp = "<DATASETDATA id=\"dataset\"><![CDATA[";
			writer.write(tmp.getBytes("utf-8"));
			// Dataset content is written only for a non-empty dataset; the DATASETDATA element
			// itself is always present.
			if (ajaxDataset != null && ajaxDataset.size() > 0) {
				writer.write(filterString(ajaxDataset.toString()).getBytes(
						"utf-8"));
			}
			tmp = "]]></DATASETDATA>";
			writer.write(tmp.getBytes("utf-8"));
			// parts底部分
			tmp = "</parts>";
			writer.write(tmp.getBytes("utf-8"));

		} catch (Exception ex) {
			// Failures go to Common's error handler and are not rethrown, so the client gets
			// whatever was already written.
			Common.getInstance().error(ex);
		} finally {
			// Must put back to null, lest we break some other requests
			currentPartIds.set(null);
			// Both thread-locals are cleared whatever happened, so isPartialRender is false for
			// the next request this thread serves.
			currentPartWriters.set(null);
		}

	}

	/**
	 * OUTPUT
	 * 
	 */
	private static class PartWriter {
		/**
		 * Buffers one part: markupWriter collects the part's HTML into stringWriter during
		 * rendering, and write later copies it into the response.
		 */
		final String id;

		final StringWriter stringWriter;

		final IMarkupWriter markupWriter;

		public PartWriter(String partId) {
			id = partId;
			stringWriter = new StringWriter();
			markupWriter = new HTMLWriter(new PrintWriter(stringWriter));
		}

		public void write(IMarkupWriter writer) {
			writer.begin("part");
			writer.attribute("id", id);

			// The part's writer is flushed first so buffered markup reaches the StringWriter
			// before it is copied into the part element.
			markupWriter.flush();
			writer.print(stringWriter.toString());

			writer.end();
		}
	}

	/**
	 * 过滤特殊字符
	 */
	private static String filterString(String cont) {
		// Removes every character outside a whitelist of ASCII letters and digits, CJK ideographs,
		// CJK symbols and punctuation, half- and full-width forms, whitespace and the listed
		// punctuation. Null and empty both give ""; for example "a$b^c" becomes "abc".
		if (cont == null || cont.equals("")) {
			return "";
		} else {
			String regEx = "[^0-9a-zA-Z\u4e00-\u9fa5\u3000-\u303f\uff00-\uffef_~!=@#%&*<>.,':;\"\\s\\|\\/\\?\\-\\+\\[\\]\\{\\}\\(\\)]";
			cont = cont.replaceAll(regEx, "");
		}
		return cont;
	}

	/**
	 * 当前的页面,获取partids的时候使用
	 */
	public static boolean isPartialRender() {
		// True while service has part ids set for the current thread; Part uses it to decide
		// whether to look for its buffer.
		return currentPartIds.get() != null;
	}

	public static Set getPartIds() {
		return (Set) currentPartIds.get();
	}

	public static IMarkupWriter getPartWriter(String partId) {
		Map parts = (Map) currentPartWriters.get();

		if (parts == null)
			return null;

		PartWriter p = (PartWriter) parts.get(partId);

		// Returns null when no partial render is running or the id was not requested, which makes
		// the Part render normally.
		return p == null ? null : p.markupWriter;
	}

	/**
	 * Per-thread, so concurrent requests sharing this service never see each other's part ids or
	 * buffers.
	 */
	private static ThreadLocal currentPartIds = new ThreadLocal();

	private static ThreadLocal currentPartWriters = new ThreadLocal();

	/**
	 * Walks getContainer links up to the topmost container and returns it; null in gives null out.
	 */
	protected IComponent checkComponentContainers(IComponent comp) {
		if (comp == null)
			return null;

		IComponent parent = comp;
		while (parent.getContainer() != null) {
			parent = parent.getContainer();
		}

		return parent;
	}

	/**
	 * A form component's own id wins when non-null; otherwise the component id is used, replaced
	 * by the value of an "id" binding when that binding exists and is non-null.
	 */
	protected String getComponentId(IComponent comp) {
		String id = null;
		if (comp instanceof IFormComponent)
			id = ((IFormComponent) comp).getId();
		if (id != null)
			return id;
		id = comp.getId();

		if (comp.getBinding("id") != null
				&& (comp.getBinding("id").getObject() != null))
			id = comp.getBinding("id").getObject().toString();
		return id;
	}

	/**
	 * The first call for an id creates a nested writer from the given writer and caches it. Later
	 * calls for that id return the same nested writer, whatever writer they pass.
	 */
	public IMarkupWriter getComponentWriter(String id, IMarkupWriter writer) {
		IMarkupWriter w = (IMarkupWriter) writers.get(id);
		if (w != null)
			return w;

		IMarkupWriter nestedWriter = writer.getNestedWriter();

		writers.put(id, nestedWriter);

		return nestedWriter;
	}

	/**
	 * Shared by every call on this service instance; getComponentWriter adds entries and nothing
	 * here removes them.
	 */
	protected Map writers = new HashMap();
}
