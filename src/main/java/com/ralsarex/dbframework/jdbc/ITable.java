package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.IData;

/**
 * 表信息接口
 */
public interface ITable
{
    /**
     * the remarks getter
     */
    public String getRemarks();

    /**
     * the remarks setter
     */
    public void setRemarks(String remarks);

    /**
     * the table cat getter
     */
    public String getTableCat();

    /**
     * the table cat setter
     */
    public void setTableCat(String tableCat);

    /**
     * the table name getter
     */
    public String getTableName();

    /**
     * the table name setter
     */
    public void setTableName(String tableName);

    /**
     * the table schem getter
     */
    public String getTableSchem();

    /**
     * the table schem setter
     */
    public void setTableSchem(String tableSchem);

    /**
     * the table type getter
     */
    public String getTableType();

    /**
     * the table type setter
     */
    public void setTableType(String tableType);

    /**
     * to data table
     */
    public IData toData();
}
