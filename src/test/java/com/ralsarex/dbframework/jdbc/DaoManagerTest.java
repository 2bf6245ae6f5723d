/*
 * Tests BaseEntity's data-access methods on sdcen1, using two tables, a function and a procedure
 * created on top of the shared schema. It covers positional and named binding, paged and counted
 * queries, single and batch updates, insert, update, delete and save driven by table metadata, and
 * clock, sequence, function and procedure calls. open() empties T_DBTEST through the test's
 * BaseData, and close() rolls back and closes that BaseData's connections, so rows a test writes
 * are discarded.
 */
package com.ralsarex.dbframework.jdbc;

import static org.junit.Assert.*;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.DbTestSupport;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DaoManager against MariaDB. Each test works in the BaseData's transaction, rolled back after.
 */
public class DaoManagerTest
{
    private BaseData bd;

    private BaseEntity dao;

    @BeforeClass
    public static void schema() throws Exception
    {
        DbTestSupport.loadSchema();
        // IF NOT EXISTS and CREATE OR REPLACE let this run on every class load without failing on
        // existing objects; T_DBTEST_NOKEY has no primary key, and p_dbtest_name returns NAME
        // through its OUT parameter.
        DbTestSupport.execute("sdcen1", new String[] {
                "CREATE TABLE IF NOT EXISTS T_DBTEST (ID VARCHAR(20) NOT NULL PRIMARY KEY,"
                        + " NAME VARCHAR(50), AMOUNT INT, NOTE TEXT, UPD DATETIME)",
                "CREATE TABLE IF NOT EXISTS T_DBTEST_NOKEY (ID VARCHAR(20), NAME VARCHAR(50))",
                "CREATE OR REPLACE FUNCTION f_dbtest_add(a INT, b INT) RETURNS INT RETURN a + b",
                "CREATE OR REPLACE PROCEDURE p_dbtest_name(IN v_id VARCHAR(20), OUT v_name VARCHAR(50))"
                        + " SELECT NAME INTO v_name FROM T_DBTEST WHERE ID = v_id" });
    }

    @Before
    public void open() throws Exception
    {
        bd = DbTestSupport.baseData();
        dao = new BaseEntity(bd);
        // T_DBTEST is emptied inside the test's transaction, so each test sees only its own rows.
        dao.executeUpdate("delete from T_DBTEST");
    }

    @After
    public void close() throws Exception
    {
        bd.rollbackConnections();
        bd.cleanupConnections();
    }

    /**
     * Batch-inserts count rows: the ID is prefix plus a zero-padded index, NAME is N plus the ID,
     * and AMOUNT is the index. For example rows("D", 3) gives D00/ND00/0, D01/ND01/1 and
     * D02/ND02/2, and the padding keeps ORDER BY ID in index order below 100.
     */
    private void rows(String prefix, int count) throws Exception
    {
        Parameter[] params = new Parameter[count];
        for (int i = 0; i < count; i++)
        {
            String id = prefix + (i < 10 ? "0" : "") + i;
            params[i] = new Parameter(new Object[] { id, "N" + id, new Integer(i) });
        }
        dao.executeBatch("insert into T_DBTEST (ID, NAME, AMOUNT) values (?, ?, ?)", params);
    }

