package com.ralsarex.dbframework;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.BaseData;

import java.util.Random;

import org.apache.log4j.Logger;

/**
 * 类 BaseFactory 通用的基类，该类为所有要使用数据连接管理的父类
 * <p>
 * 
 */
public class BaseFactory {

	/**
	 * 中心库数据库连接名.
	 */
	public static final String CENTER_CONNECTION_NAME = "sdcen1";

	/**
	 * JBPM连接名.
	 */
	public static final String JBPM_CONNECTION_NAME = "jbpm";

	/**
	 * 本机IP地址
	 */
	public static final String LOCAL_HOST_ADDR = "127.0.0.1";

	/**
	 * 数据库类型 1: ORACLE.
	 */
	public static final int DATABASE_TYPE_ORACLE = 1;

	/**
	 * 数据库类型 2: DB2.
	 */
	public static final int DATABASE_TYPE_DB2 = 2;

	/**
	 * 数据库类型 3: SYBASE.
	 */
	public static final int DATABASE_TYPE_SYBASE = 3;

	/**
	 * 数据库类型 4: SQL SERVER.
	 */
	public static final int DATABASE_TYPE_SQLSERVER = 4;

	/**
	 * 数据库类型 5: MYSQL.
	 */
	public static final int DATABASE_TYPE_MYSQL = 5;

	/**
	 * 多个数据库连接组合类型 1: 连接名.
	 */
	public static final String MULTICONN_TYPE_CONNNAME = "1";

	/**
	 * 多个数据库连接组合类型 2: 地州编码.
	 */
	public static final String MULTICONN_TYPE_EPARCHY = "2";

	/**
	 * 连接类型 connname: 连接名.
	 */
	public static final String CONNECTION_TYPE_CONNNAME = "connname";

	/**
	 * 连接类型 database: 数据库名.
	 */
	public static final String CONNECTION_TYPE_DATABASE = "database";

	/**
	 * 日志访问句柄
	 */
	protected static Logger log = Logger.getLogger(BaseFactory.class);

	/**
	 * 局部辅助方法
	 */
	protected static Common common = Common.getInstance();

	/**
	 * 获取参数表表名
	 * 
	 * @param bd
	 *            BaseData
	 * @return 参数绑定的表的表名
	 */
	public static String getParamTableName(BaseData bd) throws Exception {
		// Always the same table name, and bd is not read.
		return "TD_S_STATIC";
	}

	/**
	 * 获取当前时间的唯一标示
	 * 
	 * @return 唯一标示
	 * @throws Exception
	 */
	public static String getUniqeName() throws Exception {
		// 时刻标示
		StringBuffer uniqueStr = new StringBuffer();
		// Milliseconds followed by the absolute value of a random int, with no separator; for
		// example, 1000 and 42 give "100042". Different pairs can give the same string: 10 and 42,
		// and 104 and 2, both give "1042". Math.abs(Integer.MIN_VALUE) stays negative, so a "-"
		// can appear.
		uniqueStr.append(System.currentTimeMillis());
		// 随机数
		uniqueStr.append(Math.abs(new Random().nextInt()));
		return uniqueStr.toString();
	}
}
