/*
 * Renders a TreeItem hierarchy as nested HTML with inline onclick handlers that call the
 * client-side tree script, which renderComponent first registers on the page Body. renderComponent
 * writes the outer wrapper divs and then hands the data to writerTree. writerTree walks the
 * children recursively: the item passed in is not drawn itself, its direct children become root
 * blocks with a name row and a body div, and deeper levels become ul/li lists. writerTreeCheckbox
 * and writerTreeText emit each node's input and label, passing names, ids, values and icons
 * through escapeHtml. The abstract parameter getters decide icons, inputs, search box and which
 * levels start folded.
 */
package com.ralsarex.webframework.tapestry.components.tree;

import com.ralsarex.appframework.data.TreeItem;
import com.ralsarex.webframework.tapestry.components.BaseComponent;
import com.ralsarex.webframework.tapestry.components.loadtree.TreeFactory;

import java.util.List;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

public abstract class Tree extends BaseComponent {
  
	public abstract TreeItem getTreeData();
	
	public abstract String getIconDir();
	
	public abstract boolean isCheckbox();
	
	public abstract boolean isExpandAll();
	
	public abstract boolean isExpand();
	
	public abstract boolean isSearch();
	
	public abstract boolean isFolder();
	
    /**
     * The opening divs are written in order and closed in reverse after writerTree returns, so any
     * wrapper added here needs a matching close below.
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
    	// During a rewind no markup is needed, so nothing is written and no script is registered.
    	if(cycle.isRewinding()){
    		return;
    	}
    	TreeItem treeItem = getTreeData();
    	// With no tree data the component writes nothing at all, not even the wrappers or the
    	// script reference.
    	if(treeItem == null){
    		return;
    	}
    	
        Body body = Body.get(cycle);

        if (body == null){
            throw new ApplicationRuntimeException(Tapestry
                    .format("must-be-contained-by-body", "Tree"));
        }
        // addExternalScript needs the enclosing Body, which is why a missing Body is an error
        // rather than being skipped.
        body.addExternalScript(new ClasspathResourceLocation(cycle.getEngine().getResourceResolver(), "/component/tree.js"));
        
        String skinPath = getIconDir();
        boolean rootExpandAll = isExpandAll();
        boolean rootExpand = isExpand();
        boolean folder = isFolder();
        // Without an icon directory no style block is written.
        if(skinPath != null){
        	writer.printRaw(TreeFactory.getStyleStr(skinPath));
        }
        writer.printRaw("<div class=\"c_tree\">\n");
        writer.printRaw("<div class=\""+ (folder ? "icoOn" : "icoOff") +"\">\n");
        // an expanded folder tree gets no root wrapper
        if(folder && !rootExpand && !rootExpandAll || !folder){
        	writer.printRaw("<div class=\""+ (folder ? "rootIfFordOn" : "rootIfFordOff") +"\">\n");
        }
        // The checkOn class is set only when checkboxes are enabled and the data item itself
        // carries a node param.
        writer.printRaw("<div class=\""+ (isCheckbox() && treeItem.getNodeParam() != null ? "checkOn" : "") +"\">\n");
        // containerUl is false because root blocks are divs, not list items, so they need no
        // surrounding ul.
        writerTree(writer,treeItem,true,false);
        writer.printRaw("</div>\n");
        // Same test as the opening wrapper, so the closing div is written exactly when the opening
        // one was.
        if(folder && !rootExpand && !rootExpandAll || !folder){
        	writer.printRaw("</div>\n");
        }
        writer.printRaw("</div>\n");
        writer.printRaw("</div>\n");

    }

    /**
     * @param containerUl true，如果上一级 isRoot = true，则需要用ul包起来，否则不需要
     */
    protected void writerTree(IMarkupWriter writer, TreeItem tree, boolean isRoot, boolean containerUl){
    	// The isRoot flag picks root-block or list-item markup for every child of this level.
    	List<TreeItem> trees = tree.getItems();
    	boolean checkbox = isCheckbox();
    	boolean rootExpandAll = isExpandAll();
    	boolean hasincnode = trees.size() > 0;
    	// The ul is written only when asked for and there is at least one child, so an empty level
    	// adds no list; its class depends on the first child's param alone.
    	if(containerUl && hasincnode){
    		writer.printRaw("<ul class=\""+ (isCheckbox() && trees.get(0).getNodeParam() != null ? "checkOn" : "") +"\">\n");	
    	}
    	for(int i = 0;i < trees.size();i++){
    		TreeItem item = trees.get(i);
    		// getNodeParam must return a TreeNodeParam or null, or this cast throws
    		// ClassCastException.
    		TreeNodeParam param = (TreeNodeParam)item.getNodeParam();
    		boolean hasChild = item.getItems().size() > 0;
    		boolean rootExpand = isExpand();
    		boolean search = isSearch();
    		if(isRoot){
        		String icoSrc = item.getIcon();
        		if(search){
        			writer.printRaw("<div class=\"search\" style=\"display:none\">\n");
        			writer.printRaw("<input type=\"text\" class=\"input\" onfocus=\"select();\" onkeypress=\"if (window.event.keyCode == 13) { Wade.event.stopEvent(); return Wade.component.tree.treeNodeSearch(this);}\" />\n");
        			writer.printRaw("<input type=\"button\" class=\"e_button\" value=\"搜索\" onclick=\"return Wade.component.tree.treeNodeSearch(this);\"/>\n");
        			writer.printRaw("</div>\n");
        		}
        		writer.printRaw("<div class=\"name\">\n");
                // A root with children starts as fold only when both expand flags are false,
                // otherwise as unfold; a root without children is always unfold and has no click
                // handler. Example: expandAll false and expand true gives unfold.
                writer.printRaw("<span id=\"TREE_"+ escapeHtml(item.getId()) + "\" class=\"" + (hasChild ? (!rootExpandAll && !rootExpand ? "fold" : "unfold") : "unfold") + "\" style=\"" + (icoSrc == null ? "" : "background-image:url("+escapeHtml(icoSrc)+");") + "\" onclick=\""+(hasChild ? "Wade.component.tree.treeRootClick(this);" : "")+"\"></span>\n");
                if(checkbox && param != null){
        			writerTreeCheckbox(writer, item, param, isRoot);
        		}
                writerTreeText(writer, item, isRoot);
                if(search){
                	writer.printRaw("<a class=\"searchSwitchOff\" href=\"javascript:void(0)\" title=\"搜索\" onclick=\"Wade.component.tree.treeSearchClick(this);\"><span>搜索</span></a>\n");
                }
                writer.printRaw("</div>\n");
                // The body is hidden unless one of the two expand flags is set, which keeps it in
                // step with the fold class above.
                writer.printRaw("<div class=\"body\" style=\"" + (rootExpandAll || rootExpand ? "" : "display:none") + "\">\n");
    			// containerUl is true here so the root's children get the ul that list items need.
    			writerTree(writer,item,false,true);
    			writer.printRaw("</div>\n");
        	}
        	else{
        		// Below the roots only expandAll counts: with expand true and expandAll false,
        		// second-level nodes still render as fold with hidden lists.
        		writer.printRaw("<li class=\"" + (hasChild ? (rootExpandAll ? "unfold":"fold") : "file") + "\">\n");
                writer.printRaw("<span id=\"TREE_"+ escapeHtml(item.getId()) + "\" class=\"ifFold\" onclick=\""+(hasChild ? "Wade.component.tree.treeNodeClick(this);" : "")+"\"></span>\n");
                if(checkbox && param != null){
        			writerTreeCheckbox(writer, item, param, isRoot);
        		}
                writerTreeText(writer, item, isRoot);
                if(hasChild){
                    // The nested ul is written here, so the recursive call passes containerUl
                    // false to avoid a second ul.
                    writer.printRaw("<ul style=\"" + (rootExpandAll ? "" : "display:none") + "\" class=\"" + (isCheckbox() && ((TreeItem) item.getItems().get(0)).getNodeParam() != null ? "checkOn" : "") + "\">\n");
                	writerTree(writer,item,false,false);
                	writer.printRaw("</ul>\n");
                	writer.printRaw("</li>\n");
                }
        	}
    	}
    	if(containerUl && hasincnode){
    		writer.printRaw("</ul>\n");
    	}
    }
    