    @Test
    public void queriesByPositionAndName() throws Exception
    {
        rows("D", 3);
        ResultSet rs = dao.executeQuery("select NAME from T_DBTEST where ID = ?",
                new Parameter(new Object[] { "D01" }));
        assertTrue(rs.next());
        assertEquals("ND01", rs.getString(1));
        // The caller closes the statement behind the ResultSet once it is read.
        rs.getStatement().close();

        // The bind value "0" is a string compared with the INT column; AMOUNT 1 and 2 match,
        // giving D01 and D02.
        IDataset list = dao.queryList("select ID from T_DBTEST where AMOUNT > ? order by ID",
                new Object[] { "0" });
        assertEquals(2, list.size());
        assertEquals("D02", list.get(1, "ID"));

        // :NAME inside quotes stays text; the same name twice binds twice
        IDataset named = dao.queryList("select NAME, ':ID' LIT, \"a:B\" LIT2 from T_DBTEST"
                + " where ID = :ID and NAME = concat('N', :ID)", DbTestSupport.data(new String[] { "ID", "D02" }));
        // Both :ID occurrences bind D02, and concat('N', 'D02') equals ND02, so exactly one row
        // matches.
        assertEquals(1, named.size());
        assertEquals(":ID", named.get(0, "LIT"));
        assertEquals("a:B", named.get(0, "LIT2"));

        // executeQuery also takes named parameters; all three names match ND%.
        ResultSet nrs = dao.executeQuery("select count(*) from T_DBTEST where NAME like :P",
                DbTestSupport.data(new String[] { "P", "ND%" }));
        assertTrue(nrs.next());
        assertEquals(3, nrs.getInt(1));
        nrs.getStatement().close();
        // getCount counts the rows of the whole statement, ORDER BY included: AMOUNT 1 and 2 give
        // 2.
        assertEquals(2, dao.getCount("select * from T_DBTEST where AMOUNT >= :A order by ID",
                DbTestSupport.data(new String[] { "A", "1" })));
    }

    @Test
    public void pagedCountedAndBatchQueries() throws Exception
    {
        // The 25 rows P00 to P24 make two full pages of 10 and a last page of 5.
        rows("P", 25);
        Map req = new HashMap();
        // default_pagin is the page number and default_pagin_pagesize the page size; with 2 and
        // 10, the page starts at P10.
        req.put("default_pagin", "2");
        req.put("default_pagin_pagesize", "10");
        BaseData page = DbTestSupport.baseData(req);
        String sql = "select ID from T_DBTEST where ID like ? order by ID";
        Object[] param = new Object[] { "P%" };

        // Page 2 of size 10 returns P10 to P19, while count() carries the total of 25 matching
        // rows.
        IDataset second = dao.queryList(sql, param, page.getPagination());
        assertEquals(10, second.size());
        assertEquals("P10", second.get(0, "ID"));
        assertEquals(25, second.count());

        IDataset named = dao.queryList("select ID from T_DBTEST where ID like :L order by ID",
                DbTestSupport.data(new String[] { "L", "P%" }), page.getPagination());
        assertEquals("P19", named.get(9, "ID"));
        assertEquals(25, named.count());

        // a count sent back by the page is used as is
        req.put("default_pagin_count", "99");
        // With default_pagin_count 99, the reported total is 99 even though only 25 rows match, so
        // the supplied count is not recomputed.
        assertEquals(99, dao.queryList(sql, param, DbTestSupport.baseData(req).getPagination())
                .count());

        Pagination only = page.getPagination();
        // An only-count query returns one row whose X_SELCOUNT holds the total as a string.
        only.setOnlyCount(true);
        assertEquals("25", dao.queryList(sql, param, only).get(0, "X_SELCOUNT"));

        Pagination batch = page.getPagination();
        // In batch mode the dataset becomes serializable, and its rows are written to numbered
        // files of one page each under path/id. With 25 rows and size 10, file 2 holds the last
        // five, P20 to P24, so the numbering starts at 0.
        batch.setBatch(true);
        IDataset all = dao.queryList(sql, param, batch);
        assertTrue(all.isSerializable());
        String dir = all.getSerializablePath() + "/" + all.getSerializableId();
        IDataset last = (IDataset) FileMan.readObject(dir + "/2");
        assertEquals(5, last.size());
        assertEquals("P24", last.get(4, "ID"));
        // Removes the files written so that repeated runs do not pile them up.
        FileMan.removeDirectory(dir, true);

        // A null IData works for a statement without binds; file 2 again starts at the 21st row,
        // P20.
        IDataset noParam = dao.queryList("select ID from T_DBTEST order by ID", (IData) null, batch);
        dir = noParam.getSerializablePath() + "/" + noParam.getSerializableId();
        assertEquals("P20", ((IDataset) FileMan.readObject(dir + "/2")).get(0, "ID"));
        FileMan.removeDirectory(dir, true);
    }

