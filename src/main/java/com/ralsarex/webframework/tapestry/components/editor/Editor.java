/*
 * Renders a rich-text editor as a Tapestry form component and reads its submitted content back.
 * During a rewind, if the enclosing form is rewinding, it copies the request parameter named by
 * the component id into the value binding, then returns without writing markup. During a render,
 * it writes raw HTML: a toolbar of command buttons and popup menus, a hidden input carrying the
 * form value, a textarea with the escaped initial content, and, when disabled, a viewer div. It
 * then writes a script tag for editor.js and registers an initialization script with the page's
 * Body, which must be present. Every client-side element id is built from the component id plus a
 * suffix, so the script and the markup locate each other by the same strings.
 */
package com.ralsarex.webframework.tapestry.components.editor;

import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.BindingException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.form.AbstractFormComponent;
import org.apache.tapestry.html.Body;

/**
 * HTML编辑器
 */
public abstract class Editor extends AbstractFormComponent {
	
	/**
	 * Bound editor content. It is read at render time as the textarea's initial text and written
	 * only during a rewind.
	 */
	public abstract String getValue();

	/**
	 * Called only from the rewind branch, and only with a non-empty submitted string. A
	 * BindingException thrown here is caught and ignored by renderComponent.
	 */
	public abstract void setValue(String value);
	
	/**
	 * 是否简单模式
	 * 
	 * @return
	 */
	public abstract boolean isSimpleMode();

	/**
	 * 是否禁用
	 * @return
	 */
	public abstract boolean isDisabled();
	
	/**
	 * 是否只读
	 * @return
	 */
	public abstract boolean isReadOnly();
	
	/**
	 * 文本编辑框宽度,以像素为单位,若为0默认适应
	 * @return
	 */
	public abstract int getWidth();
	
	/**
	 * 编辑框高度,以像素为单位,若为0,默认为100
	 * @return
	 */
	public abstract int getHeight();
	
	/**
	 * 是否已渲染过
	 * @return
	 */
	public abstract boolean isRaw();

	/**
	 * Handles both phases of the request cycle. A rewind only reads input and returns. A render
	 * writes the whole editor: toolbar, hidden input, textarea, optional viewer, script include
	 * and init script, in that order.
	 */
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		// The rewind branch returns before any output, so nothing is written to the page while the
		// form is being rewound.
		if (cycle.isRewinding()) {
			// 所在表单回绕时取回提交的内容
			if (getForm(cycle).isRewinding()) {
				// The parameter name is the bare component id, which matches the name attribute of
				// the hidden input written below. For example, id "content" is read from parameter
				// "content". Renaming either one breaks the round trip.
				String value = cycle.getRequestContext().getParameter(this.getId());
				// A missing parameter (null) and an empty string both leave the bound value as it
				// was. Only a non-empty submission replaces it.
				if (value != null && !"".equals(value)) {
					try {
						this.setValue(value);
					} catch (BindingException e) {
						// 只读绑定不回写,提交内容仍可从请求中读取
					}
				}
			}
			// Returning here skips the Body lookup, so a rewind does not require a Body.
			return;
		}
		
		// 使用此RequestCycle范围内唯一一个Body
		Body body = Body.get(cycle);
		// The Body is needed later to register the init script. This check runs before anything is
		// printed, so a missing Body fails with no partial markup written.
		if (body == null) {
			throw new ApplicationRuntimeException(Tapestry.format("must-be-contained-by-body", "Editor"));
		}
		// 押入Editor组件id
		String id = this.getId();
		// 默认内容
		String value = this.getValue();
		// 编辑框宽度
		int width = this.getWidth();
		// 编辑框高度
		int height = this.getHeight();
		// 简单编辑模式
		boolean isSimpleMode = this.isSimpleMode();
		// 是否禁用
		boolean disabled=this.isDisabled();
		// 是否只读
		boolean readonly=this.isReadOnly();
		// 是否已渲染过
		boolean israw=this.isRaw();

		// sb holds everything from the container through the opening of the edit area. sb1 holds
		// the textarea through the closing divs. The hidden input is written between them through
		// the writer API so that informal parameters can be attached to it.
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();