    /**
     * Writes one input for a node: a radio when type equals RADIO, otherwise a checkbox. The
     * onclick handler differs for roots and for deeper nodes.
     */
    protected void writerTreeCheckbox(IMarkupWriter writer,TreeItem item,TreeNodeParam param, boolean isRoot){
    	String desc = item.getName();
		String name = param.getCheckboxName();
		String value = param.getCheckboxValue();
		String action = param.getCheckboxAction();
		String checkValue = param.getCheckedValue();
		boolean checked = param.isChecked();
		boolean disabled = param.isDisabled();
		int type = param.getType();
		writer.printRaw("<div class=\"check\"><div><input type=\"" + (type == TreeNodeParam.RADIO ? "radio" : "checkbox")+"\"");
		if(name != null){
			writer.printRaw(" id=\""+ escapeHtml(name) +"\" name=\""+ escapeHtml(name) +"\"");
		}
		// The input is checked when the flag is set, or when checkedValue equals checkboxValue;
		// both conditions may apply at once.
		if(checked){
			writer.printRaw(" checked");
		}
		if(value != null){
			writer.printRaw(" value=\""+ escapeHtml(value) +"\"");
			if(checkValue != null && checkValue.equals(value)){
				writer.printRaw(" checked");
			}
		}
		if(disabled){
			writer.printRaw(" disabled");
		}
		if(desc != null && !"".equals(desc)){
			writer.printRaw(" desc=\""+ escapeHtml(desc) +"\"");
		}
		// The tree handler runs first, then the node's action text is appended unescaped, so that
		// text must be script that is valid inside a double-quoted attribute.
		writer.printRaw(" onclick=\""+ (isRoot ? "Wade.component.tree.treeRootCheckboxClick(this)" : "Wade.component.tree.treeNodeCheckboxClick(this)") +";");
		if(action != null){
			writer.printRaw(action);
		}
		writer.printRaw("\"");
		writer.printRaw("/>");
		writer.printRaw("</div></div>\n");
    }
    
