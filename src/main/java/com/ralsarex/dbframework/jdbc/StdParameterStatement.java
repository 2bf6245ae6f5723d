/*
 * Turns SQL written with :NAME placeholders into a JDBC PreparedStatement and binds values to it
 * by name from IData maps. Each constructor calls parseSql once, which rewrites every placeholder
 * outside quotes as ? and records the names in order in the shared names list. executeQuery and
 * executeUpdate bind the single param map; executeBatch binds each row of params in turn and adds
 * it to the batch. Binding always goes through setParameters, which walks names by position, so a
 * name used twice fills two positions from the same key.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * sql预编译语句,标准JDBC实现的按名绑定(:NAME), 与OracleParameterStatement对应
 */
public class StdParameterStatement implements IStatement
{
    /**
     * the logger
     */
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * the statement
     */
    private PreparedStatement statement;

    /**
     * the SQL
     */
    private String sql;

    /**
     * 按出现顺序的参数名
     */
    private List names = new ArrayList();

    /**
     * the DATA
     */
    private IData param;

    /**
     * the DATAS
     */
    private IDataset params;

    /**
     * 根据:NAME指定参数
     * 
     * @param conn
     *            连接
     * @param sql
     *            SQL语句
     * @param param
     *            参数
     * @exception Exception
     */
    public StdParameterStatement(Connection conn, String sql, IData param) throws Exception
    {
        this.sql = sql;
        this.param = param;
        // parseSql fills names as a side effect while producing the ?-form that JDBC needs; the
        // original sql is kept only for logging and getSql.
        statement = conn.prepareStatement(parseSql(sql, names));
    }

    /**
     * 根据:NAME指定参数
     * 
     * @param conn
     *            连接
     * @param sql
     *            SQL语句
     * @param param
     *            参数
     * @param resultSetType
     *            结果集类型
     * @param resultSetConcurrency
     *            结果集并发类型
     * @exception Exception
     */
    public StdParameterStatement(Connection conn, String sql, IData param, int resultSetType,
            int resultSetConcurrency) throws Exception
    {
        this.sql = sql;
        this.param = param;
        // Same as the basic constructor, but the result set type and concurrency are passed
        // through to prepareStatement unchanged.
        statement = conn.prepareStatement(parseSql(sql, names), resultSetType,
                resultSetConcurrency);
    }

    /**
     * 根据:NAME指定批量参数, 每行一组
     * 
     * @param conn
     *            连接
     * @param sql
     *            SQL语句
     * @param params
     *            参数
     * @exception Exception
     */
    public StdParameterStatement(Connection conn, String sql, IDataset params) throws Exception
    {
        this.sql = sql;
        this.params = params;
        // This form leaves param null, so executeQuery or executeUpdate on it would bind every
        // name as SQL NULL.
        statement = conn.prepareStatement(parseSql(sql, names));
    }