		// 编辑器控件容器
		sb.append("<div id=\"" + id + "_container\" class=\"c_editor\" style=\"width:" + ((width > 0) ? (width + "px") : "auto") + ";\">\r\n");
		// 编辑器功能面板
		sb.append("<div id=\"" + id + "_fctpanel\" class=\"c_editorFct\" style=\"" + (disabled?"display:none;":"") + "\">\r\n");

		/**
		 * 标准功能项
		 */

		// 第一组功能
		sb.append("<ul class=\"c_editorFctList c_editorIcoCount3\">\r\n");
		// Each toolbar button is an anchor named editorButton whose cmd attribute holds a command
		// name. In every group shown, the N in c_editorIcoCountN equals the number of li items in
		// that list, here 3.
		sb.append("<li><a name=\"editorButton\" cmd=\"removeformat\" class=\"c_editorClearTextFormat\" href=\"javascript:void(0);\" title=\"清除文本格式\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"undo\" class=\"c_editorUndo\" href=\"javascript:void(0);\" title=\"撤消\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"redo\" class=\"c_editorRedo\" href=\"javascript:void(0);\" title=\"重做\"></a></li>\r\n");
		sb.append("</ul>\r\n");

		// 第二组功能
		sb.append("<ul class=\"c_editorFctList c_editorIcoCount3\">\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"bold\" class=\"c_editorBold\" href=\"javascript:void(0);\" title=\"粗体\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"italic\" class=\"c_editorItalic\" href=\"javascript:void(0);\" title=\"斜体\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"underline\" class=\"c_editorUnderline\" href=\"javascript:void(0);\" title=\"下划线\"></a></li>\r\n");
		sb.append("</ul>\r\n");

		// 第三组功能
		sb.append("<ul class=\"c_editorFont\">\r\n");
		sb.append("<li class=\"c_editorFontFamily\">\r\n");
		// The popup pattern is an anchor named editorPopup with cmd "fontname", followed by a
		// hidden ul named popup_fontname_Menu. Each popupItem in that ul carries cmd as
		// "command,argument", for example "fontname,Arial".
		sb.append("<a class=\"c_editorFontSelect\" href=\"javascript:void(0);\" name=\"editorPopup\" cmd=\"fontname\"><span name=\"lblFontOut\">字体</span></a>\r\n");
		sb.append("<ul name=\"popup_fontname_Menu\" style=\"display:none;\">\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,仿宋_GB2312\" href=\"javascript:void(0);\"><span style=\"font-family:FangSong_GB2312;\">仿宋_GB2312</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,黑体\" href=\"javascript:void(0);\"><span style=\"font-family:SimHei;\">黑体</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,楷体_GB2312\" href=\"javascript:void(0);\"><span style=\"font-family:KaiTi_GB2312;\">楷体_GB2312</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,宋体\" href=\"javascript:void(0);\"><span style=\"font-family:SimSun;\">宋体</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,新宋体\" href=\"javascript:void(0);\"><span style=\"font-family:NSimSun;\">新宋体</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,Tahoma\" href=\"javascript:void(0);\"><span style=\"font-family:Tahoma;\">Tahoma</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,Arial\" href=\"javascript:void(0);\"><span style=\"font-family:Arial;\">Arial</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,Impact\" href=\"javascript:void(0);\"><span style=\"font-family:Impact;\">Impact</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,Verdana\" href=\"javascript:void(0);\"><span style=\"font-family:Verdana;\">Verdana</span></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontname,Times New Roman\" href=\"javascript:void(0);\"><span style=\"font-family:Times New Roman;\">Times New Roman</span></a></li>\r\n");
		sb.append("</ul>\r\n");
		sb.append("</li>\r\n");

