/*
 * Checks how FlowConfig reads definitions under logicflow/: flow and step attribute lookups with
 * and without defaults, step order, case lookups, the sharing of a parsed flow between instances,
 * and the message given for each malformed file.
 */
package com.ralsarex.appframework.flow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsarex.appframework.data.IDataset;

import org.junit.Test;

public class FlowConfigTest
{
	/**
	 * Runs one lookup and returns the exception message. A null step means a flow attribute, a
	 * null attr means the case list of the step, and otherwise it is a step attribute. The
	 * constructor sits inside the try, so load errors are caught as well, and a file that answers
	 * without throwing fails the test.
	 */
	static String error(String file, String step, String attr)
	{
		try
		{
			FlowConfig config = new FlowConfig("logicflow/" + file);
			if(step == null)
			{
				config.getFlowAttribute(attr);
			}
			else if(attr == null)
			{
				config.getCases(step);
			}
			else
			{
				config.getStepAttribute(step, attr);
			}
		}
		catch(Exception e)
		{
			return e.getMessage();
		}
		fail("no error from " + file + " " + step + " " + attr);
		return null;
	}

	@Test
	public void parsesInDocumentOrderAndCaches() throws Exception
	{
		FlowConfig config = new FlowConfig("logicflow/logic_mode3.xml");
		// Two FlowConfig objects for the same file return the very same flow object, so the parsed
		// result is shared.
		assertSame(config.getFlow(), new FlowConfig("logicflow/logic_mode3.xml").getFlow());
		assertEquals("3", config.getFlowAttribute("logmode"));
		// The two-argument form falls back to its default when the attribute is missing; the
		// absent transmode comes back null.
		assertEquals("1", config.getFlowAttribute("execmode", "1"));
		assertNull(config.getFlowAttribute("transmode"));
		IDataset steps = config.getStepSet();
		// getStepSet lists every element in document order, switches included, with the element
		// name under tagname: index 2 is route and index 6 is end.
		assertEquals("begin", steps.get(0, "name"));
		assertEquals("route", steps.get(2, "name"));
		assertEquals("switch", steps.get(2, "tagname"));
		assertEquals("end", steps.get(6, "name"));
		assertEquals("stepFail", config.getCaseAttribute("route", "F", "nextstep"));
		// A case value the switch does not name, or an unknown step name, gives null rather than
		// an error.
		assertNull(config.getCase("route", "Z"));
		assertNull(config.getStepAttribute("nowhere", "desc"));
	}

	@Test
	public void rejectsBadDefinitions()
	{
		assertTrue(error("bad_attr.xml", "begin", "desc").startsWith("step attributes must contains [name, desc]"));
		assertEquals("step begin already redundant!", error("bad_dup.xml", "begin", "desc"));
		assertEquals("step config not exist!", error("bad_empty.xml", null, "name"));
		assertEquals("attribute value must be [1, 2, 3] between!", error("bad_values.xml", null, "logmode"));
		assertEquals("attribute class value not exist!", error("bad_values.xml", "begin", "class"));
		// Here the lookup throws because begin's nextstep names no step, which gives the same
		// message as LogicFlow.getStep.
		assertEquals("step  nowhere not exist!", error("bad_values.xml", "begin", "nextstep"));
		assertEquals("begin case config not exist!", error("bad_values.xml", "begin", null));
	}
}
