/*
 * Timer task that looks up a stored flow record by FLOW_ID, restores its saved request data and
 * runs the flow's first step, returning a success or failure message.
 */
package com.ralsarex.appframework.flow;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.timer.Task;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;

public class FlowTask extends Task { 

	public IData execute(IData params) throws Exception {
		String flow_id = (String)params.get("FLOW_ID");

    BaseData bd = new BaseData();
    BaseEntity entity = new BaseEntity(bd, "sdcen1");

    BaseData flowBd = null;

    String result = "流程执行成功";
		try {
      IData qryparam = new DataMap();
      qryparam.put("FLOW_ID", flow_id);
      // A missing record returns a failure result at once; the finally block still cleans up
      // connections.
      IData flow = entity.queryByPK("TF_F_FLOW", qryparam);
      if (flow == null) {
        return makeResult(flow_id, "流程执行失败，流程已被删除");
      }
      String serial_id = (String)flow.get("FLOW_PARAM");
      String flow_file = (String)flow.get("FLOW_FILE");
      // FLOW_PARAM names a serialized map holding the BaseData class name, its context and the
      // request parameters.
      IData flowParam = (IData)FileMan.readObject(serial_id);
      String className = (String)flowParam.get("BASEDATA");
      BaseContext context = (BaseContext)flowParam.get("CONTEXT");
      IData param = (IData)flowParam.get("PARAM");

      // The flow runs on a fresh instance of that class with the saved context.
      flowBd = (BaseData)Class.forName(className).newInstance();
      flowBd.setContext(context);

      IFlow baseFlow = new BaseFlow(flowBd, flow_file);
      baseFlow.execFirstStep(flow, param);

		}	catch (Exception e) {
      result = "流程执行失败";

      // Both this task's connections and those of the flow's BaseData are rolled back; flowBd is
      // null if the failure came before it was built.
      bd.rollbackConnections();
      if (flowBd != null) {
        flowBd.rollbackConnections(); //被调用端回滚
      }

      common.error(result, e);
    } finally {
      bd.cleanupConnections();
      if (flowBd != null) {
        flowBd.cleanupConnections(); //被调用端清空
      }
    }

		// The normal path reports the current date as yyyyMMdd with the message.
		return makeResult(common.decodeTimestamp("yyyyMMdd", common.getSysTime()), result);
	}
}