		sb.append("<li class=\"c_editorFontSize\">\r\n");
		sb.append("<a class=\"c_editorFontSelect\" href=\"javascript:void(0);\" name=\"editorPopup\" cmd=\"fontsize\"><span name=\"lblSizeOut\">大小</span></a>\r\n");
		sb.append("<ul name=\"popup_fontsize_Menu\" style=\"display:none;\">\r\n");
		// Seven size items, 1 through 7. Each uses class c_editorFontSizeN and shows its number as
		// the link text.
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 1\" class=\"c_editorFontSize1\" href=\"javascript:void(0);\">1</a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 2\" class=\"c_editorFontSize2\" href=\"javascript:void(0);\">2</a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 3\" class=\"c_editorFontSize3\" href=\"javascript:void(0);\">3</a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 4\" class=\"c_editorFontSize4\" href=\"javascript:void(0);\">4</a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 5\" class=\"c_editorFontSize5\" href=\"javascript:void(0);\">5</a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 6\" class=\"c_editorFontSize6\" href=\"javascript:void(0);\">6</a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"fontsize, 7\" class=\"c_editorFontSize7\" href=\"javascript:void(0);\">7</a></li>\r\n");
		sb.append("</ul>\r\n");
		sb.append("</li>");

		sb.append("<li class=\"c_editorFontColor\">\r\n");
		// The colour popup's trigger shows a plColorBar span that starts out black. The menu below
		// lists 40 colours in five blocks of eight. Each item's cmd names the colour and its
		// inline background shows the matching hex value.
		sb.append("<a class=\"c_editorFontSelect\" href=\"javascript:void(0);\" name=\"editorPopup\" cmd=\"forecolor\"><span name=\"plColorBar\" style=\"background-color:black;\"></span></a>\r\n");
		sb.append("<ul name=\"popup_forecolor_Menu\" style=\"display:none;\">\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Black\" style=\"background:#000000;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Sienna\" style=\"background:#a0522d;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkOliveGreen\" style=\"background:#556b2f;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkGreen\" style=\"background:#006400;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkSlateBlue\" style=\"background:#483d8b;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Navy\" style=\"background:#000080;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Indigo\" style=\"background:#4b0082;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkSlateGray\" style=\"background:#2f4f4f;\" href=\"javascript:void(0);\"></a></li>\r\n");

		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkRed\" style=\"background:#8b0000;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkOrange\" style=\"background:#ff8c00;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Olive\" style=\"background:#808000;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Green\" style=\"background:#008000;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Teal\" style=\"background:#008080;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Blue\" style=\"background:#0000ff;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,SlateGray\" style=\"background:#708090;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DimGray\" style=\"background:#696969;\" href=\"javascript:void(0);\"></a></li>\r\n");

		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Red\" style=\"background:#ff0000;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,SandyBrown\" style=\"background:#f4a460;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,YellowGreen\" style=\"background:#9acd32;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,SeaGreen\" style=\"background:#2e8b57;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,MediumTurquoise\" style=\"background:#48d1cc;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,RoyalBlue\" style=\"background:#4169e1;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Purple\" style=\"background:#800080;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Gray\" style=\"background:#808080;\" href=\"javascript:void(0);\"></a></li>\r\n");

		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Magenta\" style=\"background:#ff00ff;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Orange\" style=\"background:#ffa500;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Yellow\" style=\"background:#ffff00;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Lime\" style=\"background:#00ff00;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Cyan\" style=\"background:#00ffff;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DeepSkyBlue\" style=\"background:#00bfff;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,DarkOrchid\" style=\"background:#9932cc;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Silver\" style=\"background:#c0c0c0;\" href=\"javascript:void(0);\"></a></li>\r\n");

		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Pink\" style=\"background:#ffc0cb;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Wheat\" style=\"background:#f5deb3;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,LemonChiffon\" style=\"background:#fffacd;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,PaleGreen\" style=\"background:#98fb98;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,PaleTurquoise\" style=\"background:#afeeee;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,LightBlue\" style=\"background:#add8e6;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,Plum\" style=\"background:#dda0dd;\" href=\"javascript:void(0);\"></a></li>\r\n");
		sb.append("<li><a name=\"popupItem\" cmd=\"forecolor,White\" style=\"background:#ffffff;\" href=\"javascript:void(0);\"></a></li>\r\n");

		// Closes the colour menu, its li, and the font ul opened for the third group.
		sb.append("</ul>\r\n");
		sb.append("</li>\r\n");
		sb.append("</ul>\r\n");

		// 第四组功能
		sb.append("<ul class=\"c_editorFctList c_editorIcoCount3\">");
		// Alignment group of three buttons, matching c_editorIcoCount3.
		sb.append("<li><a name=\"editorButton\" cmd=\"justifyleft\" class=\"c_editorAlignLeft\" href=\"javascript:void(0);\" title=\"左对齐\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"justifycenter\" class=\"c_editorAlignCenter\" href=\"javascript:void(0);\" title=\"居中对齐\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"justifyright\" class=\"c_editorAlignRigh\" href=\"javascript:void(0);\" title=\"右对齐\"></a></li>\r\n");
		sb.append("</ul>\r\n");

		// 第五组功能
		sb.append("<ul class=\"c_editorFctList c_editorIcoCount4\">\r\n");
		// List and indent group of four buttons, matching c_editorIcoCount4.
		sb.append("<li><a name=\"editorButton\" cmd=\"insertorderedlist\" class=\"c_editorOL\" href=\"javascript:void(0);\" title=\"有序列表\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"insertunorderedlist\" class=\"c_editorUL\" href=\"javascript:void(0);\" title=\"无序列表\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"outdent\" class=\"c_editorAddIndent\" href=\"javascript:void(0);\" title=\"减少缩进\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"indent\" class=\"c_editorReduceIndent\" href=\"javascript:void(0);\" title=\"增加缩进\"></a></li>\r\n");
		sb.append("</ul>\r\n");

		// 第六组功能
		sb.append("<ul class=\"c_editorFctList c_editorIcoCount5\">\r\n");
		// Link, email, image and upload group of five buttons, matching c_editorIcoCount5.
		sb.append("<li><a name=\"editorButton\" cmd=\"createlink\" class=\"c_editorLink\" href=\"javascript:void(0);\" title=\"插入链接\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"unlink\" class=\"c_editorBreakLink\" href=\"javascript:void(0);\" title=\"删除链接\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"email\" class=\"c_editorEmail\" href=\"javascript:void(0);\" title=\"插入邮件链接\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"insertimage\" class=\"c_editorImage\" href=\"javascript:void(0);\" title=\"插入图片\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"uploadfile\" class=\"c_editorUpload\" href=\"javascript:void(0);\" title=\"上传文件\"></a></li>\r\n");
		sb.append("</ul>");

		// 第七组功能
		sb.append("<ul class=\"c_editorFctList c_editorIcoCount2\">\r\n");
		// Table and code group of two buttons, matching c_editorIcoCount2.
		sb.append("<li><a name=\"editorButton\" cmd=\"table\" class=\"c_editorTable\" href=\"javascript:void(0);\" title=\"插入表格\"></a></li>\r\n");
		sb.append("<li><a name=\"editorButton\" cmd=\"code\" class=\"c_editorCode\" href=\"javascript:void(0);\" title=\"插入代码\"></a></li>\r\n");
		sb.append("</ul>\r\n");

		/**
		 * 自定义功能项
		 */
		if (!isSimpleMode) {
			// 第一组功能
			sb.append("<ul class=\"c_editorFctList c_editorIcoCount5\">\r\n");
			// These five buttons appear only when isSimpleMode is false. Simple mode renders only
			// the standard groups above.
			sb.append("<li><a name=\"editorButton\" cmd=\"quote\" class=\"c_editorQuote\" href=\"javascript:void(0);\" title=\"引用\"></a></li>\r\n");
			sb.append("<li><a name=\"editorButton\" cmd=\"custom1_qq\" class=\"c_editorQQ\" href=\"javascript:void(0);\" title=\"插入QQ在线状态按钮\"></a></li>\r\n");
			sb.append("<li><a name=\"editorButton\" cmd=\"custom1_flash\" class=\"c_editorFlash\" href=\"javascript:void(0);\" title=\"嵌入Flash\"></a></li>\r\n");
			sb.append("<li><a name=\"editorButton\" cmd=\"custom1_rm\" class=\"c_editorRealMedia\" href=\"javascript:void(0);\" title=\"嵌入Real音频或视频\"></a></li>\r\n");
			sb.append("<li><a name=\"editorButton\" cmd=\"custom1_wmv\" class=\"c_editorWindowsMedia\" href=\"javascript:void(0);\" title=\"嵌入Windows Media音频或视频\"></a></li>\r\n");
			sb.append("</ul>\r\n");
		}

		// 功能区结束
		sb.append("</div>\r\n");
		// 编辑区开始
		sb.append("<div id=\"" + id + "_editarea\" class=\"c_editorEdit\">\r\n");

		// 渲染至客户端
		writer.printRaw(sb.toString());

		// input用于接收和传递表单信息
		writer.beginEmpty("input");
		// The hidden input carries the content in the form post. Its value attribute is not set
		// here, so the initial content reaches the client only through the textarea.
		writer.attribute("type", "hidden");
		if(this.isDisabled()){
			// A disabled hidden input is marked disabled as well.
			writer.attribute("disabled", "disabled");
		}
		// Both name and id are the bare component id. The rewind lookup uses this name, and
		// disableEditor is given this id.
		writer.attribute("name", id);
		writer.attribute("id", id);

		// Informal parameters given to the component are written on the hidden input, not on the
		// container div.
		renderInformalParameters(writer, cycle);

		// Closes the element opened with beginEmpty("input").
		writer.closeTag();

		// 编辑框
		sb1.append("\r\n");
		// Every editor's textarea shares the name editorContentArea but has its own id, id +
		// "_editbox". A height of 0 or less gives 100px, while 250 gives 250px. A null value
		// renders empty; any other value is escaped first. The disabled and readOnly attributes
		// follow the two flags read above.
		sb1.append("<textarea id=\"" + id + "_editbox\" name=\"editorContentArea\" " + 
				(disabled?"disabled=\"true\"":"") +	(readonly?"readOnly=\"true\"":"") + " rows=\"10\" cols=\"60\" tabindex=\"100\" " +
						"style=\"height:" + ((height > 0) ? height : 100) + "px\" >" + 
						((value==null)?"":escapeTextareaContent(value)) + "</textarea>\r\n");
		
		//查看模式
		if (disabled){
			// The viewer div is emitted only for a disabled editor. Its height follows the same
			// rule as the textarea: a positive height is used as given, otherwise 100px.
			sb1.append("<div id=\"" + id + "_editviewer\" style=\"" + 
					(disabled?"":"display:none;") +	"height:" + ((height > 0) ? height : 100) + "px;" +"\">");
			// The value goes through EditorUtil.getParsedContent and is appended as returned,
			// without the escaping applied to the textarea.
			sb1.append(EditorUtil.getParsedContent(value));
			sb1.append("</div>");
		}
		
		//编辑区结束
		sb1.append("</div>\r\n");
		//容器结束
		sb1.append("</div>\r\n");

		// 渲染编辑区域至客户端
		writer.printRaw(sb1.toString());

		sb = null;
		sb1 = null;

		//脚本文件绑定Release标记区分
		String releaseNo = ((BaseContext) getPage().getVisit()).getReleaseNo();
		// 引入编辑器脚本文件
		writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + UtilFactory.getScriptFile("component/scripts/component/editor.js", releaseNo) + "\"></script>\n");

		// 通过JS渲染控件
		StringBuffer script = new StringBuffer();
		// The typeof guards mean that if System.component.EditorManager is not defined on the
		// page, neither call runs. createEditor receives the container id, id + "_container".
		script.append("if(typeof(System.component)!='undefined' && typeof(System.component.EditorManager)!='undefined'){" +
				"System.component.EditorManager.createEditor(\"" + id + "_container\");");
		
		//禁用模式
		if(disabled){
			// disableEditor receives the bare id, the same one used for the hidden input.
			script.append("System.component.EditorManager.disableEditor(\"" + id + "\");");
		}
		
		// Closes the brace of the if opened in the script string, so both calls stay inside the
		// guard.
		script.append("}");
		// The script is handed to the Body instead of being printed inline, which is why a Body is
		// required for rendering.
		body.addInitializationScript(script.toString());
	}

	/**
	 * Replaces &, <, > and " with their entities and copies every other character unchanged,
	 * including single quotes. Because each input character is examined exactly once, existing
	 * entities are never escaped twice by accident; "&amp;" becomes "&amp;amp;". For example, a<b
	 * & "c" becomes a&lt;b &amp; &quot;c&quot;. The text must not be null, and the only caller
	 * checks for null first. The 16 extra characters of capacity leave room for a few entities
	 * before the builder has to grow.
	 */
	private static String escapeTextareaContent(String text) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

}
