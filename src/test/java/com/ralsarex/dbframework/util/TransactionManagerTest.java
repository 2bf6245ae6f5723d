/*
 * Checks TransactionManager.execute on sdcen1: the callback's return value comes back after a
 * successful run, an exception from the callback is rethrown with both of its inserts undone, and
 * a failed commit still leaves the connection closed. count() itself runs through execute, so it
 * reads from a connection separate from the one the callback used.
 */
package com.ralsarex.dbframework.util;

import static org.junit.Assert.*;

import com.ralsarex.dbframework.DbTestSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TransactionManager.execute commits on success and leaves nothing on failure.
 */
public class TransactionManagerTest
{
    @BeforeClass
    public static void schema() throws Exception
    {
        DbTestSupport.loadSchema();
    }

    @After
    public void clean() throws Exception
    {
        // commitsOnSuccess leaves its rows committed, so they are deleted after every test.
        DbTestSupport.execute("sdcen1", new String[] { "delete from TD_S_STATIC where TYPE_ID = 'DBT_TX'" });
    }

    private static int count() throws Exception
    {
        return ((Integer) TransactionManager.getInstance().execute("sdcen1", new TransactionCallback()
        {
            public Object execute(Connection conn) throws Exception
            {
                ResultSet rs = conn.createStatement().executeQuery(
                        "select count(*) from TD_S_STATIC where TYPE_ID = 'DBT_TX'");
                rs.next();
                return new Integer(rs.getInt(1));
            }
        })).intValue();
    }

    /**
     * Two inserts come before the optional throw, so a failure shows that both are undone
     * together, not only the last.
     */
    private static TransactionCallback insert(final boolean fail)
    {
        return new TransactionCallback()
        {
            public Object execute(Connection conn) throws Exception
            {
                Statement st = conn.createStatement();
                st.executeUpdate("insert into TD_S_STATIC (TYPE_ID, DATA_ID) values ('DBT_TX', '1')");
                st.executeUpdate("insert into TD_S_STATIC (TYPE_ID, DATA_ID) values ('DBT_TX', '2')");
                if (fail)
                    throw new IllegalStateException("fail");
                return "done";
            }
        };
    }

    @Test
    public void commitsOnSuccess() throws Exception
    {
        assertEquals("done", TransactionManager.getInstance().execute("sdcen1", insert(false)));
        assertEquals(2, count());
    }

    @Test
    public void failureLeavesNothing() throws Exception
    {
        try
        {
            TransactionManager.getInstance().execute("sdcen1", insert(true));
            fail("rethrown");
        }
        catch (IllegalStateException e)
        {
            assertEquals("fail", e.getMessage());
        }
        // Both inserts belonged to one transaction that was rolled back.
        assertEquals(0, count());
    }

    @Test
    public void failedCommitClosesTheConnection() throws Exception
    {
        final Connection[] used = new Connection[1];
        try
        {
            // an open XA branch makes the plain COMMIT fail
            TransactionManager.getInstance().execute("sdcen1", new TransactionCallback()
            {
                public Object execute(Connection conn) throws Exception
                {
                    // The connection is kept so that its state can be checked after execute has
                    // thrown.
                    used[0] = conn;
                    conn.createStatement().execute("XA START 'dbt_tx'");
                    return null;
                }
            });
            fail("commit fails");
        }
        catch (java.sql.SQLException e)
        {
            // The COMMIT error reaches the caller as an SQLException naming XAER_RMFAIL.
            assertTrue(e.getMessage().indexOf("XAER_RMFAIL") >= 0);
        }
        // Even though commit threw, execute closed the connection.
        assertTrue(used[0].isClosed());
    }
}
