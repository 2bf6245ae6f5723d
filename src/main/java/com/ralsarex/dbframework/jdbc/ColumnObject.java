/*
 * Pairs a value with a java.sql.Types code, both fixed at construction; DaoHelper builds one for
 * each non-null LONGVARCHAR value.
 */
package com.ralsarex.dbframework.jdbc;

import java.io.Serializable;

/**
 * 带SQL类型的字段值(类型-1为长文本,按流绑定)
 */
public class ColumnObject implements Serializable
{
    /**
     * 字段值
     */
    private Object value;

    /**
     * SQL类型(java.sql.Types)
     */
    private int type;

    /**
     * 构造方法
     * 
     * @param value
     *            字段值
     * @param type
     *            SQL类型
     */
    public ColumnObject(Object value, int type)
    {
        this.value = value;
        this.type = type;
    }

    public Object getValue()
    {
        return value;
    }

    public int getType()
    {
        return type;
    }

    public String toString()
    {
        // A null value prints as "null".
        return String.valueOf(value);
    }
}
