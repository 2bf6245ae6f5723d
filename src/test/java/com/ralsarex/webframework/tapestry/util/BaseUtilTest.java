/*
 * Tests BaseUtil's static-parameter lookups over the TD_S_STATIC table and '#' queries stored in
 * CODE_CODE, plus its selection-model, totalling, URL and password helpers. The schema is loaded
 * once for the class. Before each test a fresh BaseData and BaseEntity are opened, every
 * DBT-prefixed TD_S_STATIC row is deleted, and five DBT_U rows forming two small parent/child
 * groups are inserted. After each test the connections are rolled back and cleaned up, so no
 * inserted row outlives its test.
 */
package com.ralsarex.webframework.tapestry.util;

import static org.junit.Assert.*;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.DbTestSupport;
import com.ralsarex.dbframework.bean.CommonBean;
import com.ralsarex.webframework.tapestry.BaseData;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Static parameters (TD_S_STATIC, and '#' queries through CODE_CODE) and the page helpers.
 */
public class BaseUtilTest
{
    /**
     * Per-test data context; its connections carry the uncommitted inserts until close() rolls
     * them back.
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
        // Removes rows left by an earlier run so the exact list comparisons below hold.
        entity.executeUpdate("delete from TD_S_STATIC where TYPE_ID like 'DBT%'");
        // Values after TYPE_ID are DATA_ID, DATA_NAME and PDATA_ID. An empty parent marks a
        // top-level row, so 10 and 11 sit under 1, and 21 sits under 2.
        String[][] rows = { { "1", "one", "" }, { "10", "ten", "1" }, { "11", "eleven", "1" },
                { "2", "two", "" }, { "21", "twenty-one", "2" } };
        for (int i = 0; i < rows.length; i++)
            entity.executeUpdate("insert into TD_S_STATIC values ('DBT_U', ?, ?, ?)", rows[i]);
    }

    @After
    public void close() throws Exception
    {
        bd.rollbackConnections();
        bd.cleanupConnections();
    }

    /**
     * Flattens a KEY/VALUE list into "key=value;" pairs so a whole list can be checked with one
     * assertion.
     */
    private static String keys(IDataset items)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
            buf.append(items.get(i, "KEY")).append("=").append(items.get(i, "VALUE")).append(";");
        return buf.toString();
    }

    @Test
    public void staticDataListsAndValues() throws Exception
    {
        assertEquals("1=one;10=ten;11=eleven;2=two;21=twenty-one;",
                keys(BaseUtil.getStaticList(bd, "DBT_U")));
        // The filter "2" keeps rows 2 and 21 but none of the rows under 1.
        assertEquals("2=two;21=twenty-one;", keys(BaseUtil.getStaticList(bd, "DBT_U", "2")));
        assertEquals("10=ten;11=eleven;", keys(BaseUtil.getStaticListByParent(bd, "DBT_U", "1")));
        // An empty parent returns nothing, even though rows 1 and 2 have an empty PDATA_ID.
        assertEquals(0, BaseUtil.getStaticListByParent(bd, "DBT_U", "").size());
        assertEquals("eleven", BaseUtil.getStaticValue(bd, "DBT_U", "11"));
        assertNull(BaseUtil.getStaticValue(bd, "DBT_U", "99"));

        // the first read is cached per type and login eparchy
        entity.executeUpdate("insert into TD_S_STATIC values ('DBT_U', '3', 'three', '')");
        // The earlier calls cached the DBT_U list, so the newly inserted row 3 is missed here. The
        // table/column form below still finds it.
        assertNull(BaseUtil.getStaticValue(bd, "DBT_U", "3"));
        assertEquals("three", BaseUtil.getStaticValue(bd, "TD_S_STATIC", new String[] { "TYPE_ID",
                "DATA_ID" }, "DATA_NAME", new String[] { "DBT_U", "3" }));
        // An empty key value gives null instead of matching some row.
        assertNull(BaseUtil.getStaticValue(bd, "TD_S_STATIC", "TYPE_ID", "DATA_NAME", ""));

        CommonBean bean = new CommonBean();
        assertEquals("two", bean.queryStatic(bd, "DBT_U", "2").get("DATA_NAME"));
        // Six rows: the five from open() plus row 3, so this query is not answered from the stale
        // BaseUtil cache.
        assertEquals(6, bean.queryStatics(bd, "DBT_U").size());
        // Filters on TYPE_ID = DBT_U and PDATA_ID = 2, which leaves only row 21.
        IDataset byTable = bean.queryListByTable(bd, "TD_S_STATIC", "DATA_ID", "DATA_NAME",
                new String[] { "TYPE_ID", "PDATA_ID" }, new String[] { "DBT_U", "2" });
        assertEquals("twenty-one", byTable.get(0, "DATA_NAME"));
    }

    @Test
    public void parameterQueryThroughCodeCode() throws Exception
    {
        entity.executeUpdate("delete from CODE_CODE where SQL_REF = 'DBT_PARAM'");
        // The '#' prefix makes BaseUtil run this stored CODE_CODE statement instead of reading by
        // type. :VTRADE_EPARCHY_CODE must bind to 0731, the parent given to row 7, for exactly one
        // row to come back.
        entity.executeUpdate("insert into CODE_CODE (SQL_REF, SQL_STMT) values ('DBT_PARAM', ?)",
                new Object[] { "select DATA_ID PARACODE, DATA_NAME PARANAME from TD_S_STATIC"
                        + " where TYPE_ID = 'DBT_U' and PDATA_ID = :VTRADE_EPARCHY_CODE" });
        entity.executeUpdate("insert into TD_S_STATIC values ('DBT_U', '7', 'seven', '0731')");
        // Results come back as a map from each PARACODE to its PARANAME.
        IData data = BaseUtil.getStaticData(bd, "#DBT_PARAM");
        assertEquals(1, data.size());
        assertEquals("seven", data.get("7"));
        assertEquals("seven", BaseUtil.getStaticValue(bd, "#DBT_PARAM", "7"));
    }

    @Test
    public void selectionsAndPageHelpers() throws Exception
    {
        IDataset items = BaseUtil.getStaticList(bd, "DBT_U");
        IPropertySelectionModel model = BaseUtil.getSelection(items);
        // A leading placeholder option with an empty value shifts every row by one. Option 1 is
        // row "1" labelled "one", and option 2 carries the value of row "10".
        assertEquals(items.size() + 1, model.getOptionCount());
        assertEquals("", model.getValue(0));
        assertEquals("one", model.getLabel(1));
        assertEquals("10", model.getValue(2));
        // Passing true leaves the placeholder out, so there is one option per row.
        assertEquals(items.size(), BaseUtil.getSelection(items, true).getOptionCount());
        // one column for value and label: the placeholder submits an empty value
        assertEquals("", BaseUtil.getSelection(items, "VALUE", "VALUE").getValue(0));

        IDataset amounts = new DatasetList();
        String[] values = { "150", "", "250" };
        for (int i = 0; i < values.length; i++)
        {
            IData row = new DataMap();
            row.put("FEE", values[i]);
            amounts.add(row);
        }
        // The empty FEE counts as nothing: 150 + 250 = 400, formatted with the pattern 0.00.
        assertEquals("400.00", BaseUtil.totalDatasetByColumn(amounts, "FEE", "0.00"));
        // The extra argument divides the sum: 400 / 100 = 4, formatted with the pattern 0.
        assertEquals("4", BaseUtil.totalDatasetByColumn(amounts, "FEE", "0", 100));
        assertEquals("app?service=page/Home&listener=onLoad&a=1",
                BaseUtil.getPageUrl("Home", "onLoad", "&a=1"));
        // The input is character codes separated by commas and semicolons: 72, 105 and 33 give
        // "H", "i" and "!".
        assertEquals("Hi!", BaseUtil.decodePasswd("72,105;33"));
    }
}
