/*
 * Declares the row-set contract that DatasetList implements: a List of rows with keyed cell
 * lookup, a total count, sorting by one key with the four type constants, field names, and
 * settings for serializing batch results.
 */
package com.ralsarex.appframework.data;

import java.io.Serializable;
import java.util.List;

/**
 * IDataset 是由IData组成的行集 <br>
 * <br>
 */
public interface IDataset extends List, Serializable
{

    /**
     * 排序类型：字符升序、字符降序、数字升序、数字降序 <br>
     */
    public static final int TYPE_STRING_ASC = 1;

    public static final int TYPE_STRING_DESC = 2;

    /**
     * DatasetList.sort parses values as doubles for both INTEGER types, so decimal values also
     * sort by number.
     */
    public static final int TYPE_INTEGER_ASC = 3;

    public static final int TYPE_INTEGER_DESC = 4;

    /**
     * 返回第row行key的值，不存在返回null <br>
     */
    public Object get(int row, String key);

    /**
     * 返回第row行的IData <br>
     */
    public IData getData(int row);

    /**
     * 记录总数 <br>
     */
    public int count();

    /**
     * 按key排序，type为上面的排序类型 <br>
     */
    public void sort(String key, int type);

    /**
     * 字段名 <br>
     */
    public String[] getNames();

    /**
     * 批量查询结果的分页序列化属性 <br>
     */
    public boolean isSerializable();

    public void setSerializable(boolean serializable);


    public void setBatchSerializable(boolean batchSerializable);

    public String getSerializablePath();

    public void setSerializablePath(String serializablePath);

    public String getSerializableId();

    public void setSerializableId(String serializableId);


    public void setBatchPageCount(int batchPageCount);


    public void setBatchPageSize(int batchPageSize);
}
