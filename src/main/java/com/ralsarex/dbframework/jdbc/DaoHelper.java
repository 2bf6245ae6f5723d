/*
 * Builds SQL text and matching positional parameters for two dialects, chosen on each call from
 * the configured database type: Oracle (rownum, dual, sequence.nextval) and all other types
 * (limit, now(), nextval()). The table-based builders find the table by name, ignoring case,
 * through DatabaseMetaData. They read its columns with primary keys flagged and pick the condition
 * and value columns. They then return SQL together with parameters whose values follow the same
 * column order as the ? marks, as one Parameter or one per row. callFunc and callProc run stored
 * routines on a connection the caller supplies.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseFactory;
import com.ralsarex.dbframework.util.Parameter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 数据库操作辅助类: 按数据库类型生成SQL, 按表结构生成增删改查语句, 调用函数和过程
 */
public class DaoHelper
{
    /**
     * 取数据库类型(BaseFactory.DATABASE_TYPE_*), 配置项database/type
     * 
     * @return 数据库类型
     * @throws Exception
     */
    public static int getDatabase() throws Exception
    {
        // Read from configuration on every call; a missing or non-numeric value fails in
        // Integer.parseInt.
        return Integer.parseInt(Common.getInstance().getProperty("database/type"));
    }

    /**
     * 记录SQL执行时间
     * 
     * @param log
     *            日志
     * @param beginTime
     *            开始时间
     */
    public static void getExecuteTimeBySql(Logger log, long beginTime)
    {
        // Elapsed milliseconds are divided by 1000.0, so 1530 ms is logged as 1.53s, and nothing
        // is computed while debug is off.
        if (log.isDebugEnabled())
            log.debug("execute time: " + ((System.currentTimeMillis() - beginTime) / 1000.0) + "s");
    }

    /**
     * 取数据库当前时间的SQL
     * 
     * @return SQL
     * @throws Exception
     */
    public static String getCurrentTimeSql() throws Exception
    {
        if (getDatabase() == BaseFactory.DATABASE_TYPE_ORACLE)
            return "select sysdate from dual";
        return "select now()";
    }

    /**
     * 取序列下一个值的SQL
     * 
     * @param sequence
     *            序列名
     * @return SQL
     * @throws Exception
     */
    public static String getSequenceSql(String sequence) throws Exception
    {
        if (getDatabase() == BaseFactory.DATABASE_TYPE_ORACLE)
            return "select " + sequence + ".nextval from dual";
        return "select nextval(" + sequence + ")";
    }

    /**
     * 取地州序列下一个值的SQL(地州编码加序列值, 同函数f_sys_getseqid)
     * 
     * @param eparchy_code
     *            地州编码
     * @param sequence
     *            序列名
     * @return SQL
     * @throws Exception
     */
    public static String getSequenceSql(String eparchy_code, String sequence) throws Exception
    {
        // Doubles single quotes and wraps the code in a string literal, so A'B becomes 'A''B'; the
        // sequence name goes in unchanged.
        String eparchy = "'" + eparchy_code.replaceAll("'", "''") + "'";
        if (getDatabase() == BaseFactory.DATABASE_TYPE_ORACLE)
            return "select " + eparchy + " || " + sequence + ".nextval from dual";
        // For code 01 and sequence S, this gives select concat('01', nextval(S)).
        return "select concat(" + eparchy + ", nextval(" + sequence + "))";
    }

    /**
     * 取记录数的SQL
     * 
     * @param sql
     *            查询语句
     * @return SQL
     */
    public static String getCountSql(String sql)
    {
        // The query becomes a derived table, so the outer count(1) returns one row holding the
        // number of rows the query itself returns.
        return "select count(1) from (" + sql + ") t_count";
    }

    /**
     * 取分页SQL, 行范围[start, end)的参数加在param末尾
     * 
     * @param sql
     *            查询语句
     * @param param
     *            参数
     * @param start
     *            起始行
     * @param end
     *            结束行(不含)
     * @return SQL
     * @throws Exception
     */
    public static String getPagingSql(String sql, Parameter param, int start, int end)
            throws Exception
    {
        if (getDatabase() == BaseFactory.DATABASE_TYPE_ORACLE)
        {
            // These values go after any already in param, so param must already hold the query's
            // own parameters in order. Oracle binds end and then start to match the two ? marks:
            // start 20 and end 30 keep rownum 21 to 30.
            param.add(new Integer(end));
            param.add(new Integer(start));
            return "select * from (select row_.*, rownum rownum_ from (" + sql
                    + ") row_ where rownum <= ?) where rownum_ > ?";
        }
        // Other databases take limit offset, count: start 20 and end 30 bind 20 and 10, which
        // skips 20 rows and returns the next 10.
        param.add(new Integer(start));
        param.add(new Integer(end - start));
        return sql + " limit ?, ?";
    }

