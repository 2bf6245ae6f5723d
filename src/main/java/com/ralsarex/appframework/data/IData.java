package com.ralsarex.appframework.data;

import java.io.Serializable;
import java.util.Map;

/**
 * IData 是一个类似Map数据结构的组织数据 <br>
 * <br>
 */
public interface IData extends Map, Serializable
{

    /**
     * 返回属性的值，如果不存在返回null <br>
     *  
     */
    public Object get(Object key);

    /**
     * 返回属性的值，如果不存在返回默认值 <br>
     *  
     */
    public Object get(String key, Object defaultValue);
    
    /**
     * 取得当前的IData的所有key <br>
     *  
     */
    public String[] getNames();

    /**
     * 取得当前的IData的所有key，并按照参数sort确定返回的key的顺序
     *  
     */
    public String[] getNames(boolean sort);

    /**
     * 返回key的属性值，如果不存在或者出错，返回null <br>
     *  
     */
    public String getString(String key);

    /**
     * 返回key的属性值，如果不存在或者出错，返回默认值 <br>
     *  
     */
    public String getString(String key, String defaultValue);

    /**
     * 返回key的属性值，如果不存在或者出错，返回0 <br>
     *  
     */
    public int getInt(String key);

    /**
     * 返回key的属性值，如果不存在或者出错，返回默认值 <br>
     *  
     */
    public int getInt(String key, int defaultValue);

    /**
     * 返回key的属性值，如果不存在或者出错，返回0.0 <br>
     *  
     */
    public double getDouble(String key);

    /**
     * 返回key的属性值，如果不存在或者出错，返回默认值 <br>
     *  
     */
    public double getDouble(String key, double defaultValue);

    /**
     * 返回key的布尔属性值 <br>
     *  
     */
    public boolean getBoolean(String key);

    /**
     * 返回key的布尔属性值，如果不存在或者出错，返回默认值 <br>
     *  
     */
    public boolean getBoolean(String key, boolean defaultValue);

    /**
     * 返回key的属性IData，如果不存在或者出错，返回null <br>
     *  
     */
    public IData getData(String key);

    /**
     * 返回key的属性IDataset，如果不存在或者出错，返回null <br>
     *  
     */
    public IDataset getDataset(String key);

    /**
     * 把给定的IData变成IDataset <br>
     *  
     */
    public IDataset toDataset() throws Exception;

    /**
     * WADE Formate
     *  
     */
    public String toWadeString();
    
    /**
     * BOSS V8 Formate
     *  
     */
    public String toBudeString();
}