    @Test
    public void updatesAndBatches() throws Exception
    {
        assertEquals(1, dao.executeUpdate("insert into T_DBTEST (ID, NAME) values (?, ?)",
                new Object[] { "U1", "a" }));
        // :NAME and :ID bind from the map.
        assertEquals(1, dao.executeUpdate("update T_DBTEST set NAME = :NAME where ID = :ID",
                DbTestSupport.data(new String[] { "ID", "U1", "NAME", "b" })));
        int[] plain = dao.executeBatch(new String[] {
                "insert into T_DBTEST (ID) values ('U2')", "update T_DBTEST set AMOUNT = 1" });
        // A batch of plain SQL returns one count per statement: the insert adds one row, then the
        // update touches both U1 and U2, giving 2.
        assertArrayEquals(new int[] { 1, 2 }, plain);
        // a ColumnObject binds with its own SQL type
        dao.executeUpdate("update T_DBTEST set NAME = ? where ID = ?", new Parameter(new Object[] {
                new ColumnObject("typed", Types.VARCHAR), "U2" }));
        // Reading the row back confirms that the typed value was bound.
        assertEquals("typed", dao.queryList("select NAME from T_DBTEST where ID = 'U2'").get(0, "NAME"));

        IDataset rows = new DatasetList();
        for (int i = 0; i < 5; i++)
            rows.add(DbTestSupport.data(new String[] { "ID", "B" + i, "NAME", "n" + i }));
        // groups of 2 rows: 0-2, 2-4, 4-5
        int[] counts = dao.executeBatch("insert into T_DBTEST (ID, NAME) values (:ID, :NAME)",
                rows, 2);
        // The counts of all groups are joined in row order, one per row.
        assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, counts);
        assertEquals("n4", dao.queryList("select NAME from T_DBTEST where ID = 'B4'").get(0,
                "NAME"));
        // U1, U2 and B0 to B4 make 7 rows.
        assertEquals(7, dao.getCount("select ID from T_DBTEST"));
    }

    @Test
    public void insertUpdateDeleteByMetadata() throws Exception
    {
        // 500 repetitions of a 10-character phrase give 5000 characters, so a long TEXT value must
        // round-trip through insert and queryByPK.
        StringBuffer note = new StringBuffer();
        for (int i = 0; i < 500; i++)
            note.append("long text ");
        // keys the table lacks are left out; key and table name case do not matter
        IData row = DbTestSupport.data(new String[] { "ID", "M1", "name", "first", "X_OTHER", "x", "AMOUNT",
                "3", "NOTE", note.toString(), "UPD", "2026-01-02 03:04:05" });
        assertTrue(dao.insert("t_dbtest", row));
        IData read = dao.queryByPK("t_dbtest", DbTestSupport.data(new String[] { "ID", "M1" }));
        // NAME comes back under the column's upper-case name even though the row supplied it as
        // name.
        assertEquals("first", read.get("NAME"));
        assertEquals(note.toString(), read.get("NOTE"));

        // update writes only the columns present in the map: AMOUNT changes and NAME stays first.
        assertTrue(dao.update("T_DBTEST", DbTestSupport.data(new String[] { "ID", "M1", "AMOUNT", "4" })));
        read = dao.queryByPK("T_DBTEST", new String[] { "ID" }, new String[] { "M1" });
        // AMOUNT is read back as the string "4".
        assertEquals("4", read.get("AMOUNT"));
        assertEquals("first", read.get("NAME"));

        // save merges into the stored row; the key moves when keys and values are given
        assertTrue(dao.save("T_DBTEST", DbTestSupport.data(new String[] { "ID", "M2", "NAME", "moved" }),
                new String[] { "ID" }, new String[] { "M1" }));
        // The row stored under M1 is now under M2, with NAME replaced and AMOUNT 4 kept from the
        // stored row.
        read = dao.queryByPK("T_DBTEST", DbTestSupport.data(new String[] { "ID", "M2" }));
        assertEquals("moved", read.get("NAME"));
        assertEquals("4", read.get("AMOUNT"));
        // Without key arrays, save returns false when no row has the given primary key.
        assertFalse(dao.save("T_DBTEST", DbTestSupport.data(new String[] { "ID", "none", "NAME", "x" })));

        // delete returns true when a row was removed and false when none matched, and queryByPK
        // returns null for a missing key.
        assertTrue(dao.delete("T_DBTEST", new String[] { "ID" }, new String[] { "M2" }));
        assertNull(dao.queryByPK("T_DBTEST", DbTestSupport.data(new String[] { "ID", "M2" })));
        assertFalse(dao.delete("T_DBTEST", DbTestSupport.data(new String[] { "ID", "M2" })));

        IDataset set = new DatasetList();
        set.add(DbTestSupport.data(new String[] { "ID", "S1", "NAME", "a", "AMOUNT", "1" }));
        set.add(DbTestSupport.data(new String[] { "ID", "S2", "NAME", "b", "AMOUNT", "2" }));
        // The dataset variants run as batches and return one count per row.
        assertArrayEquals(new int[] { 1, 1 }, dao.insert("T_DBTEST", set));
        ((IData) set.get(1)).put("NAME", "B");
        assertArrayEquals(new int[] { 1, 1 }, dao.update("T_DBTEST", set));
        assertEquals("B", dao.queryByPK("T_DBTEST", (IData) set.get(1)).get("NAME"));
        // Here NAME serves as the key, so S2 is matched by its updated value B.
        assertArrayEquals(new int[] { 1, 1 }, dao.delete("T_DBTEST", set, new String[] { "NAME" }));
        // An empty dataset gives null rather than an empty array.
        assertNull(dao.insert("T_DBTEST", new DatasetList()));
        // Every row written by this test is gone again.
        assertEquals(0, dao.getCount("select * from T_DBTEST"));
    }

    @Test
    public void keysAreRequiredWithoutPrimaryKey() throws Exception
    {
        // open() does not empty T_DBTEST_NOKEY, so the K1 row is cleared here.
        dao.executeUpdate("delete from T_DBTEST_NOKEY where ID = 'K1'");
        IData row = DbTestSupport.data(new String[] { "ID", "K1", "NAME", "a" });
        assertTrue(dao.insert("T_DBTEST_NOKEY", row));
        try
        {
            // The table has no primary key, so update given only a map throws.
            dao.update("T_DBTEST_NOKEY", row);
            fail("no primary key");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().indexOf("no primary key") >= 0);
        }
        row.put("NAME", "b");
        // Passing the key column names lets update and queryByPK work on the keyless table.
        assertTrue(dao.update("T_DBTEST_NOKEY", row, new String[] { "ID" }));
        assertEquals("b", dao.queryByPK("T_DBTEST_NOKEY", row, new String[] { "ID" }).get("NAME"));
        try
        {
            // A table that does not exist raises a RuntimeException whose message says so.
            dao.insert("T_DBTEST_MISSING", row);
            fail("no table");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage().indexOf("not exist") >= 0);
        }
    }

    @Test
    public void clockSequencesFunctionsAndProcedures() throws Exception
    {
        // getSysDate must equal Common's date, getSysTime must have the form yyyy-MM-dd HH:mm:ss,
        // and getCurrentTime must be within a minute of the JVM clock.
        assertEquals(Common.getInstance().getSysDate(), dao.getSysDate());
        assertTrue(dao.getSysTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(Math.abs(dao.getCurrentTime().getTime() - System.currentTimeMillis()) < 60000);

        // Successive values of the same sequence must increase.
        long first = Long.parseLong(dao.getSequence("SEQ_BATCH_ID"));
        assertTrue(Long.parseLong(dao.getSequence("SEQ_BATCH_ID")) > first);
        // The two-argument form puts the given code in front of the digits.
        assertTrue(dao.getSequence("0731", "SEQ_BATCH_ID").matches("0731\\d+"));

        IData args = DbTestSupport.data(new String[] { "A", "2", "B", "3" });
        // callFunc binds A and B from args in the listed order and returns the result as the given
        // SQL type: 2 + 3 = 5.
        assertEquals(new Integer(5), dao.callFunc("f_dbtest_add", new String[] { "A", "B" },
                args, Types.INTEGER));

        rows("C", 2);
        IData proc = DbTestSupport.data(new String[] { "V_ID", "C01" });
        // The names list every procedure parameter in order; V_NAME is the OUT parameter, and
        // callProc writes its value back into proc.
        dao.callProc("p_dbtest_name", new String[] { "V_ID", "V_NAME" }, proc);
        assertEquals("NC01", proc.get("V_NAME"));
    }
}
