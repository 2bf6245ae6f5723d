/*
 * Renders a page's head element: one meta tag carrying page context for client scripts, then
 * script tags, fixed stylesheet links, asset stylesheets, and finally the component body.
 * renderComponent collects values from component parameters, project properties (through
 * common.getProperty) and the BaseContext visit object, writing them all as attributes of the meta
 * tag with id pagecontext. getPrivStr turns the comma-separated privs parameter into attribute
 * pairs taken from the visit's privilege map. Product mode decides between four bundled scripts
 * and a longer list of individual support scripts. getRelativelyDir builds a "../" prefix from the
 * page location's depth, but renderComponent calls it only when needRelativelyDir is true.
 */
package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.components.BaseComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.tapestry.IAsset;
import org.apache.tapestry.ILocation;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;

/**
 * Head laying on the page directly and describing the page information.
 */
public abstract class Head extends BaseComponent {
	
    /**
	 * the component's parameter on single stylesheet file.
	 * 
	 * @return IAsset in parameter
	 */
	public abstract IAsset getStylesheet();
	
	/**
	 * the component's parameter on stylesheet files.
	 * 
	 * @return Object in parameter
	 */
	public abstract Object getStylesheets();
	
	/**
	 * the component's priviledge showed in JS.
	 * 
	 * @return String in parameter
	 */
	public abstract String getPrivs();
	
	/**
	 * the option button name on page by singal submit.
	 * 
	 * @return String in parameter
	 */
	public abstract String getButton();
	
	/**
	 * the component's hot key showed in JS.
	 * 
	 * @return String in parameter
	 */
	public abstract String getHotkey();
	
	/**
	 * the component's reduceflag showed in JS.
	 * 
	 * @return boolean in parameter
	 */
	public abstract boolean isReduce();
	
	/**
	 * if the component's reserve base point.
	 * 
	 * @return boolean in parameter
	 */
	public abstract boolean isReserveBase();
	
	/**
	 * the component's init Script name showed in JS.
	 * 
	 * @return String in parameter
	 */
	public abstract String getInitScript();
	
	/**
	 * the page's defaultSubmit flag showed in JS.
	 * 
	 * @return String
	 */
	public abstract String getDefaultSubmit();