    /**
     * Root labels get no icon style here because the root's icon is already set on its fold span.
     */
    protected void writerTreeText(IMarkupWriter writer,TreeItem item, boolean isRoot){
    	String url = item.getHref();
    	String icoSrc = item.getIcon();
    	writer.printRaw("<span class=\"text\" style=\""+ (isRoot ? "" : icoSrc == null ? "" : "background-image:url(" + escapeHtml(icoSrc) + ");background-position:0 0;")+"\">");
    	writer.printRaw("<a id=\""+ escapeHtml(item.getId()) +"\" title=\""+ escapeHtml(item.getName()) +"\" node=\"true\"");
    	// A node gets a clickable href only for a non-empty url; the url is added as raw script
    	// after treeTextClick.
    	if(url != null && !"".equals(url)){
    		writer.printRaw(" href=\"javascript:void(0)\" onclick=\"Wade.component.tree.treeTextClick();" + url + "\"");
    	}
    	writer.printRaw(">"+ escapeHtml(item.getName()) +"</a></span>\n");
    }

    /**
     * Replaces the five markup-significant characters with entities so values can sit in quoted
     * attributes or text; for example a"<b becomes a&quot;&lt;b. Null comes back as null.
     */
    private static String escapeHtml(String s){
    	if(s == null){
    		return null;
    	}
    	StringBuffer sb = new StringBuffer(s.length());
    	for(int i = 0; i < s.length(); i++){
    		char c = s.charAt(i);
    		switch(c){
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
