/*
 * Runs LogicFlow over the logic_*.xml definitions, with FlowBeans as the step bean, and checks
 * what each logmode writes, how the switch routes, how a failing step ends the chain, how execmode
 * 2 is queued in product mode, and how steps can be edited before a run. Each test makes a tag
 * from System.nanoTime and passes it as TAG, so FlowBeans.trace(tag) returns only that run's calls
 * even when earlier traces and rows remain. Rows are read back through FlowDb, which opens its own
 * BaseData and cleans up its connection after each query.
 */
package com.ralsarex.appframework.flow.logicflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.flow.FlowBeans;
import com.ralsarex.appframework.flow.FlowDb;
import com.ralsarex.webframework.tapestry.BaseData;

import org.junit.Test;

public class LogicFlowTest
{
	static final String BEANS = FlowBeans.class.getName();

	/**
	 * Builds the execute input: TAG keys the FlowBeans trace, and the one key/value pair is the
	 * extra entry a definition reads, such as WANT, ACT or X below.
	 */
	static IData param(String tag, String key, String value)
	{
		IData param = new DataMap();
		param.put("TAG", tag);
		param.put(key, value);
		return param;
	}

	@Test
	public void logmodeOneRunsWithoutRowsAndBeanSwitch() throws Exception
	{
		String tag = "lf" + System.nanoTime();
		LogicFlow flow = new LogicFlow(FlowDb.baseData(false), "logic_mode1.xml");
		// the switch value comes from FlowBeans@route; the result is the last step's
		assertEquals("B", flow.execute(param(tag, "WANT", "B")));
		// Under logmode 1 no flow row is written, so getFlowId stays null.
		assertNull(flow.getFlowId());
		assertEquals("check,b", FlowBeans.trace(tag));
		// a value no case names takes the default
		new LogicFlow(FlowDb.baseData(false), "logic_mode1.xml").execute(param(tag + "z", "WANT", "Z"));
		assertEquals("check,a", FlowBeans.trace(tag + "z"));
	}

	@Test
	public void logmodeTwoWritesTheFlowRowOnly() throws Exception
	{
		String tag = "lf" + System.nanoTime();
		BaseData bd = FlowDb.baseData(false);
		// ACT is set only as a request parameter on the BaseData, not in the execute input, yet
		// the trace below still reaches step b.
		bd.setParameter("ACT", "B");
		LogicFlow flow = new LogicFlow(bd, "logic_mode2.xml");
		flow.execute(param(tag, "X", "1"));
		assertEquals("check,b", FlowBeans.trace(tag));
		IData row = FlowDb.flow(flow.getFlowId());
		assertEquals("logic_mode2.xml", row.get("FLOW_FILE"));
		// EXEC_STATUS 3 is the completed state that FlowDb.awaitComplete waits for, and
		// EXEC_RESULT 1 marks success, against 0 for the failing flow further down.
		assertEquals("3", row.get("EXEC_STATUS"));
		assertEquals("1", row.get("EXEC_RESULT"));
		// An empty string from FlowDb.steps means there are no TF_F_FLOW_STEP rows at all: logmode
		// 2 records only the flow row.
		assertEquals("", FlowDb.steps(flow.getFlowId()));
	}

	@Test
	public void logmodeThreeWritesStepRows() throws Exception
	{
		String tag = "lf" + System.nanoTime();
		LogicFlow flow = new LogicFlow(FlowDb.baseData(false), "logic_mode3.xml");
		assertEquals("B", flow.execute(param(tag, "ACT", "B")));
		// Each entry reads name=EXEC_RESULT/EXEC_STATUS in execution order; only check and stepB
		// write rows here, and begin, the route switch and end write none.
		assertEquals("check=1/2,stepB=1/2", FlowDb.steps(flow.getFlowId()));
		assertEquals("1", FlowDb.flow(flow.getFlowId()).get("EXEC_RESULT"));
	}

