/*
 * Tests BaseData built from two kinds of input: the proxy servlet request from DbTestSupport, and
 * a proxy Tapestry IRequestCycle. The cycle keeps its service parameters and attributes in a map
 * supplied by the caller, so a second cycle sharing that map sees what the first stored. Cases
 * cover parameter access and prefix groups, transfer data between requests, pagination read from
 * parameters, Ajax output, named connections, and the handling of failing commits. Connections to
 * sdcen2 are real, while failingCommit supplies a proxy Connection that records its calls.
 */
package com.ralsarex.webframework.tapestry;

import static org.junit.Assert.*;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.DbTestSupport;
import com.ralsarex.dbframework.util.Pagination;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.RequestContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseData built from a servlet request (and from a Tapestry request cycle on it).
 */
public class BaseDataTest
{
    @BeforeClass
    public static void schema() throws Exception
    {
        DbTestSupport.loadSchema();
    }

    /** A request cycle on a request; service parameters and attributes go to the map. */
    private static IRequestCycle cycle(Map params, final Map state) throws Exception
    {
        // The cycle proxy hands out this context, so BaseData reads its parameters from params
        // through the request proxy.
        final RequestContext context = new RequestContext(null, DbTestSupport.request(params), null);
        return (IRequestCycle) Proxy.newProxyInstance(BaseDataTest.class.getClassLoader(),
                new Class[] { IRequestCycle.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        String name = method.getName();
                        if (name.equals("getRequestContext"))
                            return context;
                        // The setter branches fall through to the final return null, which serves
                        // as their void result.
                        if (name.equals("setServiceParameters"))
                            state.put("params", args[0]);
                        // Service parameters live in the shared map, so one cycle's
                        // setServiceParameters is what the next cycle's getServiceParameters
                        // returns.
                        if (name.equals("getServiceParameters"))
                            return state.get("params");
                        // Attributes are stored under their own names, so ajaxData can read
                        // AJAXDATA from the map.
                        if (name.equals("setAttribute"))
                            state.put(args[0], args[1]);
                        return null;
                    }
                });
    }

    /** A connection whose commit fails; the names of the methods called go to the list. */
    private static Connection failingCommit(final List calls)
    {
        return (Connection) Proxy.newProxyInstance(BaseDataTest.class.getClassLoader(),
                new Class[] { Connection.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws SQLException
                    {
                        String name = method.getName();
                        // Each call is recorded before it is handled, so even the failing commit
                        // shows up in the list.
                        calls.add(name);
                        if (name.equals("commit"))
                            throw new SQLException("commit refused");
                        // isClosed becomes true once close has been called.
                        if (name.equals("isClosed"))
                            return Boolean.valueOf(calls.contains("close"));
                        if (name.equals("getAutoCommit"))
                            return Boolean.FALSE;
                        // Every other call, rollback and close included, succeeds and returns
                        // null.
                        return null;
                    }
                });
    }

    private static int count(Connection conn) throws Exception
    {
        ResultSet rs = conn.createStatement().executeQuery(
                "select count(*) from TD_S_STATIC where TYPE_ID = 'DBT_BD'");
        rs.next();
        int count = rs.getInt(1);
        // Only the statement is closed; the connection stays open for later counts.
        rs.getStatement().close();
        return count;
    }

    @Test
    public void parametersAndGroups() throws Exception
    {
        Map req = new HashMap();
        req.put("a", "1");
        req.put("m", new String[] { "x", "y" });
        req.put("listener", "skip");
        req.put("cond_A", "2");
        req.put("cond_B", "3");
        BaseData bd = DbTestSupport.baseData(req);
        assertEquals("1", bd.getParameter("a"));
        assertEquals("d", bd.getParameter("none", "d"));
        assertEquals(2, bd.getParameters("m").length);
        // listener is in the request, but getParameter does not return it.
        assertNull(bd.getParameter("listener"));
        // getData with a prefix gathers the parameters starting with it and keeps their full
        // names.
        assertEquals("2", bd.getData("cond").get("cond_A"));
        IData trimmed = bd.getData("cond", true);
        assertEquals(2, trimmed.size());
        // Given true, the prefix and its underscore are removed, so cond_B becomes B.
        assertEquals("3", trimmed.get("B"));
        // The address comes from the request proxy's getRemoteAddr.
        assertEquals("127.0.0.1", bd.getRemoteAddr());
    }

    @Test
    public void transferDataReachesTheNextRequest() throws Exception
    {
        Map req = new HashMap();
        req.put("cond_A", "2");
        req.put("x", "9");
        Map state = new HashMap();
        BaseData first = new BaseData(cycle(req, state));
        // setTransferData copies the cond group, and setTransfer copies x and sets y;
        // removeTransfer withdraws y again, so the next request receives two values.
        first.setTransferData("cond");
        first.setTransfer("x");
        first.setTransfer("y", "8");
        first.removeTransfer("y");

        // The new cycle has no parameters of its own; cond_A and x arrive through the shared state
        // map.
        BaseData next = new BaseData(cycle(new HashMap(), state));
        assertEquals("2", next.getParameter("cond_A"));
        assertEquals("9", next.getParameter("x"));
        assertEquals(2, next.getReceiveData().size());

        // on a plain servlet request the transfer data is kept for the caller
        BaseData plain = DbTestSupport.baseData(req);
        plain.setTransfer("x");
        assertEquals("9", plain.getTransferData().get("x"));
    }

    @Test
    public void paginationFromRequestParameters() throws Exception
    {
        Map req = new HashMap();
        // Page 3 with the default size 10 starts at offset 20, and a count is needed because none
        // was supplied.
        req.put("default_pagin", "3");
        BaseData bd = DbTestSupport.baseData(req);
        Pagination p = bd.getPagination();
        assertEquals(20, p.getStart());
        assertEquals(10, p.getSize());
        assertTrue(p.isNeedCount());
        assertEquals(10, bd.getPageSize());

        // The list prefix reads list_pagesize and list_count; a supplied count turns counting off
        // and is used as the count.
        req.put("list_pagesize", "5");
        req.put("list_count", "42");
        p = DbTestSupport.baseData(req).getPagination("list");
        assertEquals(5, p.getSize());
        assertFalse(p.isNeedCount());
        assertEquals(42, p.getCount());
        // list_needCount=true turns counting on even when a count is supplied.
        req.put("list_needCount", "true");
        assertTrue(DbTestSupport.baseData(req).getPagination("list").isNeedCount());

        // getPagination(false) turns counting off and sets the count to Integer.MAX_VALUE.
        p = DbTestSupport.baseData().getPagination(false);
        assertFalse(p.isNeedCount());
        assertEquals(Integer.MAX_VALUE, p.getCount());
    }

    @Test
    public void ajaxData() throws Exception
    {
        Map state = new HashMap();
        BaseData bd = new BaseData(cycle(new HashMap(), state));
        bd.setAjaxString("msg", "ok");
        IData row = new DataMap();
        row.put("A", "1");
        IDataset rows = new DatasetList();
        rows.add(row);
        bd.setAjaxDataset(rows);
        // The string set earlier becomes its own row ahead of the dataset's row, giving two rows
        // with msg in row 0.
        assertEquals(2, bd.getAjaxDataset().size());
        assertEquals("ok", bd.getAjaxDataset().get(0, "msg"));
        // setAjaxData turns the dataset into JSON and stores it as the AJAXDATA cycle attribute,
        // which the proxy keeps in state.
        bd.setAjaxData(rows);
        assertEquals("[{\"A\":\"1\"}]", state.get("AJAXDATA"));
    }

    @Test
    public void namedConnectionsCommitRollbackCleanup() throws Exception
    {
        BaseData bd = DbTestSupport.baseData();
        // Named connections open with auto-commit off and are cached, so a second call returns the
        // same object.
        Connection other = bd.getDBConn("sdcen2");
        assertFalse(other.getAutoCommit());
        assertSame(other, bd.getDBConn("sdcen2"));
        // Leftover DBT_BD rows are deleted and committed so that the counts below start from zero.
        other.createStatement().executeUpdate("delete from TD_S_STATIC where TYPE_ID = 'DBT_BD'");
        other.commit();
        // The default connection goes to database test, a different one from sdcen2's.
        ResultSet rs = bd.getDBConn().createStatement().executeQuery("select database()");
        rs.next();
        assertEquals("test", rs.getString(1));
        rs.getStatement().close();

        String insert = "insert into TD_S_STATIC (TYPE_ID, DATA_ID) values ('DBT_BD', '1')";
        other.createStatement().executeUpdate(insert);
        // rollbackConnections also reaches named connections, so the insert is gone.
        bd.rollbackConnections();
        assertEquals(0, count(other));
        other.createStatement().executeUpdate(insert);
        // commitDBConns makes the second insert permanent; cleanupConnections then closes the
        // connection and drops its name.
        bd.commitDBConns();
        bd.cleanupConnections();
        assertTrue(other.isClosed());
        assertFalse(bd.existDBConn("sdcen2"));

        // with auto-commit off in BaseData, closing does not commit
        BaseData bd2 = DbTestSupport.baseData();
        Connection conn = bd2.getDBConn("sdcen2");
        // A new BaseData sees the row committed above.
        assertEquals(1, count(conn));
        conn.createStatement().executeUpdate("delete from TD_S_STATIC where TYPE_ID = 'DBT_BD'");
        bd2.setAutoCommit(false);
        bd2.cleanupConnections();
        BaseData bd3 = DbTestSupport.baseData();
        conn = bd3.getDBConn("sdcen2");
        // The delete made through bd2 is gone, so the row is still there.
        assertEquals(1, count(conn));
        // Removes the row; cleanup on bd3, with auto-commit left as it is, keeps this delete.
        conn.createStatement().executeUpdate("delete from TD_S_STATIC where TYPE_ID = 'DBT_BD'");
        bd3.cleanupConnections();
    }

    @Test
    public void failedCommitRollsBackIsReportedAndLeavesNoConnectionOpen() throws Exception
    {
        BaseData bd = DbTestSupport.baseData();
        List first = new ArrayList();
        // setDBConn registers an outside connection under a name.
        bd.setDBConn("first", failingCommit(first));
        try
        {
            // The refused commit is followed by a rollback, and the SQLException reaches the
            // caller.
            bd.commitDBConn("first");
            fail("commit failure not reported");
        }
        catch (SQLException e)
        {
            assertTrue(first.contains("rollback"));
        }

        List second = new ArrayList();
        bd.setDBConn("second", failingCommit(second));
        try
        {
            // cleanupConnections still closes both first and second and empties the map before
            // reporting the commit failure.
            bd.cleanupConnections();
            fail("commit failure not reported");
        }
        catch (SQLException e)
        {
            assertTrue(first.contains("close") && second.contains("close"));
            assertTrue(bd.getDBConns().isEmpty());
        }
    }
}
