package com.ralsarex.appframework.persist;

/**
 * 数据持久化接口
 * 
 */
public interface IPersistObject
{
	/**
	 * 请求在本机内存中查找
	 */
	public static final int PERSIST_POLICY_LOCALSERVER = 1;

	/**
	 * 请求在备机内存中查找
	 */
	public static final int PERSIST_POLICY_BACKUPSERVER = 2;

	/**
	 * 队列目录名称
	 */
	public static final String PERSIST_CATALOG_PERSISTDATA = "persistdata";

	/**
	 * 方法说明：根据id从内存中查询一个对象
	 * 
	 * @param id 主键ID
	 * @return
	 * @throws Exception
	 */
	public Object get(String id) throws Exception;

	/**
	 * 方法说明：加入一个对象到内存中
	 * 
	 * @param data 对象
	 * @return
	 * @throws Exception
	 */
	public String add(Object data) throws Exception;

	/**
	 * 方法说明：根据id、对象更改内存中指定的对象
	 * 
	 * @param id 主键ID
	 * @param data 对象
	 * @throws Exception
	 */
	public void modify(String id, Object data) throws Exception;

	/**
	 * 方法说明：从内存中删除指定id的对象
	 * 
	 * @param id 主键ID
	 * @throws Exception
	 */
	public void delete(String id) throws Exception;

	/**
	 * 方法说明：设置对象的查询策略
	 * 
	 * @param persist_policy 持久化策略
	 *            PERSIST_POLICY_LOCALSERVER PERSIST_POLICY_BACKUPSERVER
	 * @throws Exception
	 */
	public void setPersistPolicy(int persist_policy) throws Exception;
}
