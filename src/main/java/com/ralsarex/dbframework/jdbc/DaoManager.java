package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.DatasetResult;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseFactory;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.BaseData;
import com.ralsarex.webframework.util.file.FileMan;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/** 数据库基本操作 **/

public class DaoManager
{

    /** 日志记录 **/
    protected Logger log = Logger.getLogger(getClass());
    /** 公共方法 **/
    protected Common common = Common.getInstance();
    /** 数据库连接对象 **/
    protected BaseData bd;
    /** 连接名称 **/
    private String connName;

    /** 连接对象 **/
    private Connection[] conns;

    /**
     * 基本构造函数
     * 
     * @param conn
     *            连接对象
     * @throws Exception
     *             非法异常
     */
    public DaoManager(Connection conn) throws Exception
    {
        // A single connection becomes a one-element array, so the single and batch methods share
        // conns.
        conns = new Connection[]
        { conn };
    }

    /**
     * 基本构造函数
     * 
     * @param conns
     *            连接对象
     * @throws Exception
     *             非法异常
     */
    public DaoManager(Connection[] conns) throws Exception
    {
        // The array itself is kept as given. getConn may replace its first element.
        this.conns = conns;
    }

    /**
     * 基本构造函数
     * 
     * @param bd
     *            数据库连接对象
     * @throws Exception
     *             非法异常
     */
    public DaoManager(BaseData bd) throws Exception
    {
        this.bd = bd;
        // The connection is taken once, when the object is built. getConn asks bd again only if it
        // is null or closed.
        this.conns = new Connection[]
        { bd.getDBConn() };
    }