    /**
     * 取分页SQL, 行范围[start, end)放入param的X_PAGE_START, X_PAGE_END, X_PAGE_SIZE
     * 
     * @param sql
     *            查询语句
     * @param param
     *            参数
     * @param start
     *            起始行
     * @param end
     *            结束行(不含)
     * @return SQL
     * @throws Exception
     */
    public static String getPagingSql(String sql, IData param, int start, int end)
            throws Exception
    {
        // The named keys replace any entries of the same name in param; X_PAGE_START serves both
        // dialects, while only one of X_PAGE_END and X_PAGE_SIZE is set.
        param.put("X_PAGE_START", new Integer(start));
        if (getDatabase() == BaseFactory.DATABASE_TYPE_ORACLE)
        {
            param.put("X_PAGE_END", new Integer(end));
            return "select * from (select row_.*, rownum rownum_ from (" + sql
                    + ") row_ where rownum <= :X_PAGE_END) where rownum_ > :X_PAGE_START";
        }
        param.put("X_PAGE_SIZE", new Integer(end - start));
        return sql + " limit :X_PAGE_START, :X_PAGE_SIZE";
    }

    /**
     * 由键名和键值生成数据
     * 
     * @param keys
     *            键名
     * @param values
     *            键值
     * @return 数据
     */
    public static IData getDataByKeys(String[] keys, String[] values)
    {
        IData data = new DataMap();
        // Pairs values by index across keys, so values must be at least as long as keys, and any
        // extra values are ignored.
        for (int i = 0; i < keys.length; i++)
            data.put(keys[i], values[i]);
        return data;
    }

    /**
     * 取表信息(表名不分大小写)
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @return 表信息
     * @throws Exception
     *             表不存在
     */
    private static ITable getTable(Connection conn, String table_name) throws Exception
    {
        DatabaseMetaData meta = conn.getMetaData();
        // Lists all tables in the connection's catalog and the dialect's schema, then stops at the
        // first name that matches, ignoring case.
        ResultSet rs = meta.getTables(conn.getCatalog(), getSchema(meta), "%", null);
        ITable table = null;
        while (table == null && rs.next())
        {
            if (table_name.equalsIgnoreCase(rs.getString("TABLE_NAME")))
            {
                table = new TableInfo();
                table.setTableCat(rs.getString("TABLE_CAT"));
                table.setTableSchem(rs.getString("TABLE_SCHEM"));
                // Keeps the database's own spelling, which callers then use in the generated SQL
                // in place of the name they passed.
                table.setTableName(rs.getString("TABLE_NAME"));
                table.setTableType(rs.getString("TABLE_TYPE"));
                table.setRemarks(rs.getString("REMARKS"));
            }
        }
        // When no table matches, the requested name is reported through Common.error.
        rs.close();
        if (table == null)
            Common.getInstance().error("table " + table_name + " not exist");
        return table;
    }

    /**
     * 取表的字段信息(按表中顺序, 主键字段isKey为真)
     * 
     * @param conn
     *            连接
     * @param table
     *            表信息
     * @return 字段信息
     * @throws Exception
     */
    private static IColumn[] getColumns(Connection conn, ITable table) throws Exception
    {
        DatabaseMetaData meta = conn.getMetaData();
        List keys = new ArrayList();
        // Primary key names are collected first so that each column row below can be flagged;
        // contains compares case-sensitively, as both metadata calls report the names.
        ResultSet rs = meta.getPrimaryKeys(table.getTableCat(), table.getTableSchem(),
                table.getTableName());
        while (rs.next())
            keys.add(rs.getString("COLUMN_NAME"));
        rs.close();
        List columns = new ArrayList();
        // The order getColumns reports becomes the column order of every generated SQL statement
        // and parameter list.
        rs = meta.getColumns(table.getTableCat(), table.getTableSchem(), table.getTableName(), "%");
        while (rs.next())
        {
            IColumn column = new ColumnInfo();
            column.setColumnName(rs.getString("COLUMN_NAME"));
            column.setColumnType(rs.getInt("DATA_TYPE"));
            column.setColumnDesc(rs.getString("REMARKS"));
            column.setColumnSize(rs.getInt("COLUMN_SIZE"));
            column.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
            column.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
            column.setKey(keys.contains(column.getColumnName()));
            columns.add(column);
        }
        rs.close();
        return (IColumn[]) columns.toArray(new IColumn[0]);
    }

