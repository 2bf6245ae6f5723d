package com.ralsarex.dbframework;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * 数据库访问接口
 * <p>
 */
public interface IDaoManager {

	/**
	 * SQL执行，查询语句 语句为不带参数SQL查询语句
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            执行的SQL语句
	 * @return ResultSet 返回结果
	 * @throws Exception
	 *             标准异常处理类
	 */
	public ResultSet executeQuery(Connection conn, String sql) throws Exception;

	/**
	 * SQL执行，查询语句 SQL语句执行使用了参数
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            带查询的SQL语句
	 * @param param
	 *            参数数据
	 * @return ResultSet 返回结果
	 * @throws Exception
	 *             标准异常处理类
	 */
	public ResultSet executeQuery(Connection conn, String sql, Parameter param) throws Exception;

	/**
	 * SQL执行，更改语句 语句执行，不带参数
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            带执行的SQL语句串
	 * @return int 返回执行改变行数
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int executeUpdate(Connection conn, String sql) throws Exception;

	/**
	 * SQL执行，更改语句 语句为带参数SQL查询语句
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            待执行的SQL语句串
	 * @param param
	 *            参数数据组
	 * @return int 返回执行改变行数
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int executeUpdate(Connection conn, String sql, Parameter param) throws Exception;

	/**
	 * SQL批处理查询 普通SQL批处理，不带参数化
	 * 
	 * @param conn
	 *            数据连接
	 * @param sqls
	 *            待执行的批处理SQL语句组
	 * @return int[] 返回执行成功记录条数
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int[] executeBatch(Connection conn, String[] sqls) throws Exception;

	/**
	 * 带参数化批量更新
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            执行的SQL语句
	 * @param params
	 *            参数数据组
	 * @return int[] 返回执行成功记录条数
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int[] executeBatch(Connection conn, String sql, Parameter[] params) throws Exception;

	/**
	 * 获得SEQUENCE
	 * 
	 * @param conn
	 *            数据连接
	 * @param sequence
	 *            SEQUENCE
	 * @return SEQUENCE对应的编号
	 * @throws Exception
	 *             标准异常处理类
	 */
	public String getSequence(Connection conn, String sequence) throws Exception;

	/**
	 * 获得查询结果记录条数
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            带查询的SQL
	 * @return int 记录条数
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int getCount(Connection conn, String sql) throws Exception;

	/**
	 * 获得查询结果记录条数
	 * 
	 * @param conn
	 *            数据连接
	 * @param sql
	 *            带查询的SQL语句
	 * @param param
	 *            参数数据包
	 * @return int 记录条数
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int getCount(Connection conn, String sql, Parameter param) throws Exception;

	/**
	 * SQL执行，插入语句 普通SQL插入语句，参数化SQL插入
	 * 
	 * @param conn
	 *            数据连接
	 * @param tableName
	 *            表名
	 * @param data
	 *            数据包
	 * @return int 返回执行成功
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int insert(Connection conn, String tableName, IData data) throws Exception;

	/**
	 * 更新数据表
	 * 
	 * @param conn
	 *            数据连接
	 * @param tableName
	 *            表名
	 * @param data
	 *            数据包
	 * @return int 返回执行成功
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int update(Connection conn, String tableName, IData data) throws Exception;

	/**
	 * 删除数据表
	 * 
	 * @param conn
	 *            数据连接
	 * @param tableName
	 *            表名
	 * @param data
	 *            数据包
	 * @return int 返回执行代码
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int delete(Connection conn, String tableName, IData data) throws Exception;

	/**
	 * 按主键查询表
	 * 
	 * @param conn
	 *            数据连接
	 * @param tableName
	 *            表名
	 * @param data
	 *            数据包
	 * @return IData 查询结果
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IData queryByPK(Connection conn, String tableName, IData data) throws Exception;

	/**
	 * SQL执行，查询语句 语句为不带参数SQL查询语句
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            SQL语句
	 * @return 结果集
	 * @throws Exception
	 *             异常处理类
	 */
	public IDataset queryList(Connection conn, String sql) throws Exception;

	/**
	 * SQL执行，查询语句 语句为带参数SQL查询语句
	 * 
	 * @param conn
	 *            数据库连接
	 * @param sql
	 *            SQL语句
	 * @param param
	 *            参数数据
	 * @return 结果集
	 * @throws Exception
	 *             异常处理类
	 */
	public IDataset queryList(Connection conn, String sql, Parameter param) throws Exception;

	/**
	 * SQL执行，查询语句 语句为带参数SQL查询语句，支持分页
	 * 
	 * @param sql
	 *            SQL语句
	 * @param param
	 *            参数数据
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 *             异常处理类
	 */
	public IDataset queryList(String sql, Parameter param, Pagination pagination) throws Exception;
}
