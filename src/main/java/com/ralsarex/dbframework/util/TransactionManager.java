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
        // The connection is committed only after the callback returns normally; any exception,
        // a failing commit too, rolls back, closes the connection and is rethrown unchanged.
        Connection conn = null;
        Object result = null;
        try {
            conn = ConnectionManager.getInstance().getConnection(connName);            
            conn.setAutoCommit(false);
            result = callback.execute(conn);            
            conn.commit();
        } catch(Exception e) {
            if(conn != null) {
                try {
                    conn.rollback();
                } catch(Exception re) {
                    // the first exception is the one rethrown
                } finally {
                    ConnectionManager.getInstance().closeConnection(conn);
                }
            }
            throw e;
        }

        if(conn != null) {
            ConnectionManager.getInstance().closeConnection(conn);
        }
        return result;
    }
}
