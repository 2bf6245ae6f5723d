/*
 * Holds shared key names, each beginning with "$", for result codes, result messages and context
 * values such as connection name, id prefix, task id and group name.
 */
package com.ralsarex.appframework.timer;

public class Constants
{
	/**
	 *  执行结果
	 */
	public static final String RESULT_CODE = "$result_code";
	
	/**
	 *  执行提示信息
	 */
	public static final String RESULT_INFO = "$result_info";
	
	/**
	 *  数据库连接名
	 */
	public static final String CONTEXT_CONN_NAME = "$connection_name";
	
	/**
	 *  ID前缀
	 */
	public static final String CONTEXT_ID_PREFIX = "$id_prefix";
	
	/**
	 *  任务编码
	 */
	public static final String CONTEXT_TASK_ID = "$task_id";
	
	/**
	 *  交易服务器组名称
	 */
	public static final String CONTEXT_GROUP_NAME = "$group_name";
}
