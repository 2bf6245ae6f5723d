/*
 * Turns a map of columns, each a list or a single value, into rows with one DataMap per index of
 * the longest list. Short lists are padded with "" and single values are repeated in every row.
 * The record count comes from X_RECORDNUM when present; otherwise it is the number of rows built.
 * setCount can override it.
 */
package com.ralsarex.appframework.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 从Map中解析FML的结果集, 并且可以按顺序访问字段<br>
 * <br>
 */
public class DataFmlMap extends DatasetList implements IDataset
{

    /**
     * 字段的顺序表<br>
     */
    private List names;

    /**
     * 记录的总行数, 优先取X_RECORDNUM<br>
     */
    private int count;

    /**
     * 从Map中解析出结果，Map的数据格式为： Map[key, object]
     * object： List 或者 单值
     * 
     * @param data
     *            解析过的数据
     */
    public DataFmlMap(Map data)
    {
        // The order of the map's key set fixes the field order, and both the rows and getNames use
        // that order.
        names = new ArrayList();

        // 所有字段名字
        names.addAll(data.keySet());

        // 最长列表字段的长度即为行数
        int size = 0;

        // 找出列表字段中最大的行数，较短的列表在后面需要补齐
        for (int i = 0; i < names.size(); i++)
        {
            if (data.get(names.get(i)) instanceof List)
            {
                List list = (List) data.get(names.get(i));
                if (size < list.size())
                {
                    size = list.size();
                }
            }
        }

        // 往结果集中放数据
        for (int i = 0; i < size; i++)
        {
            // With A=[1,2,3], B=[x] and C="k", three rows are built: B is x, "", "" and C is k in
            // each. With no list field, size stays 0 and no rows are added.
            IData indata = new DataMap();
            // 在循环内进行字段的扫描
            for (int j = 0; j < names.size(); j++)
            {
                Object obj = data.get(names.get(j));

                // 获得对象列表，说明对应的是列表，需要对行数和当前数据的行数进行对比
                if (obj instanceof List)
                {
                    List list = (List) obj;
                    if (i < list.size())
                    {
                        indata.put(names.get(j), list.get(i));
                    }
                    else
                    {
                        // 当前字段的行数不足，以""填充
                        indata.put(names.get(j), "");
                    }
                }
                else
                {
                    indata.put(names.get(j), obj);
                }
            }
            this.add(indata);
        }

        Object recordNum = data.get("X_RECORDNUM");

        if (recordNum == null)
        {
            count = this.size();
        }
        else if (recordNum instanceof List)
        {
            // Only the first list element is parsed, and it must be a numeric String.
            count = Integer.parseInt((String) ((List) recordNum).get(0));
        }
        else
        {
            count = Integer.parseInt((String) recordNum);
        }

    }

    /**
     * 获得记录总行数
     * 
     * @return
     */
    public int count()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralsarex.appframework.data.IDataset#getNames()
     */
    public String[] getNames()
    {
        return (String[]) names.toArray(new String[0]);
    }

}
