package com.ralsarex.appframework.flow.logicflow;

import com.ralsarex.appframework.data.IData;

/**
 * <p/> Title: 流程处理flow 抽象接口</p> Description: 执行、查询、设置、插入逻辑流程
 */
public interface ILogicFlow
{
    /**
     * 获取流程ID，只对数据库暂存的流程有意义，其它模式下返回null
     * 
     * @return 流程ID
     */
    public String getFlowId() throws Exception;
    
    /**
     * 设置内部流程ID
     * @param flowId
     * @throws Exception
     */
    public void setFlowId(String flowId) throws Exception;
    
    /**
     * 流程执行
     * 
     * @param param 输入参数
     * @return Object 执行结果
     */
    public Object execute(IData param) throws Exception;
    
    /**
     * 流程执行第一步
     * @param flow 流程记录
     * @param param 输入参数
     * @throws Exception
     */
    public void execFirstStep(IData flow, IData param) throws Exception;

    /**
     * 获取某一步骤
     * 
     * @param step_name 步骤名
     * @return 步骤定义
     */
    public FlowStep getStep(String step_name) throws Exception;

    /**
     * 设置某一步骤
     * 
     * @param step_name 步骤名
     * @param step 步骤
     */
    public void setStep(String step_name, FlowStep step) throws Exception;

    /**
     * 在某一步骤之后插入步骤
     * 
     * @param step_name 步骤名
     * @param step 步骤
     */
    public void insertAfterStep(String step_name, FlowStep step) throws Exception;
}
