package com.ralsarex.webframework.flow.pageflow;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;

/**
 * PageFlow接口
 */
public interface IPageFlow {

    /**
     * 获取流程编码
     *
     * @return 获取流程编码
     */
    public String getFlowId() throws Exception;

    /**
     * 获取流程的参数名称
     * ------------------
     * @return 流程参数名称
     */
    public String getFlowIdName() throws Exception;

    /**
     * 从前一个流程页面传递第一个的参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public String getTransfer(String parameter_name) throws Exception;

    /**
     * 从前一个流程页面传递String数组类型的参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public String[] getTransfers(String parameter_name) throws Exception;

    /**
     * 从前一个流程页面传递第一个DATA参数内容
     *
     * @param parameter_name：参数名称
     * @return 参数内容
     */
    public IData getTransferData(String parameter_name) throws Exception;

    /**
     * 从前一个流程页面传递DATASET参数内容
     *
     * @param parameter_name：参数名称
     */
    public IDataset getTransferDataset(String parameter_name) throws Exception;

    /**
     * 将String类型参数内容传递到下一步
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransfer(String parameter_name, String parameter_data) throws Exception;

    /**
     * 将String数据类型参数内容传递到下一个流程页面
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransfers(String parameter_name, String[] parameter_data) throws Exception;

    /**
     * 将DATA数据类型参数内容传递到下一个流程页面
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransferData(String parameter_name, IData parameter_data) throws Exception;

    /**
     * 将DATASET数据类型参数内容传递到下一个流程页面
     *
     * @param parameter_name：参数名称
     * @param parameter_data：参数内容
     */
    public void setTransferDataset(String parameter_name, IDataset parameter_data) throws Exception;

    /**
     * 结束所有流程, 资源释放
     */
    public void release() throws Exception;

}