    /**
     * 把引号外的:NAME换成?, 参数名按出现顺序放入names
     * 
     * @param sql
     *            SQL语句
     * @param names
     *            参数名
     * @return 换成?后的SQL语句
     */
    static String parseSql(String sql, List names)
    {
        StringBuffer buf = new StringBuffer();
        // quote holds the opening quote character while inside a quoted run and 0 outside it; the
        // run ends at the next identical character, so a doubled '' closes and reopens at once and
        // the quoted text is copied unchanged.
        char quote = 0;
        int i = 0;
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            if (quote != 0)
            {
                if (c == quote)
                    quote = 0;
            }
            else if (c == '\'' || c == '"' || c == '`')
            {
                quote = c;
            }
            else if (c == ':' && i + 1 < sql.length() && isNameChar(sql.charAt(i + 1)))
            {
                // Example: "WHERE ID = :USER_ID AND X = ':Y'" adds USER_ID to names and yields
                // "WHERE ID = ? AND X = ':Y'"; a colon not followed by a name character, as in
                // ":=", is copied as is.
                int end = i + 1;
                while (end < sql.length() && isNameChar(sql.charAt(end)))
                    end++;
                names.add(sql.substring(i + 1, end));
                buf.append('?');
                // Jump past the whole name; continue skips the append and i++ at the bottom, which
                // would otherwise copy the name's last character.
                i = end;
                continue;
            }
            buf.append(c);
            i++;
        }
        return buf.toString();
    }

    private static boolean isNameChar(char c)
    {
        // Character.isLetterOrDigit accepts non-ASCII letters as well, so a placeholder name ends
        // at the first space, operator or punctuation mark.
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * 取SQL语句
     */
    public String getSql() throws Exception
    {
        return sql;
    }

    /**
     * 取Statement
     */
    public Statement getStatement() throws Exception
    {
        return statement;
    }

    /**
     * 执行查询
     */
    public ResultSet executeQuery() throws Exception
    {
        // The debug output is guarded so the string concatenation is only paid for when debug
        // logging is on.
        if (log.isDebugEnabled())
            log.debug("SQL " + sql);

        if (log.isDebugEnabled())
            log.debug("PARAM " + param);

        // 参数绑定
        setParameters(statement, param);

        try
        {
            // beginTime is read just before execution so the timing passed to DaoHelper covers the
            // database call only, not the binding.
            long beginTime = System.currentTimeMillis();
            ResultSet result = statement.executeQuery();
            DaoHelper.getExecuteTimeBySql(log, beginTime);
            return result;
        }
        catch (SQLException e)
        {
            // On failure the original :NAME text is logged, then the same SQLException is rethrown
            // for the caller to handle.
            log.error("ERROR SQL " + sql);
            throw e;
        }
    }

    /**
     * 执行更新
     */
    public int executeUpdate() throws Exception
    {
        // Mirrors executeQuery: log, bind the single param map, then time the call; the result is
        // the driver's update count.
        if (log.isDebugEnabled())
            log.debug("SQL " + sql);

        if (log.isDebugEnabled())
            log.debug("PARAM " + param);

        // 参数绑定
        setParameters(statement, param);

        try
        {
            long beginTime = System.currentTimeMillis();
            int result = statement.executeUpdate();
            DaoHelper.getExecuteTimeBySql(log, beginTime);
            return result;
        }
        catch (SQLException e)
        {
            log.error("ERROR SQL " + sql);
            throw e;
        }
    }

    /**
     * 执行批量
     */
    public int[] executeBatch() throws Exception
    {
        // An empty dataset returns an empty array without binding or executing anything.
        if (params.size() == 0)
            return new int[0];

        if (log.isDebugEnabled())
            log.debug("Batch SQL " + sql);

        // Each row rewrites every position before addBatch, so a key missing from one row becomes
        // NULL instead of keeping the previous row's value.
        for (int i = 0; i < params.size(); i++)
        {
            // 参数绑定
            setParameters(statement, (IData) params.get(i));

            if (log.isDebugEnabled())
                log.debug("Batch PARAM " + params.get(i));

            statement.addBatch();
        }

        try
        {
            long beginTime = System.currentTimeMillis();
            int[] result = statement.executeBatch();
            DaoHelper.getExecuteTimeBySql(log, beginTime);
            return result;
        }
        catch (SQLException e)
        {
            // The batch error logs only the SQL; the row that failed is not identified here.
            log.error("ERROR Batch SQL " + sql);
            throw e;
        }
    }

    /**
     * 关闭
     */
    public void close() throws Exception
    {
        statement.close();
    }

    /**
     * 按名绑定参数, 数据中没有的名字绑定为null
     * 
     * @param statement
     *            预编译语句
     * @param param
     *            参数
     * @exception Exception
     */
    public void setParameters(PreparedStatement statement, IData param) throws Exception
    {
        // JDBC positions start at 1, hence i + 1; a null map, a missing key or a null value are
        // all bound with setNull as VARCHAR, and the statement passed in must come from the same
        // SQL that produced names.
        for (int i = 0; i < names.size(); i++)
        {
            Object value = param == null ? null : param.get(names.get(i));
            if (value == null)
                statement.setNull(i + 1, Types.VARCHAR);
            else statement.setObject(i + 1, value);
        }
    }
}
