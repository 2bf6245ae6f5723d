package com.ralsarex.dbframework.bean;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseBean;
import com.ralsarex.webframework.tapestry.BaseData;

/**
 * Thin facade over CommonDAO. Each call builds its own DAO, so no connection state is kept between
 * calls.
 */
public class CommonBean extends BaseBean
{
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
    public IData queryStatic(BaseData bd, String type_id, String data_id) throws Exception
    {
        // Static parameter lookups always pass the "sdcen1" connection name to the DAO.
        CommonDAO dao = new CommonDAO(bd, "sdcen1");
        return dao.queryStatic(type_id, data_id);
    }

    /**
     * 读取静态参数
     * 
     * @param type_id
     *            类型
     * @return 静态参数
     * @exception Exception
     */
    public IDataset queryStatics(BaseData bd, String type_id) throws Exception
    {
        CommonDAO dao = new CommonDAO(bd, "sdcen1");
        return dao.queryStatics(type_id);
    }

    /**
     * 读取静态参数,带sqlref
     * 
     * @param sqlref
     * @return 静态参数
     * @exception Exception
     */
    public IDataset queryStatics(BaseData bd, IData param, String sqlref) throws Exception
    {
        CommonDAO dao = new CommonDAO(bd, "sdcen1");
        // Unlike the other overload, this one picks the statement by sqlref and takes its values
        // from param.
        return dao.queryListByCodeCode(sqlref, param);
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
    public IDataset queryListByTable(BaseData bd, String table_name, String key, String name) throws Exception
    {
        // Table queries use the one-argument constructor, so they do not name "sdcen1".
        CommonDAO dao = new CommonDAO(bd);
        return dao.queryListByTable(table_name, key, name);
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
    public IDataset queryListByTable(BaseData bd, String table_name, String key, String name,
            String[] columns, String[] values) throws Exception
    {
        CommonDAO dao = new CommonDAO(bd);
        return dao.queryListByTable(table_name, key, name, columns, values);
    }
}
