package com.ralsarex.dbframework.bean;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.BaseFactory;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * 实体操作
 */
public class CommonDAO extends BaseEntity
{
    /**
     * 构造方法
     * 
     * @param bd
     *            用来获取连接
     * @exception Exception
     */
    public CommonDAO(BaseData bd) throws Exception
    {
        super(bd);
    }

    /**
     * 构造方法
     * 
     * @param bd
     *            用来获取连接
     * @exception Exception
     */
    public CommonDAO(BaseData bd, String connName) throws Exception
    {
        super(bd, connName);
    }

    /**
     * 读取静态参数
     * 
     * @param type_id
     *            类型
     * @param data_id
     *            标识
     * @return 静态参数
     * @exception Exception
     */
    public IData queryStatic(String type_id, String data_id) throws Exception
    {
        // The map carries the two key columns, TYPE_ID and DATA_ID, under their column names.
        IData data = new DataMap();
        data.put("TYPE_ID", type_id);
        data.put("DATA_ID", data_id);
        return queryByPK(BaseFactory.getParamTableName(bd), data);
    }

    /**
     * 读取静态参数
     * 
     * @param type_id
     *            类型
     * @return 静态参数
     * @exception Exception
     */
    public IDataset queryStatics(String type_id) throws Exception
    {
        // BaseFactory resolves the table name from bd. type_id is bound as a parameter, and rows
        // come back sorted by DATA_ID.
        return queryList("select * from " + BaseFactory.getParamTableName(bd)
                + " where TYPE_ID = ? order by DATA_ID", new Object[] { type_id });
    }

    /**
     * 取指定表所有记录
     * 
     * @param table_name
     *            表名
     * @param key
     *            代码对应的字段名
     * @param name
     *            名称对应的字段名
     * @return the Dataset
     * @exception Exception
     */
    public IDataset queryListByTable(String table_name, String key, String name) throws Exception
    {
        // Column and table names are spliced into the SQL text, so they must be identifiers, not
        // values. Rows are returned unordered.
        return queryList("select " + key + "," + name + " from " + table_name);
    }

    /**
     * 取指定表符合条件记录
     * 
     * @param table_name
     *            表名
     * @param key
     *            代码对应的字段名
     * @param name
     *            名称对应的字段名
     * @param columns
     *            条件对应的字段名
     * @param values
     *            条件对应的字段值
     * @return the Dataset
     * @exception Exception
     */
    public IDataset queryListByTable(String table_name, String key, String name, String[] columns,
            String[] values) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        // "where 1 = 1" lets every condition start with " and ", even when columns is empty. For
        // example, columns {"A","B"} gives "... where 1 = 1 and A = ? and B = ? order by key".
        sql.append("select " + key + "," + name + " from " + table_name + " where 1 = 1");
        for (int i = 0; i < columns.length; i++)
            sql.append(" and " + columns[i] + " = ?");
        sql.append(" order by " + key);

        // values are bound to the placeholders in order, so values must match columns in length
        // and order.
        return queryList(sql.toString(), values);
    }
}
