/*
 * Holds rows as an ArrayList of Map rows, with keyed cell access, an optional total count that can
 * differ from the loaded row count, in-place sorting by one key, and JSON output. Each row is cast
 * to Map or IData when read, so every element must be one. The serialization settings are stored
 * flags, strings and ints that this class only sets and returns.
 */
package com.ralsarex.appframework.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

/**
 * IDataset的ArrayList实现，toString为JSON数组串 <br>
 * <br>
 */
public class DatasetList extends ArrayList implements IDataset
{

    /**
     * 记录总数，未设置时为-1，此时count返回行数 <br>
     */
    private int count = -1;

    private boolean serializable;

    private boolean batchSerializable;

    private String serializablePath;

    private String serializableId;

    private int batchPageCount;

    private int batchPageSize;

    public DatasetList()
    {
        super();
    }

    public DatasetList(List list)
    {
        super(list);
    }

    public Object get(int row, String key)
    {
        // A row that is not a Map fails with ClassCastException, and a missing key gives null.
        return ((Map) get(row)).get(key);
    }

    public IData getData(int row)
    {
        return (IData) get(row);
    }

    public int count()
    {
        // After setCount(500) on a 20-row page this returns 500; if count was never set or is
        // negative, it returns size(), which is 20.
        return count < 0 ? size() : count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void sort(final String key, final int type)
    {
        Collections.sort(this, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Object v1 = ((Map) o1).get(key);
                Object v2 = ((Map) o2).get(key);
                int result;
                // The numeric types compare parsed doubles, so "10" sorts after "9"; the string
                // types compare text, so "10" sorts before "9" and a null becomes the text "null".
                if (type == TYPE_INTEGER_ASC || type == TYPE_INTEGER_DESC)
                {
                    result = Double.compare(toNumber(v1), toNumber(v2));
                }
                else
                {
                    result = String.valueOf(v1).compareTo(String.valueOf(v2));
                }
                // Descending is the ascending result negated; a type value outside the four
                // constants sorts as string ascending.
                return type == TYPE_STRING_DESC || type == TYPE_INTEGER_DESC ? -result : result;
            }
        });
    }

    private static double toNumber(Object value)
    {
        // Null counts as 0; a non-numeric value makes Double.parseDouble throw
        // NumberFormatException, which ends the sort.
        return value == null ? 0 : Double.parseDouble(value.toString());
    }

    /**
     * 第一行的字段名 <br>
     */
    public String[] getNames()
    {
        // Only the first row's keys are read, in that map's iteration order, and an empty list
        // gives an empty array.
        return isEmpty() ? new String[0] : (String[]) ((Map) get(0)).keySet().toArray(new String[0]);
    }

    public boolean isSerializable()
    {
        return serializable;
    }

    public void setSerializable(boolean serializable)
    {
        this.serializable = serializable;
    }

    public void setBatchSerializable(boolean batchSerializable)
    {
        this.batchSerializable = batchSerializable;
    }

    public String getSerializablePath()
    {
        return serializablePath;
    }

    public void setSerializablePath(String serializablePath)
    {
        this.serializablePath = serializablePath;
    }

    public String getSerializableId()
    {
        return serializableId;
    }

    public void setSerializableId(String serializableId)
    {
        this.serializableId = serializableId;
    }

    public void setBatchPageCount(int batchPageCount)
    {
        this.batchPageCount = batchPageCount;
    }

    public void setBatchPageSize(int batchPageSize)
    {
        this.batchPageSize = batchPageSize;
    }

    /**
     * JSON数组串 <br>
     */
    public String toString()
    {
        return JSONArray.fromObject(this).toString();
    }
}
