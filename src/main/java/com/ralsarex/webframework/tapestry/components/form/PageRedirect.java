package com.ralsarex.webframework.tapestry.components.form;

import com.ralsarex.webframework.tapestry.components.BaseComponent;
import com.ralsarex.webframework.tapestry.components.util.UtilFactory;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * this component render the button(a \ iframe\ frame\ input[image|button|submit|checkbox|radio|text]) in page.
 * the component's purpose is to redirect being parameter information into the selected
 * destination subsys address with the browser.
 */
public abstract class PageRedirect extends BaseComponent {

    /**
	 * the component's button type showed in href.
	 */
    private static final String REDIRECT_TYPE_HREF = "a";
    
    /**
	 * the component's button type showed in iframe.
	 */
    private static final String REDIRECT_TYPE_IFRAME = "iframe";
    
    /**
	 * the component's button type showed in frame.
	 */
    private static final String REDIRECT_TYPE_FRAME = "frame";
    
    /**
	 * the component's button type showed in button.
	 */
    private static final String REDIRECT_TYPE_BUTTON = "button";
    
    /**
	 * the component's button type showed in submit button.
	 */
    private static final String REDIRECT_TYPE_SUBMIT = "submit";
    
    /**
	 * the component's button type showed in image button.
	 */
    private static final String REDIRECT_TYPE_IMAGE = "image";
    
    /**
	 * the component's button type showed in checkbox.
	 */
    private static final String REDIRECT_TYPE_CHECKBOX = "checkbox";
    
    /**
	 * the component's button type showed in radio button.
	 */
    private static final String REDIRECT_TYPE_RADIO = "radio";
    
    /**
	 * the component's button type showed in text box.
	 */
    private static final String REDIRECT_TYPE_TEXT = "text";
    
    
    
    
    /**
	 * the component's parameter show in button context.
	 * 
	 * @return String in parameter
	 */
	public abstract String getValue();

    /**
	 * the component's parameter on button type.
	 * 
	 * @return String in parameter
	 */
	public abstract String getType();

    /**
	 * the component's parameter on source object being used to build the parameters.
	 * 
	 * @return Object in parameter
	 */
	public abstract Object getSource();

    /**
	 * the component's parameter Array(like Model、 Map) to display the results on the page.
	 * 
	 * @return Object in parameter
	 */
	public abstract Object getColumns();
	
	/**
	 * the component's parameter on button icon.
	 * 
	 * @return String in parameter
	 */
	public abstract String getIcon();
	
	/**
	 * the component's parameter DS script for showed in JS.
	 * 
	 * @return String in parameter
	 */
	public abstract String getOnclick();

    /**
	 * the component's parameter on the location which page to be jumped.
	 * 
	 * @return String in parameter
	 */
	public abstract String getSubsys();

    /**
	 * the component's parameter on button's name.
	 * 
	 * @return String in parameter
	 */
	public abstract String getTitle();

    /**
	 * the component's parameter on displaying length of string under button.
	 * 
	 * @return int in parameter
	 */
	public abstract int getCols();

    /**
	 * the component's parameter on using this component or not.
	 * 
	 * @return boolean in parameter
	 */
	public abstract boolean isDisabled();
	
	/**
	 * the component's parameter on display this component or not.
	 * 
	 * @return boolean in parameter
	 */
	public abstract boolean isDisplay();

