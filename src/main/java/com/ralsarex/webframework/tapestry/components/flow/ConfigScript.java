/*
 * Loads a flow definition through FlowConfig and writes it into the page as a JavaScript object
 * named flow inside a script element. renderComponent acts only outside a rewind and when a flow
 * file is bound, then hands off to writerFlowScript. writerFlowScript walks the flow's attribute
 * names and nests steps and their cases under flow["steps"]. Each leaf value is emitted as a
 * quoted string, and exceptions are passed to common.error rather than propagated.
 */
package com.ralsarex.webframework.tapestry.components.flow;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.flow.util.FlowConfig;
import com.ralsarex.webframework.tapestry.components.BaseComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 流程配置脚本编写组件
 */
public abstract class ConfigScript extends BaseComponent {

    public abstract String getFlowFile();
	
    public abstract String getFlowId();
	
	protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {
		boolean rewinding = cycle.isRewinding();
		
		if(!rewinding){
			try{
				String flowFile = getFlowFile();
				// Without a flow file nothing is written, not even the script element.
				if(flowFile==null){
					return;
				}
				String flowId = getFlowId();
				
				if(flowFile != null){
					writerFlowScript(writer,flowFile,flowId);
				}
			}catch(Exception e){
				common.error(e);
			}
		}
	}
	
	/**
	 * 将配置信息写到页面脚本中，全部放在了flow变量中
	 */
	protected void writerFlowScript(IMarkupWriter writer,String flow_file,String flow_id) throws Exception
	{
		writer.printRaw("<script language=\"JavaScript\" type=\"text/JavaScript\">\n");
        // The CDATA opener follows // so it reads as a script comment; the closing //]]> written
        // at the end pairs with it.
        writer.printRaw("//!<[CDATA[\n\n");
		
		FlowConfig config = new FlowConfig(flow_file);
		
		StringBuffer script = new StringBuffer();
		
		script.append("var flow={};\n");
		script.append("flow[\"steps\"]={};\n");
		// The id entry is written only when a non-empty flow id is bound.
		if(flow_id != null && !"".equals(flow_id)){
			script.append("flow[\"id\"] = \"" + flow_id + "\";\n");
		}
		
		IData flow = config.getFlow();
		
		// neednav and needtab are emitted here only when their attribute is exactly the string
		// false.
		if("false".equals(config.getFlowAttribute("neednav"))){
			script.append("flow[\"neednav\"]=\"false\";\n");
		}
		if("false".equals(config.getFlowAttribute("needtab"))){
			script.append("flow[\"needtab\"]=\"false\";\n");
		}
		
		String[] fattrnames = flow.getNames();
		for(int i=0;i<fattrnames.length;i++) {
			// The steps attribute is expanded rather than written as a value. Each step from
			// getStepSet gets its own object, and a step attribute named cases becomes a further
			// object keyed by case value. For example, a step s1 with attribute page equal to p1
			// yields flow["steps"]["s1"]["page"] = "p1";.
			if("steps".equals(fattrnames[i])){
				IDataset steps = config.getStepSet();
				for(int j=0;j<steps.size();j++){
					String step_name = (String)steps.get(j,"name");
					script.append("flow[\"steps\"][\"" + step_name + "\"]={};\n");
					
					IData step = config.getStep(step_name);
					String[] sattrnames = step.getNames();
					for(int k=0;k<sattrnames.length;k++) {
						if("cases".equals(sattrnames[k])){
							script.append("flow[\"steps\"][\"" + step_name + "\"][\"" + sattrnames[k] + "\"]={};\n");
							
							IData cases = config.getCases(step_name);
							String[] casevals = cases.getNames();
							for(int l=0;l<casevals.length;l++) {
								script.append("flow[\"steps\"][\"" + step_name + "\"][\"" + sattrnames[k] 
								           + "\"][\"" + casevals[l] + "\"]={};\n");
								
								IData casecf = config.getCase(step_name,casevals[l]);
								String[] cattrnames = casecf.getNames();
								for(int m=0;m<cattrnames.length;m++) {
									script.append("flow[\"steps\"][\"" + step_name + "\"][\"" + sattrnames[k] 
											   + "\"][\"" + casevals[l] + "\"][\"" + cattrnames[m] + "\"] = \"" 
											   + config.getCaseAttribute(step_name,casevals[l],cattrnames[m]) 
											   + "\";\n");
								}
							}
						}
						else{
							script.append("flow[\"steps\"][\"" + step_name + "\"][\"" + sattrnames[k] + "\"] = \"" 
									   + config.getStepAttribute(step_name,sattrnames[k]) + "\";\n");
						}
					}
				}
			}
			else{
				script.append("flow[\"" + fattrnames[i] + "\"] = \"" + config.getFlowAttribute(fattrnames[i]) + "\";\n");
			}
		}
		
		writer.printRaw(script.toString());
		writer.printRaw("\n//]]></script>");
	}
	
}