	@Test
	public void failingStepStopsTheChain() throws Exception
	{
		// logged, not thrown: execute returns what the steps before gave
		String tag = "lf" + System.nanoTime();
		LogicFlow flow = new LogicFlow(FlowDb.baseData(false), "logic_mode3.xml");
		// The failing bean's exception is logged, not thrown, so execute returns "checked", the
		// value of the check step that ran before it.
		assertEquals("checked", flow.execute(param(tag, "ACT", "F")));
		assertEquals("check,fail", FlowBeans.trace(tag));
		// stepFail gets result 0 with status 2, and the flow row is still completed (status 3) but
		// with result 0.
		assertEquals("check=1/2,stepFail=0/2", FlowDb.steps(flow.getFlowId()));
		IData row = FlowDb.flow(flow.getFlowId());
		assertEquals("3", row.get("EXEC_STATUS"));
		assertEquals("0", row.get("EXEC_RESULT"));

		// Under logmode 1 a failure behaves the same way without writing rows: the chain stops and
		// execute still returns the check step's value.
		assertEquals("checked", new LogicFlow(FlowDb.baseData(false), "logic_mode1.xml").execute(param(tag + "1", "WANT", "F")));
		assertEquals("check,fail", FlowBeans.trace(tag + "1"));
	}

	@Test
	public void execmodeTwoIsQueuedAndRunByTheBatchServer() throws Exception
	{
		// outside product mode execmode 2 runs at once
		String tag = "lf" + System.nanoTime();
		// Outside product mode execmode 2 runs inline, so both steps have already run when execute
		// returns.
		new LogicFlow(FlowDb.baseData(false), "logic_delay.xml").execute(param(tag, "X", "1"));
		assertEquals("a,b", FlowBeans.trace(tag));
		try
		{
			// In product mode logic_nolog.xml is refused by the constructor itself, before any
			// execute call.
			new LogicFlow(FlowDb.baseData(true), "logic_nolog.xml");
			fail();
		}
		catch(RuntimeException e)
		{
			assertTrue(e.getMessage().startsWith("can't set execmode is 2"));
		}

		String tag2 = tag + "p";
		BaseData bd = FlowDb.baseData(true);
		LogicFlow flow = new LogicFlow(bd, "logic_delay.xml");
		// In product mode the same flow is queued instead of run: execute returns null and the
		// flow row stays at EXEC_STATUS 1.
		assertNull(flow.execute(param(tag2, "X", "1")));
		// The flow's own connections are cleaned up before the rows are read back through FlowDb's
		// separate connection.
		bd.cleanupConnections();
		String flowId = flow.getFlowId();
		assertEquals("1", FlowDb.flow(flowId).get("EXEC_STATUS"));
		// The queue entry is a TD_M_BATCH row whose PARAMS text is FLOW_ID=<id> and whose
		// CLASS_NAME is FlowTask.
		IDataset batch = FlowDb.query("SELECT CLASS_NAME FROM TD_M_BATCH WHERE PARAMS = ?", new Object[] { "FLOW_ID=" + flowId });
		assertEquals(FlowTask.class.getName(), batch.get(0, "CLASS_NAME"));
		// runQueued starts a BatchServer, asserts that one scan took at least one row, and waits
		// up to 20 s for the flow to reach status 3.
		IData row = FlowDb.runQueued(flowId);
		assertEquals("1", row.get("EXEC_RESULT"));
		assertEquals("a,b", FlowBeans.trace(tag2));
		assertEquals("stepA=1/2,stepB=1/2", FlowDb.steps(flowId));
	}

	@Test
	public void setStepAndInsertAfterStepChangeTheChain() throws Exception
	{
		String tag = "lf" + System.nanoTime();
		LogicFlow flow = new LogicFlow(FlowDb.baseData(false), "logic_edit.xml");
		// getStep hands back the FlowStep for a name; the test changes its method and writes it
		// back with setStep.
		FlowStep step = flow.getStep("stepA");
		assertEquals("a", step.getMethod());
		assertEquals("end", step.getNextstep());
		step.setMethod("b");
		flow.setStep("stepA", step);
		FlowStep added = new FlowStep();
		added.setName("stepX");
		added.setDesc("插入");
		added.setClassName(BEANS);
		added.setMethod("check");
		// insertAfterStep splices the new step into the chain: stepA now points to stepX, and
		// stepX takes stepA's old next step, end.
		flow.insertAfterStep("stepA", added);
		assertEquals("stepX", flow.getStep("stepA").getNextstep());
		assertEquals("end", flow.getStep("stepX").getNextstep());
		flow.execute(param(tag, "X", "1"));
		// The trace "b,check" shows that both edits took effect: stepA runs method b, and then the
		// inserted check step runs.
		assertEquals("b,check", FlowBeans.trace(tag));
		try
		{
			flow.getStep("nowhere");
			fail();
		}
		catch(RuntimeException e)
		{
			// The message has two spaces before the step name, exactly as thrown; FlowConfigTest
			// expects the same text from a bad nextstep.
			assertEquals("step  nowhere not exist!", e.getMessage());
		}
	}
}
