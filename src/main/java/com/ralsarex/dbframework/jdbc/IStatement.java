package com.ralsarex.dbframework.jdbc;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 数据库操作接口
 */
public interface IStatement
{
    /**
     * 取SQL语句
     */
    public String getSql() throws Exception;

    /**
     * 取Statement
     */
    public Statement getStatement() throws Exception;

    /**
     * 执行查询
     */
    public ResultSet executeQuery() throws Exception;

    /**
     * 执行更新
     */
    public int executeUpdate() throws Exception;

    /**
     * 执行批量
     */
    public int[] executeBatch() throws Exception;

    /**
     * 关闭结果
     */
    public void close() throws Exception;
}
