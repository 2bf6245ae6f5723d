/*
 * Runs one SQL statement through a JDBC PreparedStatement whose "?" placeholders are bound by
 * position from a Parameter list. The statement is prepared in the constructor. executeQuery and
 * executeUpdate bind the single Parameter, while executeBatch binds each Parameter of the array in
 * turn and adds it to the batch. Values wrapped in ColumnObject carry their own SQL type, and
 * LONGVARCHAR text is sent as a character stream. Each execution passes its start time to
 * DaoHelper, and an SQLException is logged with the SQL and rethrown.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.dbframework.util.Parameter;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * sql预编译语句
 */
public class ParameterStatement implements IStatement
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
     * the DATA
     */
    private Parameter param;

    /**
     * the DATAS
     */
    private Parameter[] params;

    /**
     * 根据{0}指定参数
     * 
     * @param conn
     *            连接
     * @param sqlstr
     *            SQL语句
     * @param param
     *            参数
     * @exception Exception
     */
    public ParameterStatement(Connection conn, String sqlstr, Parameter param) throws Exception
    {
        statement = conn.prepareStatement(sqlstr);
        sql = sqlstr;
        this.param = param;
    }
    
    /**
     * 根据{0}指定参数
     * 
     * @param conn
     *            连接
     * @param _sql
     *            SQL语句
     * @param param
     *            参数
     * @exception Exception
     */
    public ParameterStatement(Connection conn, String _sql, Parameter param, int resultSetType,
            int resultSetConcurrency) throws Exception
    {
        // The extra arguments are the standard JDBC result-set type and concurrency; for example,
        // ResultSet.TYPE_SCROLL_INSENSITIVE with CONCUR_READ_ONLY gives a scrollable, read-only
        // result.
        statement = conn.prepareStatement(_sql, resultSetType, resultSetConcurrency);
        sql = _sql;
        this.param = param;
    }

    /**
     * 根据{0}指定批量参数
     * 
     * @param conn
     *            连接
     * @param sqlstr
     *            SQL语句
     * @param params
     *            参数
     * @exception Exception
     */
    public ParameterStatement(Connection conn, String sqlstr, Parameter[] params) throws Exception
    {
        // Only params is set, so this instance pairs with executeBatch while param stays null.
        statement = conn.prepareStatement(sqlstr);
        sql = sqlstr;
        this.params = params;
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
        if (log.isDebugEnabled())
            log.debug("SQL " + sql);

        if (log.isDebugEnabled())
            log.debug("PARAM " + param);

        // 参数绑定
        setParameters(statement, param);

        // A failing query logs the SQL before the same SQLException is rethrown, so callers still
        // see the driver's error.
        try
        {
            long beginTime = System.currentTimeMillis();
            ResultSet result = statement.executeQuery();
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
     * 执行更新
     */
    public int executeUpdate() throws Exception
    {
        if (log.isDebugEnabled())
            log.debug("SQL " + sql);

        if (log.isDebugEnabled())
            log.debug("PARAM " + param);

        // 参数绑定
        setParameters(statement, param);

        // Same flow as executeQuery: the single Parameter is bound, and then the affected row
        // count is returned.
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
        // An empty array returns an empty count array before anything is queued.
        if (params.length == 0)
            return new int[0];

        if (log.isDebugEnabled())
            log.debug("Batch SQL " + sql);

        // Each Parameter is bound onto the same statement and queued, so the result counts line up
        // with the array indexes.
        for (int i = 0; i < params.length; i++)
        {
            // 参数绑定
            setParameters(statement, params[i]);

            if (log.isDebugEnabled())
                log.debug("Batch PARAM " + params[i]);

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
            log.error("ERROR Batch SQL " + sql);

            throw e;
        }
    }

    /**
     * 关闭
     */
    public void close() throws Exception
    {
        // Closes the underlying statement and, with it, any ResultSet it returned.
        statement.close();

    }

    /**
     * 绑定参数
     * 
     * @param statment
     *            预编译语句
     * @param param
     *            参数
     * @exception Exception
     */
    public void setParameters(PreparedStatement statment, Parameter param) throws Exception
    {
        // Parameter index i binds to placeholder i + 1 because JDBC positions start at 1; a
        // Parameter holding ("A", null) sets position 1 to "A" and position 2 to a VARCHAR null.
        for (int i = 0; i < param.size(); i++)
        {
            if (param.get(i) == null)
            {
                statement.setNull(i + 1, Types.VARCHAR);
            }
            else
            {
                // 处理长文本类型,类型为Types.LONGVARCHAR
                Object value = param.get(i);
                // A ColumnObject carries an explicit SQL type for its value, which is used instead
                // of letting the driver infer one.
                if (value instanceof ColumnObject)
                {
                    ColumnObject columnObject = (ColumnObject) value;
                    // LONGVARCHAR values are streamed from a StringReader using the text's
                    // character count, so a 5000-character string is sent as
                    // setCharacterStream(pos, reader, 5000). toString is called on the wrapped
                    // value, which therefore must be non-null.
                    if (columnObject.getType() == Types.LONGVARCHAR)
                    {
                        // 设置流操作
                        statement.setCharacterStream(i + 1, new StringReader(columnObject.getValue().toString()), 
                                columnObject.getValue().toString().length());
                    }
                    else statement.setObject(i + 1, columnObject.getValue(), columnObject.getType());
                }
                else
                {
                    // Plain values go through setObject, and the driver maps the Java type to an
                    // SQL type.
                    statement.setObject(i + 1, value);
                }
            }
        }
    }
}
