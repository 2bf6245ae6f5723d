package com.ralsarex.dbframework.util;

import java.sql.Connection;

/**
 * 事务回调接口
 */
public interface TransactionCallback {

    /**
     * 在数据库事务中执行该方法
     *
     * @param conn
     * @return  处理结果
     */
    Object execute(Connection conn) throws Exception;
}
