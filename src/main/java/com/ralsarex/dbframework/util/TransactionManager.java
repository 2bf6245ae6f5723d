package com.ralsarex.dbframework.util;

import com.ralsarex.dbframework.jdbc.ConnectionManager;

import java.sql.Connection;

/**
 * 事务管理器
 */
public class TransactionManager {

    public static TransactionManager instance = new TransactionManager();

    public static TransactionManager getInstance()
    {
        return instance;
    }

    // 在事务中执行
    public Object execute(String connName, TransactionCallback callback) throws Exception {
        // The connection is committed only after the callback returns normally; any exception
        // rolls back, closes the connection and is rethrown unchanged.
        Connection conn = null;
        Object result = null;
        try {
            conn = ConnectionManager.getInstance().getConnection(connName);            
            conn.setAutoCommit(false);
            result = callback.execute(conn);            
        } catch(Exception e) {
            if(conn != null) {
                conn.rollback();
                ConnectionManager.getInstance().closeConnection(conn);
            }
            throw e;
        }

        // Commit and close happen outside the try, so a failing commit leaves the connection open.
        if(conn != null) {
            conn.commit();
            ConnectionManager.getInstance().closeConnection(conn);
        }
        return result;
    }
}