    /**
     * 基本构造函数
     * 
     * @param bd
     *            数据源连接对象
     * @param connName
     *            连接名称
     * @throws Exception
     *             非法异常
     */
    public DaoManager(BaseData bd, String connName) throws Exception
    {
        this.bd = bd;
        // The name is kept so that getConn reopens the same named connection.
        this.conns = new Connection[]
        { bd.getDBConn(connName) };
        this.connName = connName;
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet rs = dao.executeQuery(sql); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    private ResultSet executeQuery(Connection conn, String sql) throws Exception
    {
        // DB2 gets a scrollable, read-only cursor. Every other value uses the default
        // statement.
        int dbType = DaoHelper.getDatabase();
        IStatement statement = null;
        if (BaseFactory.DATABASE_TYPE_ORACLE == dbType)
            statement = new SimpleStatement(conn, sql);
        else if (BaseFactory.DATABASE_TYPE_DB2 == dbType)
            statement = new SimpleStatement(conn, sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
        else
            statement = new SimpleStatement(conn, sql);
        // The statement stays open. The caller must close it through rs.getStatement().close().
        return statement.executeQuery();
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet rs = dao.executeQuery(sql); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param sql
     *            SQL 语句
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    public ResultSet executeQuery(String sql) throws Exception
    {
        return executeQuery(getConn(), sql);
    }

    /**
     * 执行批量查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet[] rs = dao.executeQuerys(sql); <br>
     * ... <br>
     * for(int i=0;i<rs.length;i++)<br>
     * rs[i].getStatement().close();
     * 
     * @param sql
     *            SQL 语句
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    public ResultSet[] executeQuerys(String sql) throws Exception
    {
        // Runs the same SQL on every connection in the constructor's order. The result at i
        // belongs to conns[i], and every returned statement must be closed by the caller.
        ResultSet[] rss = new ResultSet[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeQuery(conns[i], sql);
        }
        return rss;
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet rs = dao.executeQuery(sql, param); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    private ResultSet executeQuery(Connection conn, String sql, Parameter param) throws Exception
    {
        // Same cursor choice as the plain query: scrollable only for DB2.
        int dbType = DaoHelper.getDatabase();
        IStatement statement = null;
        if (BaseFactory.DATABASE_TYPE_ORACLE == dbType)
            statement = new ParameterStatement(conn, sql, param);
        else if (BaseFactory.DATABASE_TYPE_DB2 == dbType)
            statement = new ParameterStatement(conn, sql, param, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
        else
            statement = new ParameterStatement(conn, sql, param);
        return statement.executeQuery();
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet rs = dao.executeQuery(sql, param); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    public ResultSet executeQuery(String sql, Parameter param) throws Exception
    {
        return executeQuery(getConn(), sql, param);
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet[] rs = dao.executeQuerys(sql, param); <br>
     * ... <br>
     * for(int i=0;i<rs.length;i++)<br>
     * rs[i].getStatement().close();
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    public ResultSet[] executeQuerys(String sql, Parameter param) throws Exception
    {
        ResultSet[] rss = new ResultSet[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeQuery(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet rs = dao.executeQuery(sql, param); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    private ResultSet executeQuery(Connection conn, String sql, IData param) throws Exception
    {
        // Same cursor choice, for IData parameters.
        int dbType = DaoHelper.getDatabase();
        IStatement statement = null;
        if (BaseFactory.DATABASE_TYPE_ORACLE == dbType)
            statement = new StdParameterStatement(conn, sql, param);
        else if (BaseFactory.DATABASE_TYPE_DB2 == dbType)
            statement = new StdParameterStatement(conn, sql, param,
                    ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        else
            statement = new StdParameterStatement(conn, sql, param);
        return statement.executeQuery();
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet rs = dao.executeQuery(sql, param); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    public ResultSet executeQuery(String sql, IData param) throws Exception
    {
        return executeQuery(getConn(), sql, param);
    }

    /**
     * 执行查询操作 支持所有类型数据库<br>
     * 使用该方法需要由使用者关闭结果集和语句对象, 例如: <br>
     * ResultSet[] rs = dao.executeQuerys(sql, param); <br>
     * ... <br>
     * rs.getStatement().close();
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 结果集
     * @throws Exception
     *             非法异常
     */
    public ResultSet[] executeQuerys(String sql, IData param) throws Exception
    {
        ResultSet[] rss = new ResultSet[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeQuery(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int executeUpdate(Connection conn, String sql) throws Exception
    {
        // Updates close their statement themselves, unlike the queries, also when the update throws.
        IStatement statement = new SimpleStatement(conn, sql);
        int result;
        try
        {
            result = statement.executeUpdate();
        }
        finally
        {
            statement.close();
        }
        return result;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int executeUpdate(String sql) throws Exception
    {
        return executeUpdate(getConn(), sql);
    }

    /**
     * 执行批量修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeUpdates(String sql) throws Exception
    {
        // Each connection is updated in turn. If one throws, the earlier ones have already run,
        // and nothing is rolled back here.
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeUpdate(conns[i], sql);
        }
        return rss;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int executeUpdate(Connection conn, String sql, Object[] param) throws Exception
    {
        // The object array is wrapped in a Parameter and bound in order.
        return executeUpdate(conn, sql, new Parameter(param));
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int executeUpdate(String sql, Object[] param) throws Exception
    {
        return executeUpdate(getConn(), sql, param);
    }

    /**
     * 执行批量修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeUpdates(String sql, Object[] param) throws Exception
    {
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeUpdate(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int executeUpdate(Connection conn, String sql, Parameter param) throws Exception
    {
        IStatement statement = new ParameterStatement(conn, sql, param);
        int result;
        try
        {
            result = statement.executeUpdate();
        }
        finally
        {
            statement.close();
        }
        return result;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int executeUpdate(String sql, Parameter param) throws Exception
    {
        return executeUpdate(getConn(), sql, param);
    }

    /**
     * 执行批量修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeUpdates(String sql, Parameter param) throws Exception
    {
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeUpdate(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int executeUpdate(Connection conn, String sql, IData param) throws Exception
    {
        IStatement statement = new StdParameterStatement(conn, sql, param);
        int result;
        try
        {
            result = statement.executeUpdate();
        }
        finally
        {
            statement.close();
        }
        return result;
    }

    /**
     * 执行修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int executeUpdate(String sql, IData param) throws Exception
    {
        return executeUpdate(getConn(), sql, param);
    }

    /**
     * 执行批量修改操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeUpdates(String sql, IData param) throws Exception
    {
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeUpdate(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sqls
     *            SQL 语句
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] executeBatch(Connection conn, String[] sqls) throws Exception
    {
        // All SQL strings run as one batch, and the result holds one count per string.
        IStatement statement = new SimpleStatement(conn, sqls);
        int[] result;
        try
        {
            result = statement.executeBatch();
        }
        finally
        {
            statement.close();
        }
        return result;
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sqls
     *            SQL 语句
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeBatch(String[] sqls) throws Exception
    {
        return executeBatch(getConn(), sqls);
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sqls
     *            SQL 语句
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] executeBatchs(String[] sqls) throws Exception
    {
        // One result array per connection, in conns order.
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeBatch(conns[i], sqls);
        }
        return rss;
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] executeBatch(Connection conn, String sql, Parameter[] params) throws Exception
    {
        // One batch entry per Parameter, all for the same SQL.
        IStatement statement = new ParameterStatement(conn, sql, params);
        int[] result;
        try
        {
            result = statement.executeBatch();
        }
        finally
        {
            statement.close();
        }
        return result;
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeBatch(String sql, Parameter[] params) throws Exception
    {
        return executeBatch(getConn(), sql, params);
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] executeBatchs(String sql, Parameter[] params) throws Exception
    {
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeBatch(conns[i], sql, params);
        }
        return rss;
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @param batchCount
     *            批量操作最大数目
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeBatch(String sql, IDataset params, int batchCount) throws Exception
    {
        return executeBatch(getConn(), sql, params, batchCount);
    }

    /**
     * 批量执行操作 支持所有类型数据库, 每批最多 2000 条
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] executeBatch(Connection conn, String sql, IDataset params) throws Exception
    {
        // This overload uses batches of 2000 rows.
        return executeBatch(conn, sql, params, 2000);
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @param batchCount
     *            批量操作最大数目
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] executeBatch(Connection conn, String sql, IDataset params, int batchCount)
            throws Exception
    {
        int size = params.size();
        int index = 0;
        int[] result = new int[size];
        log.debug("batch data : " + params);
        // A zero or negative batch size would break the division below, so it falls back to the
        // same 2000 rows used by the overload without a batch count.
        if (batchCount <= 0)
        {
            log.debug("bad batch count, changed to 2000");
            batchCount = 2000;
        }
        // Number of groups rounded up. For example, with size 4500 and batchCount 2000 this is
        // 4500/2000 = 2, plus 1 for the remainder 500, giving 3.
        int groupCount = size / batchCount + (size % batchCount > 0 ? 1 : 0);
        // Stops once a group's start would reach size, so an empty dataset runs no statement and
        // returns an empty array.
        while (index <= groupCount && index * batchCount < size)
        {
            // The group covers rows start up to but not including end. For size 4500 and
            // batchCount 2000 the groups are 0–2000, 2000–4000 and 4000–4500.
            int start = index * batchCount;
            int end = (index + 1) * batchCount;
            // The first group starts at 0, and every later group starts at index * batchCount.
            start = start == 0 ? 0 : index == 0 ? start - 1 : start;
            // The last group is clipped to size, so the subList call never goes past the end of
            // params.
            end = end >= size ? size : end;
            IDataset param = new DatasetList(params.subList(start, end));
            IStatement statement = new StdParameterStatement(conn, sql, param);
            int[] res;
            try
            {
                res = statement.executeBatch();
            }
            finally
            {
                statement.close();
            }
            // Each group's counts are copied to their place in result by absolute row index, so
            // result[k] belongs to params row k.
            for (int i = 0; i < res.length; i++)
                result[start + i] = res[i];
            index++;
            log.debug("execute batch group from " + (start + 1) + " end " + end);
        }

        return result;
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] executeBatch(String sql, IDataset params) throws Exception
    {
        return executeBatch(getConn(), sql, params);
    }

    /**
     * 批量执行操作 支持所有类型数据库
     * 
     * @param sql
     *            SQL 语句
     * @param params
     *            参数对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] executeBatchs(String sql, IDataset params) throws Exception
    {
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = executeBatch(conns[i], sql, params);
        }
        return rss;
    }

    /**
     * 获取数据库系统日期 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @return 日期
     * @throws Exception
     *             非法异常
     */
    private String getSysDate(Connection conn) throws Exception
    {
        Timestamp time = getCurrentTime(conn);
        return time == null ? null : common.decodeTimestamp("yyyy-MM-dd",
                time);
    }

    /**
     * 获取数据库系统日期 支持所有类型数据库
     * 
     * @return 日期
     * @throws Exception
     *             非法异常
     */
    public String getSysDate() throws Exception
    {
        return getSysDate(getConn());
    }

    /**
     * 获取批量数据库系统日期 支持所有类型数据库
     * 
     * @return 日期
     * @throws Exception
     *             非法异常
     */
    public String[] getSysDates() throws Exception
    {
        String[] rss = new String[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getSysDate(conns[i]);
        }
        return rss;
    }

    /**
     * 获取数据库系统时间 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @return 日期
     * @throws Exception
     *             非法异常
     */
    private String getSysTime(Connection conn) throws Exception
    {
        Timestamp time = getCurrentTime(conn);
        return time == null ? null : common.decodeTimestamp("yyyy-MM-dd HH:mm:ss",
                time);
    }

    /**
     * 获取数据库系统时间 支持所有类型数据库
     * 
     * @return 日期
     * @throws Exception
     *             非法异常
     */
    public String getSysTime() throws Exception
    {
        return getSysTime(getConn());
    }

    /**
     * 获取批量数据库系统时间 支持所有类型数据库
     * 
     * @return 日期
     * @throws Exception
     *             非法异常
     */
    public String[] getSysTimes() throws Exception
    {
        String[] rss = new String[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getSysTime(conns[i]);
        }
        return rss;
    }

    /**
     * 获取数据库系统当前时间 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @return 日期时间
     * @throws Exception
     *             非法异常
     */
    private Timestamp getCurrentTime(Connection conn) throws Exception
    {
        // The database's own clock is read, not the JVM's, so every connection reports its server
        // time.
        ResultSet rs = executeQuery(conn, DaoHelper.getCurrentTimeSql());
        // If no row comes back the result is null, and getSysDate and getSysTime then return null
        // too.
        Timestamp time = rs.next() ? rs.getTimestamp(1) : null;
        // Closing the statement also releases the result set. The query methods leave this to the
        // caller.
        rs.getStatement().close();
        return time;
    }

    /**
     * 获取数据库系统当前时间 支持所有类型数据库
     * 
     * @return 日期时间
     * @throws Exception
     *             非法异常
     */
    public Timestamp getCurrentTime() throws Exception
    {
        return getCurrentTime(getConn());
    }

    /**
     * 获取数据库系统当前时间 支持所有类型数据库
     * 
     * @return 日期时间
     * @throws Exception
     *             非法异常
     */
    public Timestamp[] getCurrentTimes() throws Exception
    {
        Timestamp[] rss = new Timestamp[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getCurrentTime(conns[i]);
        }
        return rss;
    }

    /**
     * 获取数据库序列 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param eparchy_code
     *            区域代码
     * @param sequence
     *            序列名称
     * @return Sequence值
     * @throws Exception
     *             非法异常
     */
    private String getSequence(Connection conn, String eparchy_code, String sequence)
            throws Exception
    {
        // A null eparchy_code selects the sequence SQL without a region.
        ResultSet rs = executeQuery(conn,
                eparchy_code == null ? DaoHelper.getSequenceSql(sequence) : DaoHelper.getSequenceSql(
                        eparchy_code, sequence));
        String value = rs.next() ? rs.getString(1) : null;
        rs.getStatement().close();
        return value;
    }

    /**
     * 获取数据库序列 支持所有类型数据库
     * 
     * @param sequence
     *            序列名称
     * @return Sequence值
     * @throws Exception
     *             非法异常
     */
    public String getSequence(String sequence) throws Exception
    {
        return getSequence(getConn(), null, sequence);
    }

    /**
     * 获取批量数据库序列 支持所有类型数据库
     * 
     * @param sequence
     *            序列名称
     * @return Sequence值
     * @throws Exception
     *             非法异常
     */
    public String[] getSequences(String sequence) throws Exception
    {
        String[] rss = new String[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getSequence(conns[i], null, sequence);
        }
        return rss;
    }

    /**
     * 获取数据库序列 支持所有类型数据库
     * 
     * @param eparchy_code
     *            区域代码
     * @param sequence
     *            序列名称
     * @return Sequence值
     * @throws Exception
     *             非法异常
     */
    public String getSequence(String eparchy_code, String sequence) throws Exception
    {
        return getSequence(getConn(), eparchy_code, sequence);
    }

    /**
     * 获取批量数据库序列 支持所有类型数据库
     * 
     * @param eparchy_code
     *            区域代码
     * @param sequence
     *            序列名称
     * @return Sequence值
     * @throws Exception
     *             非法异常
     */
    public String[] getSequences(String eparchy_code, String sequence) throws Exception
    {
        String[] rss = new String[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getSequence(conns[i], eparchy_code, sequence);
        }
        return rss;
    }

    /**
     * 获取行数 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    private int getCount(Connection conn, String sql) throws Exception
    {
        // The helper wraps sql into a counting query, and the first column of the first row is the
        // count. With no row the count is 0.
        ResultSet rs = executeQuery(conn, DaoHelper.getCountSql(sql));
        int value = rs.next() ? rs.getInt(1) : 0;
        rs.getStatement().close();
        log.debug("getCount()=" + value);
        return value;
    }

    /**
     * 获取行数 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    public int getCount(String sql) throws Exception
    {
        return getCount(getConn(), sql);
    }

    /**
     * 获取批量行数 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    public int[] getCounts(String sql) throws Exception
    {
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getCount(conns[i], sql);
        }
        return rss;
    }

    /**
     * 获取行数 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    private int getCount(Connection conn, String sql, Parameter param) throws Exception
    {
        // With no parameters, the plain count query is used instead.
        if (param == null || param.size() == 0)
            return getCount(conn, sql);
        ResultSet rs = executeQuery(conn, DaoHelper.getCountSql(sql), param);
        int value = rs.next() ? rs.getInt(1) : 0;
        rs.getStatement().close();
        log.debug("getCount()=" + value);
        return value;
    }

    /**
     * 获取行数 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    public int getCount(String sql, Parameter param) throws Exception
    {
        return getCount(getConn(), sql, param);
    }

    /**
     * 获取批量行数 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    public int[] getCounts(String sql, Parameter param) throws Exception
    {
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getCount(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 获取行数 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    private int getCount(Connection conn, String sql, IData param) throws Exception
    {
        // Only null falls back to the plain count. An empty map still goes through the
        // parameterised statement.
        if (param == null)
            return getCount(conn, sql);
        ResultSet rs = executeQuery(conn, DaoHelper.getCountSql(sql), param);
        int value = rs.next() ? rs.getInt(1) : 0;
        rs.getStatement().close();
        log.debug("getCount()=" + value);
        return value;
    }

    /**
     * 获取行数 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    public int getCount(String sql, IData param) throws Exception
    {
        return getCount(getConn(), sql, param);
    }

    /**
     * 获取批量行数 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 行数
     * @throws Exception
     *             非法异常
     */
    public int[] getCounts(String sql, IData param) throws Exception
    {
        int[] rss = new int[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = getCount(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 插入数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean insert(Connection conn, String table_name, IData data) throws Exception
    {
        // The helper returns the INSERT SQL at index 0 and its Parameter at index 1, built from
        // the table and the fields in data.
        Object[] insobjs = DaoHelper.getObjectsByInsert(conn, table_name, data);
        int result = executeUpdate(conn, (String) insobjs[0], (Parameter) insobjs[1]);
        // True when at least one row was affected.
        return result != 0;
    }

    /**
     * 插入数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean insert(String table_name, IData data) throws Exception
    {
        return insert(getConn(), table_name, data);
    }

    /**
     * 插入批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] inserts(String table_name, IData data) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = insert(conns[i], table_name, data);
        }
        return rss;
    }

    /**
     * 批量插入数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] insert(Connection conn, String table_name, IDataset dataset) throws Exception
    {
        // An empty dataset returns null rather than an empty array, so callers must check for
        // null.
        if (dataset.size() == 0)
            return null;
        // For a dataset, index 1 holds one Parameter per row, which runs as one batch.
        Object[] insobjs = DaoHelper.getObjectsByInsert(conn, table_name, dataset);
        return executeBatch(conn, (String) insobjs[0], (Parameter[]) insobjs[1]);
    }

    /**
     * 批量插入数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] insert(String table_name, IDataset dataset) throws Exception
    {
        return insert(getConn(), table_name, dataset);
    }

    /**
     * 批量插入数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] inserts(String table_name, IDataset dataset) throws Exception
    {
        // An entry is null for a connection when the dataset was empty.
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = insert(conns[i], table_name, dataset);
        }
        return rss;
    }

    /**
     * 更新数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean update(Connection conn, String table_name, IData data) throws Exception
    {
        return update(conn, table_name, data, null);
    }

    /**
     * 更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean update(String table_name, IData data) throws Exception
    {
        return update(getConn(), table_name, data);
    }

    /**
     * 更新批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] updates(String table_name, IData data) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = update(conns[i], table_name, data);
        }
        return rss;
    }

    /**
     * 批量更新数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] update(Connection conn, String table_name, IDataset dataset) throws Exception
    {
        return update(conn, table_name, dataset, null);
    }

    /**
     * 批量更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] update(String table_name, IDataset dataset) throws Exception
    {
        return update(getConn(), table_name, dataset);
    }

    /**
     * 批量更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] updates(String table_name, IDataset dataset) throws Exception
    {
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = update(conns[i], table_name, dataset);
        }
        return rss;
    }

    /**
     * 更新数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean update(Connection conn, String table_name, IData data, String[] keys)
            throws Exception
    {
        return update(conn, table_name, data, keys, null);
    }

    /**
     * 更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean update(String table_name, IData data, String[] keys) throws Exception
    {
        return update(getConn(), table_name, data, keys);
    }

    /**
     * 更新批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] updates(String table_name, IData data, String[] keys) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = update(conns[i], table_name, data, keys);
        }
        return rss;
    }

    /**
     * 批量更新数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] update(Connection conn, String table_name, IDataset dataset, String[] keys)
            throws Exception
    {
        // Empty input returns null without touching the database.
        if (dataset.size() == 0)
            return null;
        Object[] updobjs = DaoHelper.getObjectsByUpdate(conn, table_name, dataset, keys);
        return executeBatch(conn, (String) updobjs[0], (Parameter[]) updobjs[1]);
    }

    /**
     * 批量更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] update(String table_name, IDataset dataset, String[] keys) throws Exception
    {
        return update(getConn(), table_name, dataset, keys);
    }

    /**
     * 批量更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] updates(String table_name, IDataset dataset, String[] keys) throws Exception
    {
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = update(conns[i], table_name, dataset, keys);
        }
        return rss;
    }

    /**
     * 更新数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean update(Connection conn, String table_name, IData data, String[] keys,
            String[] values) throws Exception
    {
        // The helper builds the UPDATE from data, using the keys and, when given, the values for
        // the WHERE part.
        Object[] updobjs = DaoHelper.getObjectsByUpdate(conn, table_name, data, keys, values);
        int result = executeUpdate(conn, (String) updobjs[0], (Parameter) updobjs[1]);
        return result != 0;
    }

    /**
     * 更新数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean update(String table_name, IData data, String[] keys, String[] values)
            throws Exception
    {
        return update(getConn(), table_name, data, keys, values);
    }

    /**
     * 更新批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] updates(String table_name, IData data, String[] keys, String[] values)
            throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = update(conns[i], table_name, data, keys, values);
        }
        return rss;
    }

    /**
     * 删除数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean delete(Connection conn, String table_name, IData data) throws Exception
    {
        return delete(conn, table_name, data, null);
    }

    /**
     * 删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean delete(String table_name, IData data) throws Exception
    {
        return delete(getConn(), table_name, data);
    }

    /**
     * 删除批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] deletes(String table_name, IData data) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = delete(conns[i], table_name, data);
        }
        return rss;
    }

    /**
     * 批量删除数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] delete(Connection conn, String table_name, IDataset dataset) throws Exception
    {
        return delete(conn, table_name, dataset, null);
    }

    /**
     * 批量删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] delete(String table_name, IDataset dataset) throws Exception
    {
        return delete(getConn(), table_name, dataset);
    }

    /**
     * 批量删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] deletes(String table_name, IDataset dataset) throws Exception
    {
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = delete(conns[i], table_name, dataset);
        }
        return rss;
    }

    /**
     * 删除数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean delete(Connection conn, String table_name, String[] keys, String[] values)
            throws Exception
    {
        // The keys and values are turned into a data object, and the same keys select the rows.
        return delete(conn, table_name, DaoHelper.getDataByKeys(keys, values), keys);
    }

    /**
     * 删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean delete(String table_name, String[] keys, String[] values) throws Exception
    {
        return delete(getConn(), table_name, keys, values);
    }

    /**
     * 删除批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] deletes(String table_name, String[] keys, String[] values) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = delete(conns[i], table_name, keys, values);
        }
        return rss;
    }

    /**
     * 删除数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean delete(Connection conn, String table_name, IData data, String[] keys)
            throws Exception
    {
        // The helper returns the DELETE SQL at index 0 and its Parameter at index 1.
        Object[] delobjs = DaoHelper.getObjectsByDelete(conn, table_name, data, keys);
        int result = executeUpdate(conn, (String) delobjs[0], (Parameter) delobjs[1]);
        return result != 0;
    }

    /**
     * 删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean delete(String table_name, IData data, String[] keys) throws Exception
    {
        return delete(getConn(), table_name, data, keys);
    }

    /**
     * 删除批量数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] deletes(String table_name, IData data, String[] keys) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = delete(conns[i], table_name, data, keys);
        }
        return rss;
    }

    /**
     * 批量删除数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private int[] delete(Connection conn, String table_name, IDataset dataset, String[] keys)
            throws Exception
    {
        // Empty input returns null without touching the database.
        if (dataset.size() == 0)
            return null;
        Object[] delobjs = DaoHelper.getObjectsByDelete(conn, table_name, dataset, keys);
        return executeBatch(conn, (String) delobjs[0], (Parameter[]) delobjs[1]);
    }

    /**
     * 批量删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[] delete(String table_name, IDataset dataset, String[] keys) throws Exception
    {
        return delete(getConn(), table_name, dataset, keys);
    }

    /**
     * 批量删除数据 支持所有类型数据库<br>
     * 
     * @param table_name
     *            表名
     * @param dataset
     *            数据集对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public int[][] deletes(String table_name, IDataset dataset, String[] keys) throws Exception
    {
        int[][] rss = new int[conns.length][];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = delete(conns[i], table_name, dataset, keys);
        }
        return rss;
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean save(Connection conn, String table_name, IData data) throws Exception
    {
        // With no keys, key selection is left to the helper, per the note on queryByPK.
        return save(conn, table_name, data, null);
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * ＊注意：不支持批量保存，<br>
     * ＊只保存返回状态，如果需要得到查询结果，没有必要使用该功能
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean save(String table_name, IData data) throws Exception
    {
        return save(getConn(), table_name, data);
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * ＊注意：不支持批量保存，<br>
     * ＊只保存返回状态，如果需要得到查询结果，没有必要使用该功能
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] saves(String table_name, IData data) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = save(conns[i], table_name, data);
        }
        return rss;
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean save(Connection conn, String table_name, IData data, String[] keys)
            throws Exception
    {
        return save(conn, table_name, data, keys, null);
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * ＊注意：不支持批量保存，<br>
     * ＊只保存返回状态，如果需要得到查询结果，没有必要使用该功能
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean save(String table_name, IData data, String[] keys) throws Exception
    {
        return save(getConn(), table_name, data, keys);
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * ＊注意：不支持批量保存，<br>
     * ＊只保存返回状态，如果需要得到查询结果，没有必要使用该功能
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] saves(String table_name, IData data, String[] keys) throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = save(conns[i], table_name, data, keys);
        }
        return rss;
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    private boolean save(Connection conn, String table_name, IData data, String[] keys,
            String[] values) throws Exception
    {
        // Without values the key values are taken from data itself. With values they come from the
        // keys/values pair.
        IData alldata = values == null ? queryByPK(conn, table_name, data, keys) : queryByPK(conn,
                table_name, keys, values);
        // Save only updates an existing row. When no row matches, it returns false and inserts
        // nothing.
        if (alldata == null)
            return false;
        // Fields passed in overwrite the stored ones, and fields not passed in keep their stored
        // values. The update therefore writes the whole merged row.
        alldata.putAll(data);
        return update(conn, table_name, alldata, keys, values);
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * ＊注意：不支持批量保存，<br>
     * ＊只保存返回状态，如果需要得到查询结果，没有必要使用该功能
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean save(String table_name, IData data, String[] keys, String[] values)
            throws Exception
    {
        return save(getConn(), table_name, data, keys, values);
    }

    /**
     * 保存数据 支持所有类型数据库<br>
     * ＊注意：不支持批量保存，<br>
     * ＊只保存返回状态，如果需要得到查询结果，没有必要使用该功能
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 修改结果
     * @throws Exception
     *             非法异常
     */
    public boolean[] saves(String table_name, IData data, String[] keys, String[] values)
            throws Exception
    {
        boolean[] rss = new boolean[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = save(conns[i], table_name, data, keys, values);
        }
        return rss;
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    private IData queryByPK(Connection conn, String table_name, IData data) throws Exception
    {
        return queryByPK(conn, table_name, data, null);
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    public IData queryByPK(String table_name, IData data) throws Exception
    {
        return queryByPK(getConn(), table_name, data);
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    public IData[] queryByPKs(String table_name, IData data) throws Exception
    {
        IData[] rss = new IData[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryByPK(conns[i], table_name, data);
        }
        return rss;
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    private IData queryByPK(Connection conn, String table_name, String[] keys, String[] values)
            throws Exception
    {
        // The keys and values are turned into a data object, and the same keys are used as the
        // lookup columns.
        return queryByPK(conn, table_name, DaoHelper.getDataByKeys(keys, values), keys);
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param table_name
     *            表名
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    public IData queryByPK(String table_name, String[] keys, String[] values) throws Exception
    {
        return queryByPK(getConn(), table_name, keys, values);
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param table_name
     *            表名
     * @param keys
     *            关键字段
     * @param values
     *            关键值域
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    public IData[] queryByPKs(String table_name, String[] keys, String[] values) throws Exception
    {
        IData[] rss = new IData[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryByPK(conns[i], table_name, keys, values);
        }
        return rss;
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param conn
     *            数据库对象
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    private IData queryByPK(Connection conn, String table_name, IData data, String[] keys)
            throws Exception
    {
        // The helper returns the SQL at index 0 and its Parameter at index 1.
        Object[] qryobjs = DaoHelper.getObjectsByQuery(conn, table_name, data, keys);
        IDataset dataset = queryList(conn, (String) qryobjs[0], (Parameter) qryobjs[1]);
        // Only the first matching row is returned, and null when nothing matches.
        return dataset.size() == 0 ? null : (IData) dataset.get(0);
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    public IData queryByPK(String table_name, IData data, String[] keys) throws Exception
    {
        return queryByPK(getConn(), table_name, data, keys);
    }

    /**
     * 根据主键获取数据 支持所有类型数据库<br>
     * 注意：缺省主键利用前面所替换的缺省字段
     * 
     * @param table_name
     *            表名
     * @param data
     *            数据对象
     * @param keys
     *            关键字段
     * @return 关联数据
     * @throws Exception
     *             非法异常
     */
    public IData[] queryByPKs(String table_name, IData data, String[] keys) throws Exception
    {
        IData[] rss = new IData[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryByPK(conns[i], table_name, data, keys);
        }
        return rss;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset queryList(Connection conn, String sql) throws Exception
    {
        ResultSet rs = executeQuery(conn, sql);
        // The rows are copied into the dataset before the statement is closed, which also closes
        // the result set.
        IDataset dataset = new DatasetResult(rs);
        rs.getStatement().close();
        return dataset;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset queryList(String sql) throws Exception
    {
        return queryList(getConn(), sql);
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset[] queryLists(String sql) throws Exception
    {
        IDataset[] rss = new IDataset[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryList(conns[i], sql);
        }
        return rss;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset queryList(Connection conn, String sql, Parameter param) throws Exception
    {
        // An empty or null Parameter runs the plain statement.
        if (param == null || param.size() == 0)
            return queryList(conn, sql);
        ResultSet rs = executeQuery(conn, sql, param);
        IDataset dataset = new DatasetResult(rs);
        rs.getStatement().close();
        return dataset;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset queryList(String sql, Parameter param) throws Exception
    {
        return queryList(getConn(), sql, param);
    }

    /**
     * 查找批量数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            参数对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset[] queryLists(String sql, Parameter param) throws Exception
    {
        IDataset[] rss = new IDataset[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryList(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset queryList(Connection conn, String sql, IData param) throws Exception
    {
        // Only a null map takes the plain path, while an empty map is still bound.
        if (param == null)
            return queryList(conn, sql);
        ResultSet rs = executeQuery(conn, sql, param);
        IDataset dataset = new DatasetResult(rs);
        rs.getStatement().close();
        return dataset;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset queryList(String sql, IData param) throws Exception
    {
        return queryList(getConn(), sql, param);
    }

    /**
     * 查找批量数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset[] queryLists(String sql, IData param) throws Exception
    {
        IDataset[] rss = new IDataset[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryList(conns[i], sql, param);
        }
        return rss;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            Parameter 参数对象
     * @param pagination
     *            分页对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset queryList(Connection conn, String sql, Parameter param, Pagination pagination)
            throws Exception
    {
        // Count-only mode returns a single row whose X_SELCOUNT holds the row count as a string,
        // and runs no data query.
        if (pagination != null && pagination.isOnlyCount())
        {
            IDataset dataset = new DatasetList();
            IData data = new DataMap();
            data.put("X_SELCOUNT", String.valueOf(getCount(conn, sql, param)));
            dataset.add(data);
            return dataset;
        }
        boolean isrange = pagination != null && pagination.isRange();
        // The total is only computed for range queries. It comes from a count query when the
        // pagination asks for one, and otherwise from the count the pagination already carries.
        // Without a range the count stays 0.
        int count = isrange ? pagination.isNeedCount() ? getCount(conn, sql, param) : pagination
                .getCount() : 0;
        boolean isbatch = pagination != null && pagination.isBatch();
        // Batch mode reads all rows page by page using the count above. The page size is the
        // pagination size, and the start position is not used.
        if (isbatch)
            return getTotalDataset(conn, sql, param, count, pagination.getSize());
        if (isrange)
        {
            // getPagingSql needs a parameter object it can work with, so a null param is replaced
            // by an empty one.
            param = (param == null) ? new Parameter() : param;
            // Rows from start to start+size. For example, start 20 and size 10 asks for rows 20 to
            // 30.
            sql = DaoHelper.getPagingSql(sql, param, pagination.getStart(), pagination.getStart()
                    + pagination.getSize());
        }
        // The cast relies on the non-paged queryList always returning a DatasetResult.
        DatasetResult dataset = (DatasetResult) queryList(conn, sql, param);
        // Records the total row count on the dataset, which stays 0 when no range was requested.
        dataset.setCount(count);
        return dataset;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            Parameter 参数对象
     * @param pagination
     *            分页对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset queryList(String sql, Parameter param, Pagination pagination) throws Exception
    {
        return queryList(getConn(), sql, param, pagination);
    }

    /**
     * 查找批量数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            Parameter 参数对象
     * @param pagination
     *            分页对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset[] queryLists(String sql, Parameter param, Pagination pagination)
            throws Exception
    {
        IDataset[] rss = new IDataset[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryList(conns[i], sql, param, pagination);
        }
        return rss;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @param pagination
     *            分页对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset queryList(Connection conn, String sql, IData param, Pagination pagination)
            throws Exception
    {
        // Same flow as the Parameter version, but with an IData parameter map.
        if (pagination != null && pagination.isOnlyCount())
        {
            IDataset dataset = new DatasetList();
            IData data = new DataMap();
            data.put("X_SELCOUNT", String.valueOf(getCount(conn, sql, param)));
            dataset.add(data);
            return dataset;
        }
        boolean isrange = pagination != null && pagination.isRange();
        int count = isrange ? pagination.isNeedCount() ? getCount(conn, sql, param) : pagination
                .getCount() : 0;
        boolean isbatch = pagination != null && pagination.isBatch();
        if (isbatch)
            return getTotalDataset(conn, sql, param, count, pagination.getSize());
        if (isrange)
        {
            // getPagingSql needs a parameter map, so a null one is replaced by an empty DataMap.
            param = (param == null) ? new DataMap() : param;
            sql = DaoHelper.getPagingSql(sql, param, pagination.getStart(), pagination.getStart()
                    + pagination.getSize());
        }
        DatasetResult dataset = (DatasetResult) queryList(conn, sql, param);
        dataset.setCount(count);
        return dataset;
    }

    /**
     * 查找数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @param pagination
     *            分页对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset queryList(String sql, IData param, Pagination pagination) throws Exception
    {
        return queryList(getConn(), sql, param, pagination);
    }

    /**
     * 查找批量数据列表 支持所有类型数据库<br>
     * 
     * @param sql
     *            SQL 语句
     * @param param
     *            IData 参数对象
     * @param pagination
     *            分页对象
     * @return 数据集
     * @throws Exception
     *             非法异常
     */
    public IDataset[] queryLists(String sql, IData param, Pagination pagination) throws Exception
    {
        IDataset[] rss = new IDataset[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = queryList(conns[i], sql, param, pagination);
        }
        return rss;
    }

    /**
     * 调用方法 支持所有类型数据库<br>
     * 
     * @param conn
     *            数据库对象
     * @param name
     *            方法名
     * @param paramNames
     *            参数名
     * @param params
     *            参数值数据
     * @param returnType
     *            返回参数类型
     * @return 返回值
     * @throws Exception
     *             非法异常
     */
    private Object callFunc(Connection conn, String name, String[] paramNames, IData params,
            int returnType) throws Exception
    {
        return DaoHelper.callFunc(conn, name, paramNames, params, returnType);
    }

    /**
     * 调用方法 支持所有类型数据库
     * 
     * @param name
     *            方法名
     * @param paramNames
     *            参数名
     * @param params
     *            参数值数据
     * @param returnType
     *            返回参数类型
     * @return 返回值
     * @throws Exception
     *             非法异常
     */
    public Object callFunc(String name, String[] paramNames, IData params, int returnType)
            throws Exception
    {
        return callFunc(getConn(), name, paramNames, params, returnType);
    }

    /**
     * 批量调用方法 支持所有类型数据库
     * 
     * @param name
     *            方法名
     * @param paramNames
     *            参数名
     * @param params
     *            参数值数据
     * @param returnType
     *            返回参数类型
     * @return 返回值
     * @throws Exception
     *             非法异常
     */
    public Object[] callFuncs(String name, String[] paramNames, IData params, int returnType)
            throws Exception
    {
        Object[] rss = new Object[conns.length];
        for (int i = 0; i < rss.length; i++)
        {
            rss[i] = callFunc(conns[i], name, paramNames, params, returnType);
        }
        return rss;
    }

    /**
     * 执行过程 支持所有类型数据库
     * 
     * @param conn
     *            数据库对象
     * @param name
     *            方法名
     * @param paramNames
     *            参数名
     * @param params
     *            参数值数据
     * @throws Exception
     *             非法异常
     */
    private void callProc(Connection conn, String name, String[] paramNames, IData params)
            throws Exception
    {
        DaoHelper.callProc(conn, name, paramNames, params);
    }

    /**
     * 执行过程 支持所有类型数据库
     * 
     * @param name
     *            方法名
     * @param paramNames
     *            参数名
     * @param params
     *            参数值数据
     * @throws Exception
     *             非法异常
     */
    public void callProc(String name, String[] paramNames, IData params) throws Exception
    {
        callProc(getConn(), name, paramNames, params);
    }

    /**
     * 批量执行过程 支持所有类型数据库
     * 
     * @param name
     *            方法名
     * @param paramNames
     *            参数名
     * @param params
     *            参数值数据
     * @throws Exception
     *             非法异常
     */
    public void callProcs(String name, String[] paramNames, IData params) throws Exception
    {
        // Runs the procedure on each connection in order. A failure stops the loop, and the
        // connections already done keep their changes.
        for (int i = 0; i < conns.length; i++)
        {
            callProc(conns[i], name, paramNames, params);
        }
    }

    /**
     * 批量查找数据集对象的序列化设置
     * 
     * @param dataset
     *            数据集对象
     * @param pageCount
     *            批量页数
     * @param pageSize
     *            批量页长
     * @throws Exception
     *             非法异常
     */
    private void setDatasetSerializable(IDataset dataset, int pageCount, int pageSize)
            throws Exception
    {
        dataset.setSerializable(true);
        dataset.setBatchSerializable(true);
        // The files live under the configured upload path plus the subdirectory FileMan returns
        // for "5". The id below makes a separate directory for each dataset.
        dataset.setSerializablePath(common.getProperty("project/uploadpath") + "/"
                + FileMan.getUploadPath("5"));
        // A unique name keeps concurrent batch queries from writing into the same page directory.
        dataset.setSerializableId(BaseFactory.getUniqeName());
        dataset.setBatchPageCount(pageCount);
        dataset.setBatchPageSize(pageSize);
        File file = new File(dataset.getSerializablePath() + "/" + dataset.getSerializableId());

        // The directory must exist before getTotalDataset writes page files into it.
        if (!file.exists())
        {
            file.mkdir();
        }
    }

    /**
     * 查询全部记录集对象
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            查询语句
     * @param param
     *            查询参数
     * @param rowCount
     *            总记录数
     * @param maxPageSize
     *            最大页长
     * @return 总数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset getTotalDataset(Connection conn, String sql, Parameter param, int rowCount,
            int maxPageSize) throws Exception
    {
        IDataset dataset = new DatasetList();
        // Rounds up. For example, 45 rows with a page size of 20 gives ceil(2.25) = 3 pages, and 0
        // rows gives 0 pages and an empty dataset.
        int pageCount = (int) Math.ceil((double) rowCount / maxPageSize);
        // A result that fits in one page stays in memory. Larger results are marked serializable
        // so that each page goes to its own file.
        if (pageCount > 1)
            setDatasetSerializable(dataset, pageCount, maxPageSize);

        for (int i = 0; i < pageCount; i++)
        {
            // Each page gets a fresh copy of the parameters, because getPagingSql receives the
            // parameter object along with the SQL and the caller's param must stay unchanged
            // across pages.
            Parameter subparam = new Parameter();
            if (param != null)
                subparam.addAll(param);
            // Page i covers rows i*maxPageSize to (i+1)*maxPageSize. With a page size of 20, page
            // 2 asks for rows 40 to 60.
            String subsql = DaoHelper.getPagingSql(sql, subparam, i * maxPageSize, i * maxPageSize
                    + maxPageSize);
            IDataset subset = queryList(conn, subsql, subparam);
            if (dataset.isSerializable())
            {
                // The page file is named by its index inside the directory created in
                // setDatasetSerializable, so pages can be found again as 0..pageCount-1.
                FileMan.writeObject(dataset.getSerializablePath() + "/" + dataset.getSerializableId() + "/" + i, subset);
            }
            else dataset.addAll(queryList(conn, subsql, subparam));
        }
        return dataset;
    }

    /**
     * 查询全部记录集对象
     * 
     * @param conn
     *            数据库对象
     * @param sql
     *            查询语句
     * @param param
     *            查询参数
     * @param rowCount
     *            总记录数
     * @param maxPageSize
     *            最大页长
     * @return 总数据集
     * @throws Exception
     *             非法异常
     */
    private IDataset getTotalDataset(Connection conn, String sql, IData param, int rowCount,
            int maxPageSize) throws Exception
    {
        IDataset dataset = new DatasetList();
        // Same page arithmetic as the Parameter version: 45 rows at 20 per page gives 3 pages.
        int pageCount = (int) Math.ceil((double) rowCount / maxPageSize);
        if (pageCount > 1)
            setDatasetSerializable(dataset, pageCount, maxPageSize);

        for (int i = 0; i < pageCount; i++)
        {
            // Fresh copy per page, so paging values added by getPagingSql do not build up in the
            // caller's param.
            IData subparam = new DataMap();
            if (param != null)
                subparam.putAll(param);
            // Page i covers rows i*maxPageSize to (i+1)*maxPageSize.
            String subsql = DaoHelper.getPagingSql(sql, subparam, i * maxPageSize, i * maxPageSize
                    + maxPageSize);
            IDataset subset = queryList(conn, subsql, subparam);
            if (dataset.isSerializable())
            {
                FileMan.writeObject(dataset.getSerializablePath() + "/" + dataset.getSerializableId() + "/" + i, subset);
            }
            else dataset.addAll(queryList(conn, subsql, subparam));
        }
        return dataset;
    }

    /**
     * 获得数据库连接对象
     * 
     * @return 连接对象
     * @throws Exception
     *             非法异常
     */
    private Connection getConn() throws Exception
    {
        // Only the first connection is checked and reopened here; the other entries of conns are
        // used as given by the batch methods. Reopening goes through bd, using connName when one
        // was given, so it needs one of the BaseData constructors.
        if (conns[0] == null || conns[0].isClosed())
        {
            if (connName != null)
                conns[0] = bd.getDBConn(connName);
            else conns[0] = bd.getDBConn();
        }
        // Every single-connection public method comes through here, so those calls always run
        // against conns[0].
        return conns[0];
    }
}
