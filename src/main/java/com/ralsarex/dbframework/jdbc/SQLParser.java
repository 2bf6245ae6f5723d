/*
 * Builds SQL one fragment at a time, appending a fragment only when each :NAME in it has a
 * non-empty value in data under prefix plus NAME. Accepted values gather in param under the bare
 * name, so getSQL and getParam give matching text and bindings.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态SQL: 逐段加入SQL, 段中每个:NAME都有非空值时该段才加入
 */
public class SQLParser
{
    /**
     * 参数来源
     */
    private IData data;

    /**
     * 参数来源中键名的前缀, SQL中的:NAME取data中prefix+NAME的值
     */
    private String prefix;

    /**
     * 拼成的SQL
     */
    private StringBuffer sql = new StringBuffer();

    /**
     * 已加入的SQL段所用的参数
     */
    private IData param = new DataMap();

    /**
     * 构造方法
     * 
     * @param data
     *            参数数据
     */
    public SQLParser(IData data)
    {
        this(data, "");
    }

    /**
     * 构造方法
     * 
     * @param data
     *            参数数据
     * @param prefix
     *            参数数据中键名的前缀(如CODE_CODE中:VNAME写法的"V")
     */
    public SQLParser(IData data, String prefix)
    {
        this.data = data;
        this.prefix = prefix;
    }

    /**
     * 加入SQL段, 段中有参数值为空时不加入
     * 
     * @param fragment
     *            SQL段
     */
    public void addSQL(String fragment)
    {
        // StdParameterStatement.parseSql fills names with the fragment's parameter names; a
        // fragment with no parameters is always appended.
        List names = new ArrayList();
        StdParameterStatement.parseSql(fragment, names);
        IData values = new DataMap();
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            Object value = data == null ? null : data.get(prefix + name);
            // One null or empty value drops the whole fragment, and none of its values reach
            // param; with null data every fragment that has parameters is dropped.
            if (value == null || "".equals(value))
                return;
            values.put(name, value);
        }
        param.putAll(values);
        // Fragments are appended with no separator: with prefix V, data VNAME x and fragment " and
        // NAME = :NAME", that text is added and NAME x goes into param.
        sql.append(fragment);
    }

    /**
     * 取拼成的SQL
     */
    public String getSQL()
    {
        return sql.toString();
    }

    /**
     * 取参数(键为SQL中的参数名)
     */
    public IData getParam()
    {
        return param;
    }
}
