/*
 * Tests the data containers: DataMap lookups with defaults and its JSON round trip, DatasetList
 * sorting and counts, DatasetResult over a live JDBC query, DataFmlMap built from column lists,
 * and TreeItem trees.
 */
package com.ralsarex.appframework.data;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataTest
{
    private static IData row(String key, Object value)
    {
        IData data = new DataMap();
        data.put(key, value);
        return data;
    }

    @Test
    public void dataMapAccess()
    {
        IData data = row("n", "42");
        data.put("none", null);
        // A key stored with null acts like a missing one: get returns the default, and getInt
        // gives 0 or the default supplied.
        assertEquals("", data.get("none", ""));
        assertEquals("d", data.get("missing", "d"));
        assertEquals(42, data.getInt("n"));
        assertEquals(0, data.getInt("missing"));
        assertEquals(7, data.getInt("none", 7));
    }

    @Test
    public void jsonRoundTrip()
    {
        IData data = row("name", "值");
        data.put("child", row("a", "1"));
        IDataset list = new DatasetList();
        list.add(row("b", "2"));
        data.put("rows", list);

        // toString writes JSON, and the String constructor parses it back into nested DataMap and
        // DatasetList objects, keeping non-ASCII text.
        IData back = new DataMap(data.toString());
        assertEquals("值", back.getString("name"));
        assertEquals("1", back.getData("child").getString("a"));
        assertEquals("2", back.getDataset("rows").get(0, "b"));
        assertEquals("[{\"b\":\"2\"}]", list.toString());
    }

    @Test
    public void datasetSortAndCount()
    {
        IDataset list = new DatasetList();
        String[] indexes = { "10", "2", "0", "1" };
        for (int i = 0; i < indexes.length; i++)
        {
            list.add(row("index", indexes[i]));
        }
        // Integer sorting puts "10" after "2", which text order would not: ascending gives 0, 1,
        // 2, 10.
        list.sort("index", IDataset.TYPE_INTEGER_ASC);
        assertEquals("0", list.get(0, "index"));
        assertEquals("10", list.get(3, "index"));
        list.sort("index", IDataset.TYPE_INTEGER_DESC);
        assertEquals("10", list.getData(0).getString("index"));
        assertEquals(4, list.count());
        ((DatasetList) list).setCount(100);
        // setCount replaces the reported count, which then no longer matches the four rows held.
        assertEquals(100, list.count());
        assertTrue(Arrays.equals(new String[] { "index" }, list.getNames()));
    }

    @Test
    public void datasetResultFromMariaDB() throws Exception
    {
        // Needs a MariaDB server on the local host with a test database.
        Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
        try
        {
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery("select 1 as sql_stmt, 'x' as Batch_Id, null as n union all select 2, 'y', null");
            IDataset result = new DatasetResult(rs);
            // The assertions run after the statement is closed, so DatasetResult must read every
            // row in its constructor.
            st.close();
            assertEquals(2, result.count());
            // Column labels become upper-case keys and values come back as strings, while SQL NULL
            // stays null.
            assertEquals("1", result.get(0, "SQL_STMT"));
            assertEquals("y", result.get(1, "BATCH_ID"));
            assertNull(result.get(1, "N"));
        }
        finally
        {
            conn.close();
        }
    }

    @Test
    public void dataFmlMapPadsShortLists()
    {
        Map fml = new HashMap();
        List a = new ArrayList(Arrays.asList(new String[] { "a1", "a2", "a3" }));
        fml.put("A", a);
        fml.put("B", new ArrayList(Arrays.asList(new String[] { "b1" })));
        fml.put("C", "same");
        DataFmlMap set = new DataFmlMap(fml);
        // size counts the three keys, while count is the longest list; so the one-item list B
        // reads "" at row 2, and the scalar C repeats on every row.
        assertEquals(3, set.size());
        assertEquals(3, set.count());
        assertEquals("", set.get(2, "B"));
        assertEquals("same", set.get(1, "C"));

        // An X_RECORDNUM list overrides the derived count, here with 99.
        fml.put("X_RECORDNUM", new ArrayList(Arrays.asList(new String[] { "99" })));
        assertEquals(99, new DataFmlMap(fml).count());
    }

    @Test
    public void treeItems()
    {
        TreeItem root = new TreeItem("0", null, "root", null);
        new TreeItem("2", root, "second", null, 2);
        TreeItem first = new TreeItem("1", root, "first", null, 1);
        new TreeItem("11", first, "leaf", null);
        // Children are ordered by the trailing order argument, so first (1) comes before second
        // (2) although it was added later; getItemOfTree searches below the item and gives null
        // when nothing matches.
        assertEquals("first", ((TreeItem) root.getItems().get(0)).getName());
        assertSame(first, root.getItemOfTree("11").getParent());
        assertNull(first.getItemOfTree("none"));
    }
}
