/*
 * Runs a flow that was put off to the batch timer. It loads the TF_F_FLOW record by FLOW_ID and
 * reads the serialized parameter map from the file path stored in FLOW_PARAM. From that map it
 * rebuilds the caller's connection wrapper class and context, then starts the flow at its first
 * step through LogicFlow. LogicFlow.execute in delay mode writes that file and schedules this
 * task, so the keys read here must match the ones it writes. Both wrappers are rolled back on
 * failure and cleaned up on every path.
 */
package com.ralsarex.appframework.flow.logicflow;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileUtil;

/**
 * <p/> Title: FlowTask </p> Description: 流程执行定时任务
 */
public class FlowTask extends Task
{
    @Override
    public IData execute(IData param) throws Exception
    {
        String flow_id = (String) param.get("FLOW_ID");
        BaseData bd = new BaseData();
        // This wrapper serves only the lookup of the flow record; step work runs on flowBd.
        BaseEntity entity = new BaseEntity(bd, "sdcen1");
        BaseData flowBd = null;
        String result = "流程执行成功";
        try
        {
            IData qryparam = new DataMap();
            qryparam.put("FLOW_ID", flow_id);
            IData flow = entity.queryByPK("TF_F_FLOW", qryparam);
            // A missing record means the flow was deleted after being scheduled, so nothing runs
            // and the result carries the flow id with a failure message.
            if (flow == null)
            {
                return makeResult(flow_id, "流程执行失败，流程已被删除");
            }
            String serial_id = (String) flow.get("FLOW_PARAM");
            String flow_file = (String) flow.get("FLOW_FILE");
            FileUtil fileutil = new FileUtil();
            // The keys BASEDATA, CONTEXT and PARAM are the ones LogicFlow.execute puts into the
            // map it writes.
            IData flowParam = (IData) fileutil.readObject(serial_id);
            String className = (String) flowParam.get("BASEDATA");
            BaseContext context = (BaseContext) flowParam.get("CONTEXT");
            IData param_ = (IData) flowParam.get("PARAM");
            // The stored class name must name a BaseData subclass with a public no-argument
            // constructor, or this throws and the flow is reported as failed.
            flowBd = (BaseData) Class.forName(className).newInstance();
            flowBd.setContext(context);
            ILogicFlow baseFlow = new LogicFlow(flowBd, flow_file);
            baseFlow.setFlowId(flow_id);
            // The loaded record is passed on so that execFirstStep updates the same row's status,
            // times and result.
            baseFlow.execFirstStep(flow, param_);
        }
        catch (Exception e)
        {
            result = "流程执行失败";
            bd.rollbackConnections();
            if (flowBd != null)
            {
                flowBd.rollbackConnections();
            }
            common.error(result, e);
        }
        finally
        {
            bd.cleanupConnections();
            if (flowBd != null)
            {
                flowBd.cleanupConnections();
            }
        }
        // The returned result pairs today's date, formatted yyyyMMdd, with the success or failure
        // message.
        return makeResult(common.decodeTimestamp("yyyyMMdd", common.getSysTime()), result);
    }
}
