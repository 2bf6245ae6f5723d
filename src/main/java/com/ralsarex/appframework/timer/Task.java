/*
 * Runs business jobs under Quartz: execute(JobExecutionContext) copies the merged job data into an
 * IData, passes it to the subclass's execute(IData), and stores the returned IData on the context.
 * The bd field is shared between the subclass and this wrapper. It is created only when
 * getBaseData is first called, and afterwards the wrapper rolls back its connections on failure
 * and then cleans them up.
 */
package com.ralsarex.appframework.timer;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.BaseData;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 抽象类 Task 定时任务抽象类，定时任务继承此类
 * 
 */
public abstract class Task extends Constants implements Job {

	/**
	 * 日志句柄
	 */
	protected Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * 局部辅助方法
	 */
	protected Common common = Common.getInstance();

	/**
	 * BaseData句柄
	 */
	protected BaseData bd = null;

	/**
	 * @param params
	 *            参数包
	 * @return IData 结果集
	 * @throws Exception
	 *             业务异常处理
	 */
	public abstract IData execute(IData params) throws Exception;

	/**
	 * 日志访问句柄
	 * 
	 * @return 日志句柄
	 */
	protected Logger getLog() {
		return logger;
	}

	/**
	 * BaseData是否存在
	 * 
	 * @return 存在返回真
	 */
	public boolean existBaseData() {
		return (this.bd != null);
	}

	/**
	 * BaseData访问句柄,BaseData管理数据库链接
	 * 
	 * @return bd 待访问的数据库类
	 * @throws Exception
	 *             参数异常处理
	 */
	public BaseData getBaseData() throws Exception {
		// Created once and reused, so every call within one job run shares the same connections
		// that execute later rolls back or cleans up.
		if (!this.existBaseData()) {
			bd = new BaseData();
			bd.setContext(new BaseContext());
		}
		return bd;
	}

	/**
	 * 更新返回结果集
	 * 
	 * @param resultCode
	 *            更新返回码
	 * @param resultInfo
	 *            更新返回信息
	 * @return result 更新后的结果集
	 */
	protected IData makeResult(String resultCode, String resultInfo) {
		IData result = new DataMap();
		result.put(RESULT_CODE, resultCode);
		result.put(RESULT_INFO, resultInfo);
		return result;
	}

	/**
	 * 定时任务开始执行，运行结果写入任务上下文
	 * 
	 * @param context
	 *            定时任务所需参数包
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		IData result = null;
		try {
			IData params = new DataMap();
			params.putAll(context.getMergedJobDataMap());
			result = this.execute(params);
		} catch (Exception e) {
			// Any exception leaves result unassigned, so this failure result is what the context
			// receives.
			if (result == null) {
				result = makeResult("failed code", "failed info");
			}
			if (bd != null) {
				try {
					// 出现异常，事务回滚
					bd.rollbackConnections();
				} catch (Exception sube) {
					common.error(sube);
				}
			}
			// The finally block still runs after this rethrow, so cleanup happens and the failure
			// result is still set on the context.
			throw new JobExecutionException(e);
		} finally {
			// A null bd means getBaseData was never called, so there is nothing to close. When
			// both run, rollback in the catch happens before cleanup here.
			if (bd != null) {
				try {
					// 关闭数据库连接
					bd.cleanupConnections();
				} catch (Exception e) {
					common.error(e);
				}
			}
			context.setResult(result);
		}
	}
}
