/*
 * ArrayList of positional values for ? placeholders; the array constructor copies the values in
 * order, and a null array gives an empty list.
 */
package com.ralsarex.dbframework.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 顺序绑定的SQL参数(对应SQL中的?)
 */
public class Parameter extends ArrayList
{
    /**
     * 空参数
     */
    public Parameter()
    {
        super();
    }

    /**
     * 由对象数组构造参数, null为空参数
     * 
     * @param values
     *            参数值
     */
    public Parameter(Object[] values)
    {
        super();
        if (values != null)
            addAll(Arrays.asList(values));
    }
}
