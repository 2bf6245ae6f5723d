/*
 * Carries one table column's metadata as DaoHelper.getColumns fills it; DaoHelper then uses it to
 * choose SQL columns and how to wrap values. It does not override equals, so DaoHelper compares
 * instances by identity.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.io.Serializable;

/**
 * 字段信息, 由DaoHelper从DatabaseMetaData.getColumns和getPrimaryKeys读出
 */
public class ColumnInfo implements IColumn, Serializable
{
    private String columnName;

    /**
     * A java.sql.Types code; DaoHelper wraps values of Types.LONGVARCHAR columns in ColumnObject.
     */
    private int columnType;

    private String columnDesc;

    private int columnSize;

    private int decimalDigits;

    private boolean key;

    /**
     * DaoHelper sets this true for any NULLABLE value other than columnNoNulls, so
     * columnNullableUnknown also counts as nullable.
     */
    private boolean nullable;

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public int getColumnType()
    {
        return columnType;
    }

    public void setColumnType(int columnType)
    {
        this.columnType = columnType;
    }

    public String getColumnDesc()
    {
        return columnDesc;
    }

    public void setColumnDesc(String columnDesc)
    {
        this.columnDesc = columnDesc;
    }

    public int getColumnSize()
    {
        return columnSize;
    }

    public void setColumnSize(int columnSize)
    {
        this.columnSize = columnSize;
    }

    public int getDecimalDigits()
    {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits)
    {
        this.decimalDigits = decimalDigits;
    }

    public boolean isKey()
    {
        return key;
    }

    public void setKey(boolean key)
    {
        this.key = key;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    /**
     * 转为数据(键名同DatabaseMetaData.getColumns的列名)
     */
    public IData toData()
    {
        // Every value put here is a string or null: ints go through String.valueOf, and IS_KEY and
        // NULLABLE become "true" or "false" instead of the int codes getColumns returns for
        // NULLABLE; a null name or remark stays null.
        IData data = new DataMap();
        data.put("COLUMN_NAME", columnName);
        data.put("DATA_TYPE", String.valueOf(columnType));
        data.put("REMARKS", columnDesc);
        data.put("COLUMN_SIZE", String.valueOf(columnSize));
        data.put("DECIMAL_DIGITS", String.valueOf(decimalDigits));
        data.put("IS_KEY", String.valueOf(key));
        data.put("NULLABLE", String.valueOf(nullable));
        return data;
    }
}