    /**
     * 生成插入语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param data
     *            数据, 表中有的字段才插入
     * @return [0] SQL, [1] Parameter
     * @throws Exception
     */
    public static Object[] getObjectsByInsert(Connection conn, String table_name, IData data)
            throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        // Only columns whose name is a key in data, ignoring case, are inserted; a key that maps
        // to null still inserts null.
        IColumn[] columns = getDataColumns(getColumns(conn, table), data);
        return new Object[] { getInsertSql(table_name, columns), getParameter(columns, data) };
    }

    /**
     * 生成批量插入语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param dataset
     *            数据集, 字段取第一行中表有的字段
     * @return [0] SQL, [1] Parameter[]
     * @throws Exception
     */
    public static Object[] getObjectsByInsert(Connection conn, String table_name,
            IDataset dataset) throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        // Columns are chosen from the first row alone, so a later row missing one of them binds
        // null, and a key that appears only in later rows is ignored; an empty dataset has no row
        // 0 to read.
        IColumn[] columns = getDataColumns(getColumns(conn, table), dataset.getData(0));
        return new Object[] { getInsertSql(table_name, columns), getParameters(columns, dataset) };
    }

    /**
     * 生成更新语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param data
     *            数据
     * @param keys
     *            条件字段, null为主键
     * @param values
     *            条件值, null时取数据中的值
     * @return [0] SQL, [1] Parameter
     * @throws Exception
     */
    public static Object[] getObjectsByUpdate(Connection conn, String table_name, IData data,
            String[] keys, String[] values) throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        IColumn[] allcolumns = getColumns(conn, table);
        IColumn[] keycolumns = getKeyColumns(table_name, allcolumns, keys);
        // Without values, the key columns stay out of SET and their WHERE values come from data.
        // With values, every data column is SET, keys included, and WHERE uses values paired with
        // keys by index. For example, keys {ID}, values {7} and data {ID 8, NAME x} give set ID =
        // ?, NAME = ? where ID = ?, bound to 8, x, 7, if ID comes before NAME in the table.
        IColumn[] columns = values == null ? getSetColumns(allcolumns, keycolumns, data)
                : getDataColumns(allcolumns, data);
        Parameter param = getParameter(columns, data);
        // WHERE values go after the SET values, matching the order of the ? marks in getUpdateSql.
        param.addAll(getParameter(keycolumns, values == null ? data : getDataByKeys(keys, values)));
        return new Object[] { getUpdateSql(table_name, columns, keycolumns), param };
    }

    /**
     * 生成批量更新语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param dataset
     *            数据集, 字段取第一行中表有的字段
     * @param keys
     *            条件字段, null为主键
     * @return [0] SQL, [1] Parameter[]
     * @throws Exception
     */
    public static Object[] getObjectsByUpdate(Connection conn, String table_name,
            IDataset dataset, String[] keys) throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        IColumn[] allcolumns = getColumns(conn, table);
        IColumn[] keycolumns = getKeyColumns(table_name, allcolumns, keys);
        // SET columns come from the first row minus the key columns; each row's Parameter then
        // gets that row's key values appended, so Parameter i belongs to dataset row i.
        IColumn[] columns = getSetColumns(allcolumns, keycolumns, dataset.getData(0));
        Parameter[] params = getParameters(columns, dataset);
        for (int i = 0; i < params.length; i++)
            params[i].addAll(getParameter(keycolumns, dataset.getData(i)));
        return new Object[] { getUpdateSql(table_name, columns, keycolumns), params };
    }

    /**
     * 生成删除语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param data
     *            数据
     * @param keys
     *            条件字段, null为主键
     * @return [0] SQL, [1] Parameter
     * @throws Exception
     */
    public static Object[] getObjectsByDelete(Connection conn, String table_name, IData data,
            String[] keys) throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        IColumn[] keycolumns = getKeyColumns(table_name, getColumns(conn, table), keys);
        // Gives, for example, delete from T where A = ? and B = ?, bound from data in key column
        // order.
        return new Object[] { "delete from " + table_name + getWhereSql(keycolumns),
                getParameter(keycolumns, data) };
    }

    /**
     * 生成批量删除语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param dataset
     *            数据集
     * @param keys
     *            条件字段, null为主键
     * @return [0] SQL, [1] Parameter[]
     * @throws Exception
     */
    public static Object[] getObjectsByDelete(Connection conn, String table_name,
            IDataset dataset, String[] keys) throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        IColumn[] keycolumns = getKeyColumns(table_name, getColumns(conn, table), keys);
        return new Object[] { "delete from " + table_name + getWhereSql(keycolumns),
                getParameters(keycolumns, dataset) };
    }

    /**
     * 生成按键查询语句
     * 
     * @param conn
     *            连接
     * @param table_name
     *            表名
     * @param data
     *            数据
     * @param keys
     *            条件字段, null为主键
     * @return [0] SQL, [1] Parameter
     * @throws Exception
     */
    public static Object[] getObjectsByQuery(Connection conn, String table_name, IData data,
            String[] keys) throws Exception
    {
        ITable table = getTable(conn, table_name);
        table_name = table.getTableName();
        IColumn[] keycolumns = getKeyColumns(table_name, getColumns(conn, table), keys);
        // A key missing from data binds null.
        return new Object[] { "select * from " + table_name + getWhereSql(keycolumns),
                getParameter(keycolumns, data) };
    }

    /**
     * 调用函数
     * 
     * @param conn
     *            连接
     * @param name
     *            函数名
     * @param paramNames
     *            参数名(按顺序取params中的值)
     * @param params
     *            参数数据
     * @param returnType
     *            返回值类型(java.sql.Types)
     * @return 返回值
     * @throws Exception
     */
    public static Object callFunc(Connection conn, String name, String[] paramNames,
            IData params, int returnType) throws Exception
    {
        // Index 1 is the return value, so argument i binds at i + 2; with two names the call text
        // is {? = call NAME(?, ?)}.
        CallableStatement statement = conn.prepareCall("{? = call " + name + "("
                + getMarks(paramNames.length) + ")}");
        statement.registerOutParameter(1, returnType);
        for (int i = 0; i < paramNames.length; i++)
            statement.setObject(i + 2, params.get(paramNames[i]));
        statement.execute();
        Object result = statement.getObject(1);
        statement.close();
        return result;
    }

    /**
     * 调用过程, OUT和INOUT参数的结果写回params
     * 
     * @param conn
     *            连接
     * @param name
     *            过程名
     * @param paramNames
     *            参数名(按顺序取params中的值)
     * @param params
     *            参数数据
     * @throws Exception
     */
    public static void callProc(Connection conn, String name, String[] paramNames, IData params)
            throws Exception
    {
        CallableStatement statement = conn.prepareCall("{call " + name + "("
                + getMarks(paramNames.length) + ")}");
        // The driver's parameter metadata, not params, decides which names are OUT or INOUT.
        ParameterMetaData meta = statement.getParameterMetaData();
        boolean[] outs = new boolean[paramNames.length];
        for (int i = 0; i < paramNames.length; i++)
        {
            int mode = meta.getParameterMode(i + 1);
            outs[i] = mode == ParameterMetaData.parameterModeOut
                    || mode == ParameterMetaData.parameterModeInOut;
            // OUT and INOUT are registered as VARCHAR, so their results come back as strings;
            // INOUT is also bound with its input value, while a pure OUT gets no input.
            if (outs[i])
                statement.registerOutParameter(i + 1, Types.VARCHAR);
            if (mode != ParameterMetaData.parameterModeOut)
                statement.setObject(i + 1, params.get(paramNames[i]));
        }
        statement.execute();
        // Only after execute are the OUT and INOUT results written into params under their names,
        // replacing the inputs.
        for (int i = 0; i < paramNames.length; i++)
        {
            if (outs[i])
                params.put(paramNames[i], statement.getString(i + 1));
        }
        statement.close();
    }

    /**
     * Oracle按用户取表, 其他数据库按当前库(catalog)
     */
    private static String getSchema(DatabaseMetaData meta) throws Exception
    {
        // A null schema tells getTables not to narrow by schema, so the catalog alone selects
        // tables; Oracle narrows to the connected user's schema.
        return getDatabase() == BaseFactory.DATABASE_TYPE_ORACLE ? meta.getUserName() : null;
    }

    /**
     * 取数据中有的字段
     */
    private static IColumn[] getDataColumns(IColumn[] columns, IData data)
    {
        List list = new ArrayList();
        for (int i = 0; i < columns.length; i++)
        {
            // A column counts when data has a key for it, ignoring case, even if that key maps to
            // null.
            if (getDataKey(columns[i], data) != null)
                list.add(columns[i]);
        }
        return (IColumn[]) list.toArray(new IColumn[0]);
    }

    /**
     * 取数据中有的非条件字段
     */
    private static IColumn[] getSetColumns(IColumn[] columns, IColumn[] keycolumns, IData data)
    {
        List keylist = Arrays.asList(keycolumns);
        List list = new ArrayList();
        // contains relies on identity because ColumnInfo does not override equals; this works
        // because keycolumns holds the same objects taken from columns.
        IColumn[] datacolumns = getDataColumns(columns, data);
        for (int i = 0; i < datacolumns.length; i++)
        {
            if (!keylist.contains(datacolumns[i]))
                list.add(datacolumns[i]);
        }
        return (IColumn[]) list.toArray(new IColumn[0]);
    }

    /**
     * 取条件字段, keys为null时取主键
     */
    private static IColumn[] getKeyColumns(String table_name, IColumn[] columns, String[] keys)
    {
        List list = new ArrayList();
        // Just one of the two loops runs: null keys take each primary key column in table order;
        // otherwise each named key is looked up, ignoring case, in the order given.
        for (int i = 0; keys == null && i < columns.length; i++)
        {
            if (columns[i].isKey())
                list.add(columns[i]);
        }
        for (int i = 0; keys != null && i < keys.length; i++)
        {
            IColumn column = null;
            for (int j = 0; j < columns.length; j++)
            {
                if (columns[j].getColumnName().equalsIgnoreCase(keys[i]))
                    column = columns[j];
            }
            if (column == null)
                Common.getInstance().error("column " + keys[i] + " not exist in " + table_name);
            list.add(column);
        }
        // An empty result, from a table with no primary key or an empty keys array, is reported as
        // a missing primary key.
        if (list.size() == 0)
            Common.getInstance().error("table " + table_name + " has no primary key");
        return (IColumn[]) list.toArray(new IColumn[0]);
    }

    /**
     * 字段在数据中的键名(不分大小写), 没有时为null
     */
    private static String getDataKey(IColumn column, IData data)
    {
        // The exact name is tried first; otherwise the first data name that matches, ignoring
        // case, is returned in the spelling data uses.
        if (data.containsKey(column.getColumnName()))
            return column.getColumnName();
        String[] names = data.getNames();
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equalsIgnoreCase(column.getColumnName()))
                return names[i];
        }
        return null;
    }

    /**
     * 按字段顺序取数据中的值, 长文本(类型-1)包成ColumnObject
     */
    private static Parameter getParameter(IColumn[] columns, IData data)
    {
        Parameter param = new Parameter();
        for (int i = 0; i < columns.length; i++)
        {
            String key = getDataKey(columns[i], data);
            Object value = key == null ? null : data.get(key);
            // Null values stay bare; non-null values of LONGVARCHAR columns are wrapped in
            // ColumnObject with that type.
            if (value != null && columns[i].getColumnType() == Types.LONGVARCHAR)
                value = new ColumnObject(value, Types.LONGVARCHAR);
            // Each column adds exactly one value, null when data lacks it, so the number of values
            // always equals the number of ? marks for these columns.
            param.add(value);
        }
        return param;
    }

    /**
     * 每行一组参数
     */
    private static Parameter[] getParameters(IColumn[] columns, IDataset dataset)
    {
        Parameter[] params = new Parameter[dataset.size()];
        for (int i = 0; i < params.length; i++)
            params[i] = getParameter(columns, dataset.getData(i));
        return params;
    }

    private static String getInsertSql(String table_name, IColumn[] columns)
    {
        StringBuffer sql = new StringBuffer();
        sql.append("insert into " + table_name + " (");
        // For table T with columns ID and NAME this gives insert into T (ID, NAME) values (?, ?).
        for (int i = 0; i < columns.length; i++)
            sql.append((i == 0 ? "" : ", ") + columns[i].getColumnName());
        sql.append(") values (" + getMarks(columns.length) + ")");
        return sql.toString();
    }

    private static String getUpdateSql(String table_name, IColumn[] columns, IColumn[] keycolumns)
    {
        StringBuffer sql = new StringBuffer();
        sql.append("update " + table_name + " set ");
        // SET marks come first and WHERE marks after, the order in which getObjectsByUpdate
        // appends parameters.
        for (int i = 0; i < columns.length; i++)
            sql.append((i == 0 ? "" : ", ") + columns[i].getColumnName() + " = ?");
        sql.append(getWhereSql(keycolumns));
        return sql.toString();
    }

    private static String getWhereSql(IColumn[] keycolumns)
    {
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < keycolumns.length; i++)
            sql.append((i == 0 ? " where " : " and ") + keycolumns[i].getColumnName() + " = ?");
        return sql.toString();
    }

    private static String getMarks(int count)
    {
        StringBuffer marks = new StringBuffer();
        // A count of 3 gives ?, ?, ? and a count of 0 gives an empty string.
        for (int i = 0; i < count; i++)
            marks.append(i == 0 ? "?" : ", ?");
        return marks.toString();
    }
}
