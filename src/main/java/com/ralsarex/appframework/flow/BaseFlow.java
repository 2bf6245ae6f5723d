/*
 * Runs a flow of configured steps whose definition comes from FlowFactory.getFlowConfig. execute
 * records the flow in TF_F_FLOW, then either serializes the caller's context and parameters to a
 * file and schedules a FlowTask batch task (delay mode), or runs execFirstStep at once.
 * execFirstStep marks the flow executing, walks steps from "begin" through execNextStep, and marks
 * it complete in its finally block. execFirstStep sets flowBd, flowEntity and flowId, which
 * execNextStep reads, so it must run before any step.
 */
package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Util;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;

import org.apache.log4j.Logger;

public class BaseFlow implements IFlow {
	
	protected Logger			log						= Logger.getLogger(getClass());
	protected Common			common					= Common.getInstance();
	/**
	 * Caller's BaseData; its context seeds the other BaseData objects here and it is the object
	 * passed to each step bean.
	 */
	protected BaseData			bd;
	protected BaseData			flowBd;
	protected BaseEntity		flowEntity;
	protected String			flowId;
	protected IData				flowConf;
	protected String			flowFile;
	protected IData				stepConfs;
	
	protected boolean			delay;
	
	public BaseFlow(BaseData bd, String flowFile) throws Exception {
		
		this.bd = bd;
		this.flowFile = flowFile;
		
		this.flowConf = FlowFactory.getFlowConfig(this.flowFile);
		
		this.stepConfs = (IData) this.flowConf.get("step");
		
		// FlowFactory omits the "step" key when the flow root has no child elements, so such a
		// definition is reported here.
		if (this.stepConfs == null)
			this.common.error("step config not exist!");
		
	}
	
	/**
	 * Has effect only when called before execute; delay stays false by default.
	 */
	public void setDelay(boolean delay) throws Exception {
		
		// delayed execution is only honoured in product mode
		this.delay = this.bd.getContext().isProductMode() ? delay : false;
		
	}
	
	public String execute(IData param) throws Exception {
		
		// A separate BaseData so the flow row's commit, rollback and cleanup here act on
		// connections of its own.
		BaseData ebd = new BaseData();
		ebd.setContext(this.bd.getContext());
		
		BaseEntity fentity = new BaseEntity(ebd, "sdcen1");
		
		IData flow = new DataMap();
		// The flow row starts with every caller field; param also receives FLOW_ID below so steps
		// can see it.
		flow.putAll(param);
		
		try {
			
			String flow_id = fentity.getSequence("SEQ_FLOW_ID");
			
			param.put("FLOW_ID", flow_id);
			
			flow.put("FLOW_ID", flow_id);
			flow.put("FLOW_TYPE", ebd.getContext().getSubSysCode());
			flow.put("FLOW_NAME", this.flowConf.get("name"));
			flow.put("FLOW_DESC", this.flowConf.get("desc"));
			flow.put("FLOW_FILE", this.flowFile);
			
			if (delay) {
				// serialize the flow context to a file so the batch task can run it later
				String serial_id =
						new StringBuffer().append(this.common.getProperty("project/uploadpath")).append("/")
								.append(FileMan.getUploadPath("5")).append("/FLOW").append(flow.get("FLOW_ID")).toString();
				// The stored map holds the BaseData class name, the context and the full param,
				// written under a path ending in FLOW plus the flow id.
				IData flowParam = new DataMap();
				flowParam.put("BASEDATA", this.bd.getClass().getName());
				flowParam.put("CONTEXT", this.bd.getContext());
				flowParam.put("PARAM", param);
				FileMan.writeObject(serial_id, flowParam);
				flow.put("FLOW_PARAM", serial_id);
			}
			
			// Delay gives mode "2" with status "1" (created); immediate gives mode "1" with status
			// "2" (executing).
			flow.put("EXEC_MODE", delay ? FlowFactory.FLOW_MODE_DELAY : FlowFactory.FLOW_MODE_EXECUTE);
			flow.put("EXEC_STATUS", delay ? FlowFactory.FLOW_STATUS_CREATE : FlowFactory.FLOW_STATUS_EXECUTE);
			flow.put("NEED_NOTIFY", FlowFactory.FLOW_NEED_NOTNOTIFY);
			flow.put("IN_STAFF_ID", ebd.getContext().getStaffId());
			flow.put("IN_TIME", this.common.getSysTime());
			
			fentity.insert("TF_F_FLOW", flow);
			
			// Committed before any step runs, so the flow row persists even if a step later fails.
			ebd.getDBConn().commit();
			
		}
		catch (Exception e) {
			ebd.rollbackConnections();
			this.common.error(e);
		}
		finally {
			ebd.cleanupConnections();
		}
		
		// Scheduling or execution happens only after the flow row's connections are cleaned up;
		// FLOW_ID is returned in both modes.
		if (delay) {
			IData taskParam = new DataMap();
			taskParam.put("FLOW_ID", flow.get("FLOW_ID"));
			Util.addBatchTask(this.bd, "sdcen1", FlowTask.class, taskParam, this.common.getCurrentTime());
		} else
			execFirstStep(flow, param);
		
		return (String) flow.get("FLOW_ID");
		
	}
	
