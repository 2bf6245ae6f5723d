/*
 * Serializable bean for one table's catalog, schema, name, type and remarks; toData copies the
 * five values into an IData keyed by the column names that DatabaseMetaData.getTables uses.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.io.Serializable;

/**
 * 表信息, 由DaoHelper从DatabaseMetaData.getTables读出
 */
public class TableInfo implements ITable, Serializable
{
    /**
     * The field names follow the getTables result columns (TABLE_CAT, TABLE_SCHEM and so on),
     * which is what the toData keys rely on.
     */
    private String tableCat;

    private String tableSchem;

    private String tableName;

    private String tableType;

    private String remarks;

    public String getRemarks()
    {
        return remarks;
    }

    public void setRemarks(String remarks)
    {
        this.remarks = remarks;
    }

    public String getTableCat()
    {
        return tableCat;
    }

    public void setTableCat(String tableCat)
    {
        this.tableCat = tableCat;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableSchem()
    {
        return tableSchem;
    }

    public void setTableSchem(String tableSchem)
    {
        this.tableSchem = tableSchem;
    }

    public String getTableType()
    {
        return tableType;
    }

    public void setTableType(String tableType)
    {
        this.tableType = tableType;
    }

    /**
     * 转为数据(键名同DatabaseMetaData.getTables的列名)
     */
    public IData toData()
    {
        // A fresh DataMap is built on every call, so changing the returned map does not change
        // this object.
        IData data = new DataMap();
        data.put("TABLE_CAT", tableCat);
        data.put("TABLE_SCHEM", tableSchem);
        data.put("TABLE_NAME", tableName);
        data.put("TABLE_TYPE", tableType);
        data.put("REMARKS", remarks);
        return data;
    }
}
