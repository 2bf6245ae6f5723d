/*
 * Runs one SQL statement on an Oracle connection, binding parameters by name from IData maps whose
 * keys are matched to the statement's named placeholders through setObjectAtName. The statement is
 * prepared in the constructor. executeQuery and executeUpdate bind the single map given to the
 * first constructor, while executeBatch binds each map of the dataset given to the second
 * constructor and adds it to the batch. Each execution logs the SQL and hands its start time to
 * DaoHelper; on SQLException it logs the failing SQL and rethrows. The caller must call close to
 * release the statement.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Logger;

/**
 * sql预编译语句,用于Oracle
 */
public class OracleParameterStatement implements IStatement
{
    /**
     * the logger
     */
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * the statement
     */
    private OraclePreparedStatement statement;

    /**
     * the SQL
     */
    private String sql;

    /**
     * the DATA_O
     */
    private IData param;

    /**
     * the DATA_N
     */
    private IDataset params;

    /**
     * 根据{0}指定参数
     * 
     * @param conn
     *            连接
     * @param sql
     *            SQL语句
     * @param param
     *            参数
     * @exception Exception
     */
    public OracleParameterStatement(Connection conn, String sql, IData param) throws Exception
    {
        // The cast requires the connection to return Oracle's prepared statement type, since the
        // named binding below relies on it. Any other statement type fails here with
        // ClassCastException.
        statement = (OraclePreparedStatement) conn.prepareStatement(sql);
        this.sql = sql;
        this.param = param;
    }

    /**
     * 根据{0}指定批量参数
     * 
     * @param conn
     *            连接
     * @param sql
     *            SQL语句
     * @param params
     *            参数
     * @exception Exception
     */
    public OracleParameterStatement(Connection conn, String sql, IDataset params) throws Exception
    {
        // Only params is set here, so this instance pairs with executeBatch while param stays
        // null.
        statement = (OraclePreparedStatement) conn.prepareStatement(sql);
        this.sql = sql;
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

        // Only SQLException is logged before being rethrown; other exception types propagate
        // without that log line.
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
        // An empty dataset returns an empty count array without adding anything to the batch or
        // contacting the database.
        if (params.size() == 0)
            return new int[0];

        if (log.isDebugEnabled())
            log.debug("Batch SQL " + sql);

        // Each row's values are bound and queued with addBatch, so the counts returned by
        // executeBatch follow the dataset's order.
        for (int i = 0; i < params.size(); i++)
        {
            // 参数绑定
            setParameters(statement, (IData) params.get(i));

            if (log.isDebugEnabled())
                log.debug("PARAM " + params.get(i));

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
        // Closing the statement also closes any ResultSet that executeQuery returned, so results
        // must be read first.
        statement.close();
    }

    /**
     * 绑定参数
     * 
     */
    public void setParameters(OraclePreparedStatement statment, IData param) throws Exception
    {
        // Binding is driven by the map's keys, so placeholder order in the SQL does not matter;
        // keys TYPE_ID and DATA_ID bind to the placeholders of those names.
        String[] names = param.getNames();
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i];
            Object value = param.get(name);
            try
            {
                // A null value is bound as a VARCHAR null, because no SQL type can be taken from
                // the value itself.
                if (value == null)
                    statement.setNullAtName(name, Types.VARCHAR);
                else statement.setObjectAtName(name, value);
            }
            catch (Exception e)
            {
                // Any exception while binding one name is caught and only logged at debug level.
                // The loop then moves on, so the statement still runs with the remaining names
                // bound.
                if (log.isDebugEnabled())
                    log.debug("column " + name + " not bound!");
            }
        }
    }
}