	public void execFirstStep(IData flow, IData param) throws Exception {
		
		this.flowBd = new BaseData();
		this.flowBd.setContext(this.bd.getContext());
		
		this.flowEntity = new BaseEntity(this.flowBd, "sdcen1");
		
		this.flowId = (String) flow.get("FLOW_ID");
		
		try {
			
			try {
				
				// The executing status is committed first so the row shows the flow as running
				// while its steps are in progress.
				flow.put("EXEC_STATUS", FlowFactory.FLOW_STATUS_EXECUTE);
				flow.put("EXEC_TIME", this.common.getSysTime());
				
				this.flowEntity.update("TF_F_FLOW", flow);
				
				this.flowBd.getDBConn().commit();
				
				// "begin" is the fixed entry step; every flow definition needs a step with that
				// name.
				execNextStep(param, "begin");
				
				flow.put("EXEC_RESULT", FlowFactory.FLOW_RESULT_SUCC);
				
			}
			catch (Exception e) {
				// A failure anywhere in the step chain is recorded on the flow row with result "0"
				// and the stack trace.
				flow.put("EXEC_RESULT", FlowFactory.FLOW_RESULT_FAIL);
				flow.put("EXEC_DESC", Common.getStackTrace(e, 2000));
				this.common.error(
						new StringBuffer().append("flow ").append(this.flowConf.get("desc"))
								.append(" execute failed!").toString(), e);
			}
			
		}
		finally {
			
			// the flow is marked complete whatever the outcome
			try {
				
				flow.put("EXEC_STATUS", FlowFactory.FLOW_STATUS_COMPLETE);
				flow.put("COMP_TIME", this.common.getSysTime());
				
				this.flowEntity.update("TF_F_FLOW", flow);
				
			}
			catch (Exception e) {
				// Rollback applies only when the completion update itself fails.
				this.flowBd.rollbackConnections();
				this.common.error(e);
			}
			finally {
				this.flowBd.cleanupConnections();
			}
			
		}
		
	}
	
	/**
	 * Follows steps recursively: each call resolves the next step name, records and runs the
	 * current step, then recurses until no next step is resolved.
	 */
	protected void execNextStep(IData param, String step_name) throws Exception {
		
		IData stepcf = (IData) this.stepConfs.get(step_name);
		
		if (stepcf == null)
			this.common.error(new StringBuffer().append("nextstep ").append(step_name).append(" not exist!").toString());
		
		String step_class = (String) stepcf.get("class", "");
		
		String step_method = (String) stepcf.get("method", "");
		
		String step_nextstep = (String) stepcf.get("nextstep", "");
		
		String step_desc = (String) stepcf.get("desc", "");
		
		// no fixed next step: resolve it through the step's switch configuration
		if ("".equals(step_nextstep)) {
			
			IData step_switch = (IData) stepcf.get("switch");
			
			if (step_switch != null) {
				
				String switch_name = (String) step_switch.get("name", "");
				
				String switch_default = (String) step_switch.get("default", "");
				
				// The switch reads param before this step's bean runs, so values a step sets
				// affect only switches of later steps.
				String switch_value = (String) param.get(switch_name, "");
				
				if ("".equals(switch_value))
					switch_value = switch_default;
				
				IData switch_cases = (IData) step_switch.get("case");
				
				if (switch_cases != null && !"".equals(switch_value)) {
					
					IData switch_case = (IData) switch_cases.get(switch_value);
					
					if (switch_case != null)
						step_nextstep = (String) switch_case.get("nextstep", "");
					
				}
				
			}
			
		}
		
		// A step without class or method only routes: no row is written and control passes
		// straight to its next step.
		if (!"".equals(step_class) && !"".equals(step_method)) {
			
			IData step = new DataMap();
			step.putAll(param);
			
			step.put("STEP_ID", this.flowEntity.getSequence("SEQ_STEP_ID"));
			step.put("FLOW_ID", this.flowId);
			step.put("STEP_NAME", step_name);
			step.put("NEXT_STEP_NAME", step_nextstep);
			step.put("STEP_DESC", step_desc);
			step.put("STEP_CLASS", step_class);
			step.put("STEP_METHOD", step_method);
			step.put("EXEC_TIME", this.common.getSysTime());
			step.put("EXEC_STATUS", FlowFactory.STEP_STATUS_EXECUTE);
			step.put("IN_STAFF_ID", this.flowBd.getContext().getStaffId());
			step.put("IN_TIME", this.common.getSysTime());
			
			this.flowEntity.insert("TF_F_FLOW_STEP", step);
			
			// The step row is committed before the bean runs so it survives a failing step.
			this.flowBd.getDBConn().commit();
			
			try {
				
				try {
					
					// The bean receives the caller's original bd, not flowBd, and the shared param
					// map, so changes made by one step are visible to later steps.
					this.common.callBean(step_class, step_method, new Object[] { this.bd, param }, new Class[] { null, IData.class });
					
					step.put("EXEC_RESULT", FlowFactory.STEP_RESULT_SUCC);
					
				}
				catch (Exception e) {
					step.put("EXEC_RESULT", FlowFactory.STEP_RESULT_FAIL);
					step.put("EXEC_DESC", Common.getStackTrace(e, 2000));
					this.common.error(new StringBuffer().append("nextstep ").append(step_name)
							.append(" execute failed!").toString(), e);
				}
				
			}
			finally {
				
				try {
					
					// Completion status "2" is written whether the bean succeeded or failed.
					step.put("EXEC_STATUS", FlowFactory.STEP_STATUS_COMPLETE);
					step.put("COMP_TIME", this.common.getSysTime());
					
					this.flowEntity.update("TF_F_FLOW_STEP", step);
					
					this.flowBd.getDBConn().commit();
					
				}
				catch (Exception e) {
					this.flowBd.rollbackConnections();
					this.common.error(e);
				}
				
			}
			
		}
		
		// Recursion happens only after this step's row has been completed and committed.
		if (!"".equals(step_nextstep))
			execNextStep(param, step_nextstep);
		
	}
	
}