	/**
	 * overriding from abstract class to render in the form.
	 * 
	 * @param writer IMarkupWriter oject
	 * @param cycle IRequestCycle object
	 */
	protected void renderComponent(final IMarkupWriter writer,
			final IRequestCycle cycle) {
		// Nothing is written during a rewind, so the head only contributes markup on a normal
		// render.
		if (cycle.isRewinding()) {
			return;
		}
        // Any exception is handed to common.error rather than propagated, so the page render goes
        // on; markup written before the failure stays in the output.
        try {
        	String hotkey = this.getHotkey();
        	// A null hotkey parameter falls back to the project/hotkey property, defaulting to an
        	// empty string; an explicit empty parameter is kept as is.
        	if(hotkey == null){
        		hotkey = common.getProperty("project/hotkey","");
        	}
    		
    		// The visit is cast to BaseContext because its privilege map, release number,
    		// product-mode flag and login attribute are all read below.
    		BaseContext ctx = (BaseContext)getPage().getVisit();
        	
    		// With needRelativelyDir false, relativelyDir and resbase are empty strings, so every
    		// script and style path starts at component/.
    		boolean needRelativelyDir = false;
    		String resbase = "";
    		
        	String relativelyDir = needRelativelyDir ? getRelativelyDir() : "";
        	String button = this.getButton();
        	
        	String defaultSubmit = common.getProperty("project/defaultSubmit","true");
        	// The defaultSubmit parameter wins whenever it is non-null; otherwise the
        	// project/defaultSubmit property is used, defaulting to "true".
        	defaultSubmit = getDefaultSubmit() != null ? getDefaultSubmit() : defaultSubmit;
        	
        	String pageName = cycle.getPage().getPageName();
        	
        	
        	String initScript = getInitScript();
        	// Without an initScript parameter, a name is derived from the last dot-separated part
        	// of the page name, e.g. "order.QueryOrder" gives "initQueryOrder" and "Home" gives
        	// "initHome"; pages named "component.*" get none.
        	if((initScript == null || "".equals(initScript)) && !pageName.startsWith("component.")){
        		initScript = "init"+(pageName.indexOf(".") != -1 ? pageName.substring(pageName.lastIndexOf(".")+1) : pageName);
        	}
        	
        	//wade components
            writer.begin("head");
            writer.println();
            
			// The meta tag is printed raw, so each value is concatenated as is; the privilege
			// pairs are included only when the visit reports isValidate, otherwise getPrivStr
			// receives a null map and adds nothing.
			writer.printRaw("<meta id=\"pagecontext\" pagename=\"" + pageName
					+ "\" defaultSubmit=\"" + defaultSubmit + "\" "
					+ UtilFactory.getVisitStr(ctx.toString()) + " "
					+ getPrivStr(this.getPrivs(), ctx.isValidate() ? ctx.getPrivMap():null) + " hotkey=\""+hotkey+"\" "
					+ "initScript=\""+(initScript == null ? "" : initScript)+"\" "
					+ "relativelyDir=\""+relativelyDir+"\" "
					+ "button=\""+(button == null ? "" : button) + "\" "
					+ "randomCode=\"" + UtilFactory.getUniqeName() + "\" "
					+ "loginRandomCode=\"" + ctx.getAttribute("LOGIN_LOG_ID") + "\""
					+ "/>\n");
            
			
			// The release number is passed to every getScriptFile call so each script URL is built
			// with the same release.
			String releaseNo = ctx.getReleaseNo();
			// Script tags execute in the order written, so each list keeps a fixed sequence; in
			// the non-product branch system.js comes first and the page-level scripts such as
			// ajax.js and validate.js come last.
			if(ctx.isProductMode()){
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/wade-basic.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/wade-basic-ui.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/wade-common.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/wade-ui.js", releaseNo) + "\"></script>\n");
			}else{
            	//current script
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/system.js", releaseNo) + "\"></script>\n");
				
				//base js
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/common.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/domhelper.js", releaseNo) + "\"></script>\n");
	            //extend
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/dom_util/template.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/dom_util/domquery.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/dom_util/element.js", releaseNo) + "\"></script>\n");
				
	            //dom event&effect
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/dom_util/extend.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/event.js", releaseNo) + "\"></script>\n");
	            
	            //UI js
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/effect.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/dragdrop.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/resizable.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/shadow.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/layer.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/basicdialog.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/button.js", releaseNo) + "\"></script>\n");	
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/support/ui_component/messagebox.js", releaseNo) + "\"></script>\n");	
				
	            
	            //public js
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/public.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/ajax.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/validate.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/tabset.js", releaseNo) + "\"></script>\n");
				writer.printRaw("<script language=\"javascript\" type=\"text/javascript\" src=\"" + resbase + UtilFactory.getScriptFile(relativelyDir+"component/scripts/tableedit.js", releaseNo) + "\"></script>\n");
			}
			
            //page and wade common css
            //wade Main Style Color
			writer.printRaw("<link href=\"" + resbase + UtilFactory.getStyleHref(relativelyDir+"component/ecl/skin/defaultSkin/defaultColor/colorPublic.css",null) + "\" rel=\"stylesheet\" type=\"text/css\" media=\"screen\"/>\n");	
			// Style hrefs are built with null instead of releaseNo, unlike the script URLs above.
			writer.printRaw("<link href=\"" + resbase + UtilFactory.getStyleHref(relativelyDir+"component/styles/style_support.css",null) + "\" rel=\"stylesheet\" type=\"text/css\" media=\"screen\"/>\n");		
			
            //single style sheet
            IAsset stylesheet = this.getStylesheet();
            // The single stylesheet asset is linked after the fixed style files, so its rules come
            // later in the cascade.
            if (stylesheet != null) {
            	this.writeStylesheetLink(writer, cycle, stylesheet);
            }
            //multi style sheet
            Iterator iterator = Tapestry.coerceToIterator(this.getStylesheets());
            // coerceToIterator turns the stylesheets parameter into an iterator; the null check
            // covers the case where no stylesheets are given, and each element is cast to IAsset.
            if (iterator != null) {
                while (iterator.hasNext()) {
                    stylesheet = (IAsset) iterator.next();
                    this.writeStylesheetLink(writer, cycle, stylesheet);
                }
            }
            
            // The body is rendered before writer.end so anything it writes stays inside the head
            // element.
            this.renderBody(writer, cycle);
            writer.end();
        } catch (Exception e) {
            common.error(e);
        }
	}
	
	/**
	 * writing stylesheet element.
	 * 
	 * @param writer IMarkupWriter object
	 * @param cycle IRequestCycle object
	 * @param stylesheet IAsset object
	 */
    private void writeStylesheetLink(final IMarkupWriter writer,
            final IRequestCycle cycle, final IAsset stylesheet) {
        // An empty link element is begun, so no closing tag is needed; println only breaks the
        // line after it.
        writer.beginEmpty("link");
        writer.attribute("rel", "stylesheet");
        writer.attribute("type", "text/css");
        // The href comes from the asset itself through buildURL with the current request cycle.
        writer.attribute("href", stylesheet.buildURL(cycle));
        writer.println();
    }
    
    /**
     * get the tag's parameters.
     * 
     * @param privs user priviledge
     * @param privmap Visit map
     * @return String parameters pairly
     */
    protected String getPrivStr(final String privs, final Map privmap) {
    	StringBuffer privstr = new StringBuffer();
    	// A null map, as passed when the visit is not validating, yields an empty string.
    	if (privmap != null) {
    		//condition in Set with page privileges
			Set privset = privmap.keySet();
			if (privset == null) {
				return privstr.toString();
			}
			// Only names that are both listed in privs and present as keys in the map are written;
			// e.g. privs "add,del" with map {add=1} gives "add='1' ".
			if (privs != null && !"".equals(privs)) {
				// The split is on commas only, so surrounding spaces stay part of each name and
				// would not match a key.
				String[] privarray = privs.split(",");
				for (int i = 0; i < privarray.length; i++) {
					String priv = privarray[i];
					if (privset.contains(priv)) {
						// Each pair ends with a space so successive pairs stay separated inside
						// the meta tag.
						privstr.append(priv + "='" + privmap.get(priv) + "' ");
					}
				}
			}
    	}
		
		return privstr.toString();
	}
    
    /**
     * 根据workspace\XXX\component\xxx\xx的目录，检查该看那个目录结构，并返回正确的相对目录
     * 
     * @return String relative address
     */
    protected String getRelativelyDir() {
    	ILocation locationobj = getPage().getLocation();
    	if( locationobj == null ){
    		common.error("page templet not exist");
    	}
    	// The relative prefix is derived from the string form of the page's template location.
    	String location = locationobj.toString();
    	
    	//通过文件所在目录结构的层级，返回正确的相对目录
    	String[] dirs = location.split("/");
    	// A location with no "/" yields an empty prefix.
    	if(dirs.length == 1){
    		return "";
    	}
    	StringBuffer path = new StringBuffer();
    	// One "../" is added per directory level above the file, e.g. "a/b/c.html" splits into
    	// three parts and gives "../../".
    	for(int i=0; i<dirs.length-1; i++){
    		path.append("../");
    	}
    	return path.toString();
    }
    
}
