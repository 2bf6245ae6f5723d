package com.ralsarex.dbframework.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 简单sql语句
 */
public class SimpleStatement implements IStatement
{
    /**
     * the logger
     */
    private final Logger log = Logger.getLogger(getClass());
    
    /**
     * the statement
     */
    private Statement statement;
    
    /**
     * the SQL
     */
    private String sql;
    
    /**
     * the SQLS
     */
    private String[] sqls;

    /**
     * 构造方法
     * 
     * @param conn
     *            the conn
     * @param sqlstr
     *            the sql
     * @exception Exception
     */
    public SimpleStatement(Connection conn, String sqlstr) throws Exception
    {
        // Plain Statement: the SQL is passed whole at execute time and has no bind parameters.
        statement = conn.createStatement();
        sql = sqlstr;
    }

    /**
     * 构造方法
     * 
     * @param conn
     *            the conn
     * @param sqlstr
     *            the sql
     * @param resultSetType
     *            the resultSetType
     * @param resultSetConcurrency
     *            the resultSetConcurrency
     * @exception Exception
     */
    public SimpleStatement(Connection conn, String sqlstr, int resultSetType,
            int resultSetConcurrency) throws Exception
    {
        // resultSetType and resultSetConcurrency go straight to createStatement, for example for
        // scrollable or updatable results.
        statement = conn.createStatement(resultSetType, resultSetConcurrency);
        sql = sqlstr;
    }

    /**
     * 构造方法
     * 
     * @param conn
     *            the conn
     * @param sqlsstr
     *            the sqls
     * @exception Exception
     */
    public SimpleStatement(Connection conn, String[] sqlsstr) throws Exception
    {
        // Batch form. Only sqls is set here. executeQuery and executeUpdate read sql, so they need
        // one of the single-SQL constructors.
        statement = conn.createStatement();
        sqls = sqlsstr;
    }

    /**
     * 构造方法
     * 
     * @param conn
     *            the conn
     * @param sqlsstr
     *            the sqls
     * @param resultSetType
     *            the resultSetType
     * @param resultSetConcurrency
     *            the resultSetConcurrency
     * @exception Exception
     */
    public SimpleStatement(Connection conn, String[] sqlsstr, int resultSetType,
            int resultSetConcurrency) throws Exception
    {
        statement = conn.createStatement(resultSetType, resultSetConcurrency);
        sqls = sqlsstr;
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

        try
        {
            long beginTime = System.currentTimeMillis();
            ResultSet result = statement.executeQuery(sql);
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

        try
        {
            long beginTime = System.currentTimeMillis();
            int result = statement.executeUpdate(sql);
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
        // Each string in sqls becomes one batch entry, and the result holds one update count per
        // entry, in the same order. An empty array is not short-circuited, and a failing batch is
        // rethrown without an ERROR SQL log line.
        for (int i = 0; i < sqls.length; i++)
        {
            if (log.isDebugEnabled())
                log.debug("SQL " + sqls[i]);

            statement.addBatch(sqls[i]);
        }
        long beginTime = System.currentTimeMillis();
        int[] result = statement.executeBatch();
        DaoHelper.getExecuteTimeBySql(log, beginTime);
        
        return result;
    }

    /**
     * 关闭
     */
    public void close() throws Exception
    {
        // Closes the Statement only. The connection stays open for whoever owns it.
        statement.close();
    }
}
