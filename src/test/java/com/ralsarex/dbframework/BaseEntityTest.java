/*
 * Exercises BaseEntity against the sdcen1 and sdcen2 databases: SQLParser fragment dropping,
 * statements stored in TD_S_SQLSTORE and CODE_CODE, sequence generation and routing over several
 * connections. Each test starts from three TD_S_STATIC rows of type DBT_E, which open() inserts
 * through the same BaseData whose connections close() later rolls back. The schema is loaded once
 * per JVM by DbTestSupport.loadSchema before the first test runs.
 */
package com.ralsarex.dbframework;

import static org.junit.Assert.*;

import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.jdbc.ConnectionManager;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.webframework.tapestry.BaseData;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseEntity against MariaDB: dynamic SQL, SQL store, CODE_CODE, sequences and several
 * connections. Rows live in the BaseData's transactions and are rolled back after each test.
 */
public class BaseEntityTest
{
    /**
     * Holds the connections for one test; every BaseEntity built on it in a test writes through
     * them, so the rollback in close() undoes those writes.
     */
    private BaseData bd;

    private BaseEntity entity;

    @BeforeClass
    public static void schema() throws Exception
    {
        DbTestSupport.loadSchema();
    }

    @Before
    public void open() throws Exception
    {
        bd = DbTestSupport.baseData();
        entity = new BaseEntity(bd);
        // Clears every DBT-prefixed row first, so a row left committed by another run cannot
        // change the counts of 3 asserted below.
        entity.executeUpdate("delete from TD_S_STATIC where TYPE_ID like 'DBT%'");
        // Seeds DATA_ID 1, 2 and 3 with DATA_NAME name1, name2 and name3; the assertions below
        // rely on these exact values.
        for (int i = 1; i <= 3; i++)
            entity.insert("TD_S_STATIC", DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID",
                    String.valueOf(i), "DATA_NAME", "name" + i }));
    }

    @After
    public void close() throws Exception
    {
        // Rollback has to come before cleanup, because cleanupConnections closes the connections
        // and, as BaseDataTest shows, may commit them first.
        bd.rollbackConnections();
        bd.cleanupConnections();
    }

    @Test
    public void parserDropsFragmentsWithEmptyValues() throws Exception
    {
        // DATA_ID maps to an empty string and PDATA_ID is absent, so both fragments binding them
        // are expected to disappear; the quoted ':DATA_ID' is literal text, so its fragment stays.
        SQLParser parser = new SQLParser(DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID", "" }));
        parser.addSQL("select DATA_ID from TD_S_STATIC where TYPE_ID = :TYPE_ID");
        parser.addSQL(" and DATA_ID = :DATA_ID");
        parser.addSQL(" and PDATA_ID = :PDATA_ID");
        parser.addSQL(" and DATA_NAME <> ':DATA_ID'");
        parser.addSQL(" order by DATA_ID");
        assertEquals("select DATA_ID from TD_S_STATIC where TYPE_ID = :TYPE_ID"
                + " and DATA_NAME <> ':DATA_ID' order by DATA_ID", parser.getSQL());
        // Only :TYPE_ID = DBT_E is left to bind, and that matches all three seeded rows.
        assertEquals(3, entity.queryList(parser).size());

        // with a prefix the values come from prefix + name
        parser = new SQLParser(DbTestSupport.data(new String[] { "VDATA_ID", "2", "DATA_ID", "1" }), "V");
        // With prefix V, :DATA_ID binds VDATA_ID = 2 rather than DATA_ID = 1, so only row 2 is
        // renamed, as the queryByPK below checks.
        parser.addSQL("update TD_S_STATIC set DATA_NAME = 'x' where TYPE_ID = 'DBT_E'");
        parser.addSQL(" and DATA_ID = :DATA_ID");
        assertEquals(1, entity.executeUpdate(parser));
        assertEquals("x", entity.queryByPK("TD_S_STATIC", DbTestSupport.data(new String[] { "TYPE_ID",
                "DBT_E", "DATA_ID", "2" })).get("DATA_NAME"));
    }

    @Test
    public void sqlStoreQueriesUpdatesAndBatches() throws Exception
    {
        // Stored statements are keyed by SQL_REF; removing the DBT refs first gives the inserts
        // below a known starting set.
        entity.executeUpdate("delete from TD_S_SQLSTORE where SQL_REF like 'DBT%'");
        // The stored SELECT puts one clause on each line; the parser call below runs it without
        // DATA_ID and still gets three rows, so the line carrying :DATA_ID is dropped on its own.
        entity.executeUpdate("insert into TD_S_SQLSTORE (SQL_REF, SQL_STMT) values (?, ?)",
                new Object[] { "DBT_SEL", "select DATA_ID, DATA_NAME from TD_S_STATIC\n"
                        + "where TYPE_ID = :TYPE_ID\nand DATA_ID = :DATA_ID\norder by DATA_ID" });
        entity.executeUpdate("insert into TD_S_SQLSTORE (SQL_REF, SQL_STMT) values (?, ?)",
                new Object[] { "DBT_UPD", "update TD_S_STATIC set DATA_NAME = :DATA_NAME"
                        + " where TYPE_ID = :TYPE_ID and DATA_ID = :DATA_ID" });

        IData one = DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID", "2" });
        // queryListBySqlstore binds both TYPE_ID and DATA_ID from the map, so only row 2 matches.
        assertEquals("name2", entity.queryListBySqlstore("DBT_SEL", one).get(0, "DATA_NAME"));
        IDataset all = entity.queryListBySqlstoreParser("DBT_SEL",
                DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E" }));
        assertEquals(3, all.size());

        one.put("DATA_NAME", "changed");
        // DBT_UPD takes TYPE_ID, DATA_ID and DATA_NAME from the same map, renaming row 2 to
        // changed.
        assertEquals(1, entity.executeUpdateBySqlstore("DBT_UPD", one));
        IDataset rows = new DatasetList();
        rows.add(DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID", "1", "DATA_NAME", "b1" }));
        rows.add(DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID", "3", "DATA_NAME", "b3" }));
        // The batch returns one count per dataset row, so two rows, 1 and 3, give an array of
        // length 2.
        assertEquals(2, entity.executeBatchBySqlstore("DBT_UPD", rows).length);
        // Ordered by DATA_ID, row 1 is now b1 and row 2 is changed; row 3 became b3.
        all = entity.queryListBySqlstoreParser("DBT_SEL", DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E" }));
        assertEquals("b1", all.get(0, "DATA_NAME"));
        assertEquals("changed", all.get(1, "DATA_NAME"));
        try
        {
            // An unknown SQL_REF raises a RuntimeException whose message names the reference.
            entity.getSqlBySqlstore("DBT_NONE");
            fail("missing SQL_REF");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().indexOf("DBT_NONE") >= 0);
        }
    }

    @Test
    public void codeCodeQueriesUpdatesAndBatches() throws Exception
    {
        // CODE_CODE rows are keyed by TAB_NAME and SQL_REF, and both statements inserted below
        // bind V-prefixed names.
        entity.executeUpdate("delete from CODE_CODE where SQL_REF like 'DBT%'");
        String sel = "select DATA_ID, DATA_NAME from TD_S_STATIC where TYPE_ID = :VTYPE_ID\n"
                + "and DATA_ID = :VDATA_ID";
        String upd = "update TD_S_STATIC set DATA_NAME = :VDATA_NAME where TYPE_ID = :VTYPE_ID"
                + " and DATA_ID = :VDATA_ID";
        entity.executeUpdate("insert into CODE_CODE (TAB_NAME, SQL_REF, SQL_STMT) values (?, ?, ?)",
                new Object[] { "TD_S_STATIC", "DBT_SEL", sel });
        entity.executeUpdate("insert into CODE_CODE (TAB_NAME, SQL_REF, SQL_STMT) values (?, ?, ?)",
                new Object[] { "TD_S_STATIC", "DBT_UPD", upd });

        IData one = DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID", "3" });
        // Given no table name, the lookup still finds the TD_S_STATIC row by SQL_REF alone, and
        // :VTYPE_ID and :VDATA_ID are filled from the unprefixed TYPE_ID and DATA_ID in one,
        // returning name3.
        assertEquals("name3", entity.queryListByCodeCode("DBT_SEL", one).get(0, "DATA_NAME"));
        // The parser variant is given VTYPE_ID itself; with no VDATA_ID the second line of the
        // statement is dropped and all three rows come back.
        IDataset all = entity.queryListByCodeCodeParser("TD_S_STATIC", "DBT_SEL",
                DbTestSupport.data(new String[] { "VTYPE_ID", "DBT_E" }));
        assertEquals(3, all.size());

        one.put("DATA_NAME", "c3");
        // one now also carries DATA_NAME c3, which fills :VDATA_NAME, so row 3 is renamed.
        assertEquals(1, entity.executeUpdateByCodeCode("TD_S_STATIC", "DBT_UPD", one));
        IDataset rows = new DatasetList();
        rows.add(DbTestSupport.data(new String[] { "TYPE_ID", "DBT_E", "DATA_ID", "1", "DATA_NAME", "c1" }));
        // A one-row dataset gives a one-element count array.
        assertArrayEquals(new int[] { 1 }, entity.executeBatchByCodeCode("TD_S_STATIC", "DBT_UPD",
                rows));
        // Reading row 3 back through the table-qualified query confirms the single update.
        assertEquals("c3", entity.queryListByCodeCode("TD_S_STATIC", "DBT_SEL", one).get(0,
                "DATA_NAME"));
        try
        {
            // Lookup is scoped by table: DBT_SEL exists only under TD_S_STATIC, so OTHER_TAB fails
            // with a message naming it.
            entity.getSqlByCodeCode("OTHER_TAB", "DBT_SEL");
            fail("no such CODE_CODE row");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().indexOf("OTHER_TAB") >= 0);
        }
    }

    @Test
    public void sequencesByEparchy() throws Exception
    {
        // DbTestSupport.context sets the eparchy attributes to 0731, and the generated id is
        // expected to be 0731 followed by digits.
        assertTrue(entity.getSequenceByEparchy("SEQ_FLOW_ID").matches("0731\\d+"));
        // the form timer.Util uses for TD_M_BATCH
        IDataset ds = entity.queryList("SELECT f_sys_getseqid(?,?) batch_id FROM DUAL",
                new Object[] { "0732", "SEQ_BATCH_ID" });
        // The database function is given the prefix and the sequence name and returns the prefix
        // followed by digits; the alias batch_id is read back under BATCH_ID.
        assertTrue(((String) ds.get(0, "BATCH_ID")).matches("0732\\d+"));
    }

    @Test
    public void severalConnectionsAndRouting() throws Exception
    {
        // ConnectionManager is a process-wide singleton, so these expectations depend on the
        // shared connection setup: 0731 gives sdcen1, 0732 gives sdcen2, and 0799 gives sdcen1
        // without adding a third name.
        ConnectionManager manager = ConnectionManager.getInstance();
        assertArrayEquals(new String[] { "sdcen1", "sdcen2" }, manager.getNames(new String[] {
                "0731", "0732", "0799" }));
        assertArrayEquals(new String[] { "sdcen1", "sdcen2" }, manager.getAllNames());
        assertEquals("sdcen2", manager.getDefaultNameByDatabase("0732", "eparchy"));
        assertEquals("sdcen1", manager.getDefaultNameByDatabase("0799", "eparchy"));

        // A multi-connection entity over the two eparchy codes; merged queries run on each
        // connection in that order and concatenate the rows, so row 0 comes from test and row 1
        // from test2.
        BaseEntity both = new BaseEntity(bd, new String[] { "0731", "0732" },
                BaseFactory.MULTICONN_TYPE_EPARCHY);
        IDataset dbs = both.queryListsByMerge("select database() DB", (Object[]) null);
        assertEquals(Arrays.asList(new Object[] { "test", "test2" }), Arrays.asList(new Object[] {
                dbs.get(0, "DB"), dbs.get(1, "DB") }));
        // One system date per connection.
        assertEquals(2, both.getSysDates().length);
        IData row = DbTestSupport.data(new String[] { "TYPE_ID", "DBT_M", "DATA_ID", "1" });
        // inserts writes the row on each connection and returns one flag per connection; index 1
        // is the result for the second connection.
        assertTrue(both.inserts("TD_S_STATIC", row)[1]);
        // The merged query then finds the row once in each database, giving 2.
        assertEquals(2, both.queryListsByMerge("select * from TD_S_STATIC where TYPE_ID = :TYPE_ID",
                row).size());

        bd.setRouteEparchy("0732");
        // the default connection follows the eparchy: open() wrote for 0731 into test, this goes to test2
        new BaseEntity(bd).insert("TD_S_STATIC", DbTestSupport.data(new String[] { "TYPE_ID", "DBT_R", "DATA_ID", "1" }));
        // Grouping by TYPE_ID gives one row per type in each database, DBT_E only in test and
        // DBT_R only in test2, so the merge yields exactly two rows in that order.
        dbs = both.queryListsByMerge("select database() DB from TD_S_STATIC where TYPE_ID in ('DBT_E', 'DBT_R')"
                + " group by TYPE_ID order by TYPE_ID", (Object[]) null);
        assertEquals(Arrays.asList(new Object[] { "test", "test2" }), Arrays.asList(new Object[] {
                dbs.get(0, "DB"), dbs.get(1, "DB") }));
        assertEquals(2, dbs.size());
        // Resolving by the database name eparchy under the current routing picks the 0732
        // connection, whose database is test2.
        BaseEntity routed = new BaseEntity(bd, "eparchy", BaseFactory.CONNECTION_TYPE_DATABASE);
        assertEquals("test2", routed.queryList("select database() DB").get(0, "DB"));
        // Naming a connection directly selects sdcen2 without going through the eparchy routing.
        BaseEntity byName = new BaseEntity(bd, new String[] { "sdcen2" });
        assertEquals("test2", byName.queryList("select database() DB").get(0, "DB"));
    }
}
