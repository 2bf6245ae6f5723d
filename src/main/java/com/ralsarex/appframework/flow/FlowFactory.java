/*
 * Defines the string codes for flow mode, status, result and notification and for step status and
 * result written by BaseFlow, and parses flow XML definitions into nested IData maps. The root
 * element's attributes form the flow map; each child element becomes a step keyed by its name
 * attribute, holding its attributes, its position as "index", and an optional "switch" map whose
 * child elements become cases keyed by name. Parsed results are cached by file name in
 * COM_FLOW_COLLECT when that cache exists.
 */
package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.dbframework.BaseFactory;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FlowFactory extends BaseFactory {
	
	public final static String	FLOW_MODE_EXECUTE	= "1";
	public final static String	FLOW_MODE_DELAY		= "2";
	
	public final static String	FLOW_STATUS_CREATE	= "1";
	public final static String	FLOW_STATUS_EXECUTE	= "2";
	public final static String	FLOW_STATUS_COMPLETE	= "3";
	
	public final static String	FLOW_RESULT_FAIL	= "0";
	public final static String	FLOW_RESULT_SUCC	= "1";
	
	public final static String	FLOW_NEED_NOTNOTIFY	= "0";
	public final static String	FLOW_NEED_NOTIFY	= "1";
	
	public final static String	STEP_STATUS_EXECUTE	= "1";
	public final static String	STEP_STATUS_COMPLETE	= "2";
	
	public final static String	STEP_RESULT_FAIL	= "0";
	public final static String	STEP_RESULT_SUCC	= "1";
	
	public static IData getFlowConfig(String flowFile) throws Exception {
		
		ICache cache = EHCacheManager.getInstance().getCache("COM_FLOW_COLLECT");
		
		if (cache != null) {
			
			ICacheElement element = cache.get(flowFile);
			
			if (element != null)
				return (IData) element.getValue();
			
		}
		
		SAXBuilder factory = new SAXBuilder();
		
		// The definition is loaded as a class resource under "flow/", and its string form is
		// handed to SAXBuilder.
		Document document =
				factory.build(Common.getInstance()
						.getClassResource(new StringBuffer().append("flow/").append(flowFile).toString()).toString());
		
		IData flow = new DataMap();
		
		Element flowcf = document.getRootElement();
		
		List flowattrcfs = flowcf.getAttributes();
		
		for (int i = 0; i < flowattrcfs.size(); i++) {
			Attribute flowattrcf = (Attribute) flowattrcfs.get(i);
			flow.put(flowattrcf.getName(), flowattrcf.getValue());
		}
		
		IData steps = new DataMap();
		
		// Every child of the root is taken as a step, whatever its element name.
		List stepcfs = flowcf.getChildren();
		
		for (int i = 0; i < stepcfs.size(); i++) {
			
			IData step = new DataMap();
			
			Element stepcf = (Element) stepcfs.get(i);
			
			List stepattrcfs = stepcf.getAttributes();
			
			for (int j = 0; j < stepattrcfs.size(); j++) {
				Attribute stepattrcf = (Attribute) stepattrcfs.get(j);
				step.put(stepattrcf.getName(), stepattrcf.getValue());
			}
			
			// Only the first switch child of a step is read.
			Element switcf = stepcf.getChild("switch");
			if (switcf != null) {
				
				IData swit = new DataMap();
				
				List switattrcfs = switcf.getAttributes();
				
				for (int j = 0; j < switattrcfs.size(); j++) {
					Attribute switattrcf = (Attribute) switattrcfs.get(j);
					swit.put(switattrcf.getName(), switattrcf.getValue());
				}
				
				IData cass = new DataMap();
				
				// Every child of the switch is taken as a case, whatever its element name.
				List cascfs = switcf.getChildren();
				
				for (int k = 0; k < cascfs.size(); k++) {
					
					IData cas = new DataMap();
					
					Element cascf = (Element) cascfs.get(k);
					
					List casattrcfs = cascf.getAttributes();
					
					for (int l = 0; l < casattrcfs.size(); l++) {
						Attribute casattrcf = (Attribute) casattrcfs.get(l);
						cas.put(casattrcf.getName(), casattrcf.getValue());
					}
					
					// Records the case's position; the third case, for instance, gets "2".
					cas.put("index", String.valueOf(k));
					
					cass.put(cascf.getAttributeValue("name"), cas);
					
				}
				// With no cases the "case" key is absent, and BaseFlow then leaves the next step
				// empty.
				if (cascfs.size() != 0)
					swit.put("case", cass);
				
				step.put("switch", swit);
			}
			
			step.put("index", String.valueOf(i));
			steps.put(stepcf.getAttributeValue("name"), step);
			
		}
		
		if (stepcfs.size() != 0)
			flow.put("step", steps);
		
		// Stored only after a full parse; without the cache every call reparses the file.
		if (cache != null)
			cache.put(flowFile, flow);
		
		return (flow);
		
	}
	
}
