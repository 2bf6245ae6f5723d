package com.ralsarex.appframework.config;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * 组织配置文件操作的接口类。配置文件的格式包括Properties和文本等，
 * 各实现类返回不同的组织数据的格式 <br>
 * <br>
 */
public interface IConfig 
{

    /**
     * ******************************** 读取操作方法 ****************************************
     */
    
    /**
     * 返回属性名对应的值
     * 
     * @param s
     *            属性名
     * @return
     *         属性名对应的值<br>
     *         Properties：直接返回键值串；<br>
     *         TEXT：返回第一个同属性名行的键值串；<br>
     * 
     * @throws Exception
     */
	public String getProperty(String s) throws Exception;

	
	/**
     * 返回属性集
     * 
     * @param s
     *            属性名
     * @return
     *         Properties：返回整个属性集的IData形式；<br>
     *         TEXT：返回空的IData；<br>
     * 
     * @throws Exception
     */
	public IData getProperties(String s) throws Exception;

	
    /**
     * ******************************* 操作方法的结束 **************************************
     */
    
    /**
     * ******************************** 写入操作方法 **************************************
     */
    
    /**
     * 对某项属性设置值
     * 
     * @param s
     *            属性名
     * @param obj
     *            属性名对应的值
     * 
     * @throws Exception
     */
    public void setProperty(String s, String obj) throws Exception;

    
    /**
     * 将修改后的属性保存到文件中
     * 
     * @throws Exception
     */
	public void save() throws Exception;

	
    /**
     * 获得属性集形成的IDataset集合<br>
     * Properties返回null；<br>
     * TEXT：所有行形成的IDataset<br>
     * 
     * @param s
     *            属性名
     * @return IDataSet
     * 
     * @throws Exception
     */
    public IDataset getElements(String s) throws Exception;
    
    
    /**
     * ******************************* 操作方法的结束 **************************************
     */

}