    /**
	 * the component's parameter on write raw button or default.
	 * 
	 * @return boolean in parameter
	 */
	public abstract boolean isRaw();

    
    
    
    /**
	 * overriding from abstract class(@wade:PageRedirect) render the page.
	 * 
	 * @param writer IMarkupWriter oject
	 * @param cycle IRequestCycle object
	 */
	protected void renderComponent(final IMarkupWriter writer, final IRequestCycle cycle) {
    	if (cycle.isRewinding()) {
    		return;
		}

    	boolean disabled = this.isDisabled();
    	boolean display = this.isDisplay();
    	if(display){
    		return;
    	}
    	
    	String value = this.getValue();
    	String type = this.getType();
    	Object source = this.getSource();
    	Object columns = this.getColumns();
    	String icon = this.getIcon();
    	String onclick = this.getOnclick();
    	String subsys = this.getSubsys();
    	String title = this.getTitle();
    	boolean raw = this.isRaw();
    	int cols = this.getCols();
    	
    	// A missing type renders a link. The type is lower-cased, so "IFRAME" and "iframe" match
    	// alike.
    	if (type == null) {
			type = PageRedirect.REDIRECT_TYPE_HREF;
		}
    	type = type.toLowerCase();
    	
        try {
        	String params = UtilFactory.getParameters(source, columns);
    		// The subsystem address comes from the "subsys/<code>/addr" setting. The subsyscode
    		// and subsysaddr attributes are written only when that setting exists.
    		String subsysaddr = subsys == null ? null : common.getProperty("subsys/"+subsys+"/addr");
	        
	        if(PageRedirect.REDIRECT_TYPE_HREF.equals(type)){
	        	// A disabled link writes no anchor, only the span with its text, so the writer.end
	        	// below must stay under the same condition.
	        	if(!disabled){
					writer.begin("a");
					writer.attribute("href", "javascript:void(0)");
					writer.attribute("parameters",params);
	    			// The title falls back to the value, both for the tooltip and for the icon alt
	    			// text.
	    			writer.attribute("title", (title == null ? value : title));
	    			if(value != null){
	        			if(raw){
	        				writer.attributeRaw("value", value);
		        		}else{
		        			writer.attribute("value", value);
		        		}
	    			}
	    			if(subsysaddr != null){
	    				writer.attribute("subsyscode",subsys);
	    				writer.attribute("subsysaddr", subsysaddr);
	    			}
	        		if(onclick != null){
	        			writer.attribute("onclick", onclick);
	        		}
	        		
	                this.renderInformalParameters(writer, cycle);
	                
	                // The icon is an empty img element written inside the anchor, before the text
	                // span.
	                if(icon != null){
	        			writer.beginEmpty("img");
	        			writer.attribute("src", icon);
	        			writer.attribute("class", "c_imgtop_3");
	        			writer.attribute("border", 0);
	        			if(value != null || title != null){
            				writer.attribute("alt", (title == null ? value : title));
	        			}
	        			this.renderInformalParameters(writer, cycle);
	        		}	                
	        	}
				// The text is cut by getPartStr to cols. print escapes markup, while printRaw
				// writes the text unchanged when raw is set.
				writer.printRaw("<span srcelement=\"parent\">");
    			if(value != null){
        			if(raw){
        				writer.printRaw(UtilFactory.getPartStr(value, cols));
	        		}else{
	        			writer.print(UtilFactory.getPartStr(value, cols));
	        		}
    			}
				writer.printRaw("</span>");
				if(!disabled){
					writer.end();					
				}
	        } else if(PageRedirect.REDIRECT_TYPE_IFRAME.equals(type)){
	        	// An iframe gets an opening and a closing tag; a frame is written as an empty
	        	// element.
	        	writer.begin("iframe");
	        	writer.attribute("parameters",params);
	        	if(subsysaddr != null){
    				writer.attribute("subsyscode",subsys);
    				writer.attribute("subsysaddr", subsysaddr);
    			}
	        	this.renderInformalParameters(writer, cycle);
				writer.end();
	        } else if(PageRedirect.REDIRECT_TYPE_FRAME.equals(type)){
	        	writer.beginEmpty("frame");
	        	writer.attribute("parameters",params);
	        	if(subsysaddr != null){
    				writer.attribute("subsyscode",subsys);
    				writer.attribute("subsysaddr", subsysaddr);
    			}
	        	this.renderInformalParameters(writer, cycle);
	        } else if(this.isInputField(type)){
				writer.beginEmpty("input");
				writer.attribute("type", type);
				writer.attribute("parameters",params);
	        	if(subsysaddr != null){
    				writer.attribute("subsyscode",subsys);
    				writer.attribute("subsysaddr", subsysaddr);
    			}
				// Only button and submit inputs carry a value attribute; image, checkbox, radio
				// and text inputs get none.
				if(PageRedirect.REDIRECT_TYPE_BUTTON.equals(type) || PageRedirect.REDIRECT_TYPE_SUBMIT.equals(type)){
        			if(raw){
        				writer.attributeRaw("value", value);
	        		}else{
	        			writer.attribute("value", value);
	        		}
				}
    			if(disabled){
    				writer.attribute("disabled", "disabled");
    			}
    			if(display){
        			writer.attribute("style", "display:none");
        		}
				// A disabled input gets no onclick handler.
				if(!disabled && onclick != null){
					writer.attribute("onclick",onclick);
				}
        		this.renderInformalParameters(writer, cycle);
	        } else {
				// Unknown types write nothing.
				return;
			}
        } catch (Exception e) {
            // Errors are logged and not rethrown.
            common.error(e);
        }
        
    }

    /**
 	 * checking button type.
 	 * 
 	 * @param type button styles
 	 * @return if type is right,true or not.
 	 */
    private boolean isInputField(final String type) {
		// The type arrives lower-cased from renderComponent, so it matches these lower-case
		// constants.
		return PageRedirect.REDIRECT_TYPE_BUTTON.equals(type)
				|| PageRedirect.REDIRECT_TYPE_SUBMIT.equals(type)
				|| PageRedirect.REDIRECT_TYPE_IMAGE.equals(type)
				|| PageRedirect.REDIRECT_TYPE_CHECKBOX.equals(type)
				|| PageRedirect.REDIRECT_TYPE_RADIO.equals(type)
				|| PageRedirect.REDIRECT_TYPE_TEXT.equals(type);
	}
	
}
