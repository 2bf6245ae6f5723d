/*
 * Checks that an IPageFlow obtained from one BaseData stores values that a second BaseData built
 * with the same PAGEFLOW_ID can read, and that release removes them. Each BaseData comes from
 * DbTestSupport.baseData with only PAGEFLOW_ID set, and the flow id includes System.nanoTime, so
 * separate runs never share stored data.
 */
package com.ralsarex.webframework.flow.pageflow;

import static org.junit.Assert.*;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.dbframework.DbTestSupport;
import com.ralsarex.webframework.tapestry.BaseData;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * PageFlow: values stored under a PAGEFLOW_ID are read back in a later request.
 */
public class PageFlowTest
{
    private static BaseData request(String flowId) throws Exception
    {
        Map req = new HashMap();
        req.put("PAGEFLOW_ID", flowId);
        return DbTestSupport.baseData(req);
    }

    @Test
    public void valuesCrossRequestsUntilReleased() throws Exception
    {
        String flowId = "T" + System.nanoTime();
        BaseData bd = request(flowId);
        IPageFlow flow = bd.getPageFlow();
        assertTrue(bd.isPageFlow());
        // getPageFlow returns the same instance on repeated calls to one BaseData.
        assertSame(flow, bd.getPageFlow());
        flow.setTransfer("A", "1");
        // A twelve-element array must come back complete and in order.
        String[] items = new String[12];
        for (int i = 0; i < items.length; i++)
            items[i] = "v" + i;
        flow.setTransfers("L", items);
        IData data = new DataMap();
        data.put("K", "k");
        flow.setTransferData("D", data);

        IPageFlow later = request(flowId).getPageFlow();
        assertEquals(flowId, later.getFlowId());
        assertEquals("1", later.getTransfer("A"));
        assertEquals(Arrays.asList(items), Arrays.asList(later.getTransfers("L")));
        assertEquals("k", later.getTransferData("D").get("K"));
        // A single IData stored with setTransferData reads back as a one-row dataset.
        assertEquals(1, later.getTransferDataset("D").size());

        later.release();
        // release deletes the flow's directory under target/upload/temp along with its stored
        // data.
        assertFalse(new File("target/upload/temp/" + flowId).exists());
        assertNull(later.getTransferData("D"));
        try
        {
            // A BaseData without PAGEFLOW_ID cannot supply a flow, and the error message mentions
            // pageflow.
            DbTestSupport.baseData().getPageFlow();
            fail("no PAGEFLOW_ID");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().indexOf("pageflow") >= 0);
        }
    }
}
