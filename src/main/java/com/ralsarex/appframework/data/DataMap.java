/*
 * HashMap-backed IData: typed getters read a key and convert the value or fall back to a default.
 * JSON text is parsed recursively into nested DataMap and DatasetList values, and toString writes
 * the map back as a JSON object through json-lib.
 */
package com.ralsarex.appframework.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * IData的HashMap实现，toString为JSON串，也可由JSON串构造 <br>
 * <br>
 */
public class DataMap extends HashMap implements IData
{

    public DataMap()
    {
        super();
    }

    /**
     * 由JSON对象串构造，嵌套对象为DataMap，数组为DatasetList <br>
     */
    public DataMap(String json)
    {
        super();
        // For {"A":[{"B":1}],"C":null}, A becomes a DatasetList holding one DataMap and C maps to
        // null, because JSONNull becomes Java null.
        putAll((Map) fromJSON(JSONObject.fromObject(json)));
    }

    /**
     * JSON值转为DataMap、DatasetList或单值 <br>
     */
    static Object fromJSON(Object value)
    {
        if (value instanceof JSONObject)
        {
            IData data = new DataMap();
            Iterator it = ((JSONObject) value).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                data.put(entry.getKey(), fromJSON(entry.getValue()));
            }
            return data;
        }
        if (value instanceof JSONArray)
        {
            IDataset list = new DatasetList();
            Iterator it = ((JSONArray) value).iterator();
            while (it.hasNext())
            {
                list.add(fromJSON(it.next()));
            }
            return list;
        }
        return value instanceof JSONNull ? null : value;
    }

    public Object get(String key, Object defaultValue)
    {
        Object value = get(key);
        // An absent key and a key mapped to null both give the default.
        return value == null ? defaultValue : value;
    }

    public String[] getNames()
    {
        return (String[]) keySet().toArray(new String[0]);
    }

    /**
     * sort为true时按名字排序 <br>
     */
    public String[] getNames(boolean sort)
    {
        String[] names = getNames();
        if (sort)
        {
            java.util.Arrays.sort(names);
        }
        return names;
    }

    public String getString(String key)
    {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue)
    {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        Object value = get(key);
        try
        {
            // Numbers are truncated by intValue, so 3.9 gives 3. Strings are trimmed and parsed,
            // so " 42 " gives 42 but "3.9" gives the default. An absent key fails on toString and
            // also yields the default.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public double getDouble(String key)
    {
        return getDouble(key, 0.0);
    }

    public double getDouble(String key, double defaultValue)
    {
        Object value = get(key);
        try
        {
            // Follows the same rules as getInt, except that decimal strings parse.
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        Object value = get(key);
        // Only "true", in any letter case, is true, so "yes" or "1" give false; only an absent or
        // null value gives the default.
        return value == null ? defaultValue : Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public IData getData(String key)
    {
        Object value = get(key);
        // A value of another type gives null, not an exception.
        return value instanceof IData ? (IData) value : null;
    }

    public IDataset getDataset(String key)
    {
        Object value = get(key);
        return value instanceof IDataset ? (IDataset) value : null;
    }

    /**
     * 值为列表的字段展开为行，单值重复到每一行 <br>
     */
    public IDataset toDataset() throws Exception
    {
        return new DataFmlMap(this);
    }

    /**
     * 没有调用者，格式未定 <br>
     */
    public String toWadeString()
    {
        // Always throws, whatever the map holds.
        throw new UnsupportedOperationException("toWadeString");
    }

    /**
     * 没有调用者，格式未定 <br>
     */
    public String toBudeString()
    {
        throw new UnsupportedOperationException("toBudeString");
    }

    /**
     * JSON对象串 <br>
     */
    public String toString()
    {
        // Converts the whole map, nested values included, through json-lib.
        return JSONObject.fromObject(this).toString();
    }
}
