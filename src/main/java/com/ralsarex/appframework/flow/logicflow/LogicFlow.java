/*
 * Interprets a flow definition loaded by FlowConfig from "logicflow/" plus the file name. Steps
 * are chained by their nextstep attribute: a switch node picks its next step by evaluating an
 * expression against its case names, and a step node calls class@method through LocalInvoke.
 * logmode decides whether a row is written to TF_F_FLOW, and whether each invoked step also gets a
 * TF_F_FLOW_STEP row. In delay mode, execute serializes the input to a file and schedules FlowTask
 * instead of running now. getStep, setStep and insertAfterStep read or rewrite step data in the
 * loaded config.
 */
package com.ralsarex.appframework.flow.logicflow;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.flow.util.FlowConfig;
import com.ralsarex.appframework.flow.util.FlowHelper;
import com.ralsarex.appframework.mwji.IInvoke;
import com.ralsarex.appframework.mwji.LocalInvoke;
import com.ralsarex.appframework.timer.Util;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;
import com.ralsarex.webframework.util.file.FileUtil;

import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * 流程处理，主要提供流程执行逻辑
 */
public class LogicFlow implements ILogicFlow
{
    protected Logger log = Logger.getLogger(getClass());
    
    protected Common common = Common.getInstance();
    
    /**
     * Flow definition read once in the constructor; the step edit methods change what later runs
     * of this instance follow.
     */
    protected FlowConfig config;
    
    /**
     * Caller's connection wrapper, used to invoke steps and evaluate switch expressions, so step
     * work joins the caller's connections.
     */
    protected BaseData bd;
    
    /**
     * Separate wrapper for flow and step log writes, created anew by each logged execFirstStep and
     * cleaned up at its end; its commits do not commit the caller's work.
     */
    protected BaseData flowBd;
    
    protected BaseEntity flowEntity;

    /**
     * Taken from SEQ_FLOW_ID by execute, or set by FlowTask for a delayed run; written into each
     * step log row.
     */
    protected String flowId;

    protected String flowFile;
    
    /**
     * Read from the flow file and defaulting to no logging.
     */
    protected String logmode;

    /**
     * Read from the flow file and defaulting to immediate execution; delay is allowed only in
     * product mode.
     */
    protected String execmode;
    
    /**
     * Overwritten by every invoked step, so execute returns the last step's return value, or null
     * if no step ran.
     */
    protected Object result;
    
    /**
     * @param bd 连接封装类
     * @param flowFile 流程文件名
     */
    public LogicFlow(BaseData bd, String flowFile) throws Exception
    {
        this.bd = bd;
        this.flowFile = flowFile;
        this.config = new FlowConfig("logicflow/" + flowFile);
        this.logmode = config.getFlowAttribute("logmode", FlowHelper.FLOW_LOG_MODE_NO);
        this.execmode = config.getFlowAttribute("execmode", FlowHelper.FLOW_MODE_EXECUTE);
        // Outside product mode, delay is forced back to immediate execution.
        if (!bd.getContext().isProductMode())
        {
            execmode = FlowHelper.FLOW_MODE_EXECUTE;
        }
        // Delay needs a logged flow record, because FlowTask finds its parameters through
        // TF_F_FLOW by FLOW_ID.
        if (FlowHelper.FLOW_MODE_DELAY.equals(execmode) && FlowHelper.FLOW_LOG_MODE_NO.equals(logmode))
        {
            common.error("can't set execmode is 2, because logmode is no record log!");
        }
    }

    @Override
    public void setFlowId(String flowId) throws Exception
    {
        this.flowId = flowId;
    }
    
