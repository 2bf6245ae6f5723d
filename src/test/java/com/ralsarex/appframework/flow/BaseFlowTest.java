/*
 * Runs BaseFlow on testflow.xml through the FlowDb helpers, with FlowBeans step beans recording
 * each call under the request's TAG. Tags are made unique from System.nanoTime because the
 * recorded calls sit in one static list shared by all the tests. The flow row and its step rows
 * are read back to check mode, status, result and the steps taken.
 */
package com.ralsarex.appframework.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.webframework.tapestry.BaseData;

import org.junit.Test;

public class BaseFlowTest
{
	static IData param(String tag, String act)
	{
		IData param = new DataMap();
		param.put("TAG", tag);
		if(act != null)
		{
			param.put("ACT", act);
		}
		return param;
	}

	@Test
	public void runsStepsFollowingTheSwitchAndRecordsThem() throws Exception
	{
		String tag = "bf" + System.nanoTime();
		String flowId = new BaseFlow(FlowDb.baseData(false), "testflow.xml").execute(param(tag, "B"));
		// With ACT B the switch after check routes to b, so the trace holds exactly these two
		// calls.
		assertEquals("check,b", FlowBeans.trace(tag));
		IData flow = FlowDb.flow(flowId);
		assertEquals("testflow", flow.get("FLOW_NAME"));
		assertEquals("testflow.xml", flow.get("FLOW_FILE"));
		// Mode 1 marks an immediate run; the deferred test below shows mode 2 for a queued one.
		assertEquals("1", flow.get("EXEC_MODE"));
		assertEquals("3", flow.get("EXEC_STATUS"));
		assertEquals("1", flow.get("EXEC_RESULT"));
		// begin and end have no bean: no step rows
		assertEquals("check=1/2,stepB=1/2", FlowDb.steps(flowId));

		// no ACT: the switch takes its default case
		String tag2 = tag + "d";
		new BaseFlow(FlowDb.baseData(false), "testflow.xml").execute(param(tag2, null));
		assertEquals("check,a", FlowBeans.trace(tag2));
	}

	@Test
	public void failingStepStopsTheChainAndFailsTheFlow() throws Exception
	{
		String tag = "bf" + System.nanoTime();
		IData param = param(tag, "F");
		try
		{
			new BaseFlow(FlowDb.baseData(false), "testflow.xml").execute(param);
			fail();
		}
		catch(IllegalStateException e)
		{
			// The step bean's own exception propagates out of execute unchanged.
			assertEquals("step failed " + tag, e.getMessage());
		}
		assertEquals("check,fail", FlowBeans.trace(tag));
		// execute has written FLOW_ID into the parameter map, which is how the failed flow is
		// still found here.
		String flowId = (String) param.get("FLOW_ID");
		IData flow = FlowDb.flow(flowId);
		assertEquals("3", flow.get("EXEC_STATUS"));
		assertEquals("0", flow.get("EXEC_RESULT"));
		assertTrue(((String) flow.get("EXEC_DESC")).indexOf("step failed " + tag) >= 0);
		// The failing step still gets a step row, and nothing after it runs.
		assertEquals("check=1/2,stepFail=0/2", FlowDb.steps(flowId));
	}

	@Test
	public void deferredFlowIsQueuedAndRunByTheBatchServer() throws Exception
	{
		// setDelay is ignored outside product mode
		String tag = "bf" + System.nanoTime();
		IFlow now = new BaseFlow(FlowDb.baseData(false), "testflow.xml");
		now.setDelay(true);
		assertEquals("1", FlowDb.flow(now.execute(param(tag, "B"))).get("EXEC_MODE"));

		String tag2 = tag + "p";
		// With baseData(true) the delay takes effect, so execute only queues the flow.
		BaseData bd = FlowDb.baseData(true);
		IFlow later = new BaseFlow(bd, "testflow.xml");
		later.setDelay(true);
		String flowId = later.execute(param(tag2, "B"));
		// the batch row is written on the caller's connection, committed when the caller ends
		bd.cleanupConnections();
		IData flow = FlowDb.flow(flowId);
		assertEquals("2", flow.get("EXEC_MODE"));
		assertEquals("1", flow.get("EXEC_STATUS"));
		// Nothing has run yet: the trace for this tag is empty, and the status differs from that
		// of a finished run.
		assertEquals("", FlowBeans.trace(tag2));
		// The queued job is a batch row naming FlowTask, with the flow id passed in PARAMS as
		// FLOW_ID=<id>.
		IDataset batch = FlowDb.query("SELECT CLASS_NAME, USE_TAG FROM TD_M_BATCH WHERE PARAMS = ?", new Object[] { "FLOW_ID=" + flowId });
		assertEquals(FlowTask.class.getName(), batch.get(0, "CLASS_NAME"));

		// Running the queued job gives the same steps and result as an immediate run.
		flow = FlowDb.runQueued(flowId);
		assertEquals("1", flow.get("EXEC_RESULT"));
		assertEquals("check,b", FlowBeans.trace(tag2));
		assertEquals("check=1/2,stepB=1/2", FlowDb.steps(flowId));
	}

	@Test
	public void factoryParsesAndCachesDefinitions() throws Exception
	{
		IData conf = FlowFactory.getFlowConfig("testflow.xml");
		// A second lookup returns the same object, so a definition is parsed once and cached.
		assertSame(conf, FlowFactory.getFlowConfig("testflow.xml"));
		assertEquals("测试流程", conf.get("desc"));
		// Steps are keyed by name; a switch holds its default and a case map keyed by value, and
		// each case names its nextstep and index.
		IData steps = (IData) conf.get("step");
		assertEquals("5", ((IData) steps.get("end")).get("index"));
		IData swit = (IData) ((IData) steps.get("check")).get("switch");
		assertEquals("A", swit.get("default"));
		IData caseF = (IData) ((IData) swit.get("case")).get("F");
		assertEquals("stepFail", caseF.get("nextstep"));
		assertEquals("2", caseF.get("index"));
		// a definition without steps
		assertNull(FlowFactory.getFlowConfig("emptyflow.xml").get("step"));
		try
		{
			// The constructor refuses a definition that has no steps.
			new BaseFlow(FlowDb.baseData(false), "emptyflow.xml");
			fail();
		}
		catch(RuntimeException e)
		{
			assertEquals("step config not exist!", e.getMessage());
		}
	}
}
