package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.IData;

/**
 * 字段信息接口
 */
public interface IColumn
{
    /**
     * the column name getter
     */
    public String getColumnName();

    /**
     * the column name setter
     */
    public void setColumnName(String columnName);

    /**
     * the column type getter
     */
    public int getColumnType();

    /**
     * the column type setter
     */
    public void setColumnType(int columnType);

    /**
     * the column desc getter
     */
    public String getColumnDesc();

    /**
     * the column desc setter
     */
    public void setColumnDesc(String columnDesc);

    /**
     * the column size getter
     */
    public int getColumnSize();

    /**
     * the column size setter
     */
    public void setColumnSize(int columnSize);

    /**
     * the decimal digits getter
     */
    public int getDecimalDigits();

    /**
     * the decimal digits setter
     */
    public void setDecimalDigits(int decimalDigits);

    /**
     * the is key getter
     */
    public boolean isKey();

    /**
     * the is key setter
     */
    public void setKey(boolean key);

    /**
     * the is nullable getter
     */
    public boolean isNullable();

    /**
     * the is nullable setter
     */
    public void setNullable(boolean nullable);

    /**
     * to data table
     */
    public IData toData();
}