    @Override
    public String getFlowId() throws Exception
    {
        return flowId;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ralsarex.appframework.flow.logicflow.ILogicFlow#execute(com.ralsarex.appframework.data.IData
     * )
     */
    @Override
    public Object execute(IData param) throws Exception
    {
        // 流程执行
        String flow_name = config.getFlowAttribute("name");
        String flow_desc = config.getFlowAttribute("desc");
        if (log.isDebugEnabled())
        {
            log.info("excute logicflow : " + flow_name + " : " + flow_desc + " : params : " + param);
        }
        long useTime = System.currentTimeMillis();
        try
        {
            // With no logging there is no flow record, so null is passed; execFirstStep does not
            // touch it in this mode.
            if (FlowHelper.FLOW_LOG_MODE_NO.equals(logmode))
            {
                execFirstStep(null, param);
            }
            else
            {
                // 插入流程定义信息
                BaseData ebd = new BaseData();
                ebd.setContext(bd.getContext());
                BaseEntity fentity = new BaseEntity(ebd, "sdcen1");
                IData flow = new DataMap();
                try
                {
                    flowId = fentity.getSequence("SEQ_FLOW_ID");
                    flow.put("FLOW_ID", flowId);
                    flow.put("FLOW_TYPE", ebd.getContext().getSubSysCode());
                    flow.put("FLOW_NAME", flow_name);
                    flow.put("FLOW_DESC", flow_desc);
                    flow.put("FLOW_FILE", flowFile);
                    if (FlowHelper.FLOW_MODE_DELAY.equals(execmode))
                    {
                        // The parameter file is named after the flow id, so flow 1001 is written
                        // to the upload path ending in /FLOW1001.
                        String serial_id = common.getProperty("project/uploadpath") + "/"
                                + FileMan.getUploadPath("5") + "/FLOW"
                                + flow.get("FLOW_ID");
                        IData flowParam = new DataMap();
                        flowParam.put("BASEDATA", bd.getClass().getName());
                        flowParam.put("CONTEXT", bd.getContext());
                        flowParam.put("PARAM", param);
                        FileUtil fileutil = new FileUtil();
                        fileutil.writeObject(serial_id, flowParam);
                        flow.put("FLOW_PARAM", serial_id);
                    }
                    flow.put("EXEC_MODE", execmode);
                    // A delayed flow starts in the created state and is moved to executing by
                    // execFirstStep when FlowTask runs it.
                    flow.put("EXEC_STATUS", FlowHelper.FLOW_MODE_DELAY.equals(execmode) ? FlowHelper.FLOW_STATUS_CREATE : FlowHelper.FLOW_STATUS_EXECUTE);
                    flow.put("NEED_NOTIFY", FlowHelper.FLOW_NEED_NOTNOTIFY);
                    flow.put("IN_STAFF_ID", ebd.getContext().getStaffId());
                    flow.put("IN_TIME", common.getSysTime());
                    fentity.insert("TF_F_FLOW", flow);
                    // The record is committed before scheduling or running, so FlowTask and the
                    // later status updates find the row.
                    ebd.getDBConn().commit();
                }
                catch (Exception e)
                {
                    ebd.rollbackConnections();
                    common.error(e);
                }
                finally
                {
                    ebd.cleanupConnections();
                }
                if (FlowHelper.FLOW_MODE_DELAY.equals(execmode))
                {
                    // 任务调度执行
                    IData taskParam = new DataMap();
                    taskParam.put("FLOW_ID", flow.get("FLOW_ID"));
                    // The task is scheduled for the current time, so it runs as soon as the batch
                    // timer picks it up.
                    Util.addBatchTask(bd, "sdcen1", FlowTask.class,
                            taskParam, common.getCurrentTime());
                }
                else
                {
                    // The same map, now holding FLOW_ID, is handed over so the status updates
                    // target the row just inserted.
                    execFirstStep(flow, param);
                }
            }
        }
        catch (Exception e)
        {
            log.error("execute logicflow error : " + flow_name + " : " + flow_desc + " : params : " + param);
            common.error(e);
        }
        finally
        {
            useTime = System.currentTimeMillis() - useTime;
            if (log.isInfoEnabled())
            {
                log.info("excute logicflow finish : " + flow_name + " : " + flow_desc + ", use time: "
                        + (double) useTime / 1000 + "s");
            }
        }
        // The value comes from the last step invoked by execNextStep; after scheduling a delayed
        // flow it is still null.
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.ralsarex.appframework.flow.logicflow.ILogicFlow#execFirstStep(com.ralsarex.appframework.data.IData, com.ralsarex.appframework.data.IData)
     */
    @Override
    public void execFirstStep(IData flow, IData param) throws Exception
    {
        // Without logging the chain runs directly, with no status writes and no flowBd, starting
        // at the step named begin.
        if (FlowHelper.FLOW_LOG_MODE_NO.equals(logmode))
        {
            // 非流程日志暂存模式
            execNextStep(param, "begin");
        }
        else
        {
            // 创建连接封装类和实体
            flowBd = new BaseData();
            flowBd.setContext(bd.getContext());
            flowEntity = new BaseEntity(flowBd, "sdcen1");
            
            // 流程执行从第一步开始
            try
            {
                // 更新流程状态
                try
                {
                    // The executing status and start time are committed before any step runs, so
                    // the row shows the flow as running while it executes.
                    flow.put("EXEC_STATUS", FlowHelper.FLOW_STATUS_EXECUTE);
                    flow.put("EXEC_TIME", common.getSysTime());
                    flowEntity.update("TF_F_FLOW", flow);
                    flowBd.getDBConn().commit();
                    execNextStep(param, "begin");
                    flow.put("EXEC_RESULT", FlowHelper.FLOW_RESULT_SUCC);
                }
                catch (Exception e)
                {
                    // A failure is recorded in the flow map with up to 2000 characters of stack
                    // trace, then passed to common.error.
                    flow.put("EXEC_RESULT", FlowHelper.FLOW_RESULT_FAIL);
                    flow.put("EXEC_DESC", Common.getStackTrace(e, 2000));
                    common.error("flow " + config.getFlowAttribute("desc") + " execute failed!", e);
                }
            }
            finally
            {
                // 更新流程状态
                try
                {
                    // This runs in the finally block, so the completed status and time are written
                    // after both success and failure.
                    flow.put("EXEC_STATUS", FlowHelper.FLOW_STATUS_COMPLETE);
                    flow.put("COMP_TIME", common.getSysTime());
                    flowEntity.update("TF_F_FLOW", flow);
                }
                catch (Exception e)
                {
                    flowBd.rollbackConnections();
                    common.error(e);
                }
                finally
                {
                    // flowBd is cleaned up here, so a later run needs a new execFirstStep to get a
                    // fresh wrapper.
                    flowBd.cleanupConnections();
                }
            }
        }
    }
    
    /**
     * 执行下一步骤
     * 
     * @param param 输入参数
     * @param step_name 执行步骤名
     */
    protected void execNextStep(IData param, String step_name) throws Exception
    {
        // All attributes are read up front; tagname chooses the branch below, and step_nextstep
        // may be replaced by a switch case.
        String tagname = config.getStepAttribute(step_name, "tagname");
        String step_desc = config.getStepAttribute(step_name, "desc");
        String step_nextstep = config.getStepAttribute(step_name, "nextstep");
        String step_class = config.getStepAttribute(step_name, "class");
        String step_method = config.getStepAttribute(step_name, "method");
        if (log.isDebugEnabled())
        {
            log.debug("execute logicflow " + tagname + " : " + step_name + " : " + step_desc
                    + " : params : " + param);
        }
        // A switch node runs no code itself; it only decides which step comes next.
        if ("switch".equals(tagname))
        {
            // 获取选择case定义
            IData casecfs = config.getCases(step_name);
            String switch_default = config.getStepAttribute(step_name, "default");
            String switch_expression = config.getStepAttribute(step_name, "expression");
            // 获取当前选择值
            String switch_value = FlowHelper.getExpressionValue(bd, param, switch_expression);
            if (log.isDebugEnabled())
            {
                log.debug("get logicflow switch : " + step_name + " : " + step_desc
                        + ", switch value : " + switch_value);
            }
            // A value that matches no case name falls back to the default case; for cases "1" and
            // "2" and a value of "3", the default case's nextstep is followed.
            if (!Arrays.asList(casecfs.getNames()).contains(switch_value))
            {
                if (log.isDebugEnabled())
                {
                    log.debug("get logicflow switch : " + step_name + " : " + step_desc
                            + ", switch case can't match, switch value : " + switch_value);
                }
                // 没有匹配值，使用缺省值
                switch_value = switch_default;
            }
            if (log.isDebugEnabled())
            {
                log.debug("get logicflow switch : " + step_name + " : " + step_desc
                        + ", switch case : " + switch_value);
            }
            // 获取当前选择执行的操作
            step_nextstep = config.getCaseAttribute(step_name, switch_value, "nextstep");
        }
        else if ("step".equals(tagname))
        {
            // A step node lacking a class or a method invokes nothing and simply moves on to its
            // nextstep.
            if (step_class != null && step_method != null)
            {
                // 执行下一步骤
                IInvoke invoke = new LocalInvoke(bd, step_class + "@" + step_method);
                // Only the all-steps log mode writes a TF_F_FLOW_STEP row; in this mode flowBd and
                // flowEntity were set up by execFirstStep.
                if (FlowHelper.FLOW_LOG_MODE_ALL.equals(logmode))
                {
                    IData step = new DataMap();
                    step.put("STEP_ID", flowEntity
                            .getSequence("SEQ_STEP_ID"));
                    step.put("FLOW_ID", flowId);
                    step.put("STEP_NAME", step_name);
                    step.put("NEXT_STEP_NAME", step_nextstep);
                    step.put("STEP_DESC", step_desc);
                    step.put("STEP_CLASS", step_class);
                    step.put("STEP_METHOD", step_method);
                    step.put("EXEC_TIME", common.getSysTime());
                    step.put("EXEC_STATUS", FlowHelper.STEP_STATUS_EXECUTE);
                    
                    step.put("IN_STAFF_ID", flowBd.getContext()
                            .getStaffId());
                    step.put("IN_TIME", common.getSysTime());
                    flowEntity.insert("TF_F_FLOW_STEP", step);
                    // The step row is committed before the call, so it survives even if the
                    // invoked method fails.
                    flowBd.getDBConn().commit();
                    
                    try
                    {
                        result = invoke.execute(param);
                        step.put("EXEC_RESULT", FlowHelper.STEP_RESULT_SUCC);
                    }
                    catch (Exception e)
                    {
                        // The failure and up to 2000 characters of stack trace go into the step
                        // map before common.error is called.
                        step.put("EXEC_RESULT", FlowHelper.STEP_RESULT_FAIL);
                        step.put("EXEC_DESC", Common.getStackTrace(e,
                                2000));
                        common.error(
                                "nextstep " + step_name + " execute failed!",
                                e);
                    }
                    finally
                    {
                        try
                        {
                            // Completion is written in the finally block, so a failed step still
                            // gets its status and completion time.
                            step.put("EXEC_STATUS", FlowHelper.STEP_STATUS_COMPLETE);
                            step.put("COMP_TIME", common.getSysTime());
                            flowEntity.update("TF_F_FLOW_STEP", step);
                            flowBd.getDBConn().commit();
                        }
                        catch (Exception e)
                        {
                            flowBd.rollbackConnections();
                            common.error(e);
                        }
                    }
                }
                else
                {
                    result = invoke.execute(param);
                }
            }
        }
        // Steps recurse, one call per step, until a step or chosen case has no nextstep; any tag
        // other than switch or step only follows nextstep.
        if (step_nextstep != null)
        {
            execNextStep(param, step_nextstep);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralsarex.appframework.flow.logicflow.ILogicFlow#getStep(java.lang.String)
     */
    @Override
    public FlowStep getStep(String step_name) throws Exception
    {
        FlowStep step = new FlowStep();
        // A step whose configuration has no name attribute is treated as nonexistent.
        String name = config.getStepAttribute(step_name, "name");
        if (name == null)
        {
            common.error("step  " + step_name + " not exist!");
        }
        step.setName(name);
        step.setDesc(config.getStepAttribute(step_name, "desc"));
        step.setClassName(config.getStepAttribute(step_name, "class"));
        step.setMethod(config.getStepAttribute(step_name, "method"));
        step.setNextstep(config.getStepAttribute(step_name, "nextstep"));
        return step;
    }

    /*
     * (non-Javadoc)
     * @see com.ralsarex.appframework.flow.logicflow.ILogicFlow#setStep(java.lang.String,
     * com.ralsarex.appframework.flow.logicflow.FlowStep)
     */
    @Override
    public void setStep(String step_name, FlowStep step) throws Exception
    {
        // The new values are written into the map returned by config.getStep, replacing the step's
        // name, description, class, method and nextstep.
        IData stepData = config.getStep(step_name);
        if (stepData == null)
        {
            common.error("step  " + step_name + " not exist!");
        }
        stepData.put("name", step.getName());
        stepData.put("desc", step.getDesc());
        stepData.put("class", step.getClassName());
        stepData.put("method", step.getMethod());
        stepData.put("nextstep", step.getNextstep());
    }

    /*
     * (non-Javadoc)
     * @see com.ralsarex.appframework.flow.logicflow.ILogicFlow#insertAfterStep(java.lang.String,
     * com.ralsarex.appframework.flow.logicflow.FlowStep)
     */
    @Override
    public void insertAfterStep(String step_name, FlowStep step) throws Exception
    {
        IData currStepData = config.getStep(step_name);
        if (currStepData == null)
        {
            common.error("step  " + step_name + " not exist!");
        }
        // The new step takes over the current step's old successor, and the current step then
        // points to the new one, so A→B becomes A→N→B.
        String nextstep = config.getStepAttribute(step_name, "nextstep");
        IData stepData = new DataMap();
        // The inserted node is always a plain step node, never a switch.
        stepData.put("tagname", "step");
        stepData.put("name", step.getName());
        stepData.put("desc", step.getDesc());
        stepData.put("class", step.getClassName());
        stepData.put("method", step.getMethod());
        stepData.put("nextstep", nextstep);
        // Steps are keyed by name, so a new step whose name is already used replaces that step's
        // entry.
        config.getSteps().put(step.getName(), stepData);
        currStepData.put("nextstep", step.getName());
    }
}
