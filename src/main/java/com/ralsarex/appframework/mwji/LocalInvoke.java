/*
 * Runs a service method in-process by reflection. The method is named by an executePath of the
 * form class@method, and an optional finish method is named the same way. execute supplies default
 * params, calls invoke, and records the outcome in the params under X_RESULTCODE and X_RESULTINFO.
 * It then runs finish with those same params, so the finish method can see whether the main call
 * succeeded. invoke creates a fresh instance of the target class on every call.
 */
package com.ralsarex.appframework.mwji;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseData;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class LocalInvoke implements IInvoke{
	protected Logger log;
	protected Common common;
	private BaseData bd;
	/**
	 * Each path holds exactly one @ between the class name and the method name.
	 */
	private String executePath;
	private String finishPath;

	/**
	 * init
	 * @throws Exception
	 */
	public LocalInvoke(BaseData bd,String executePath)throws Exception{
		log = Logger.getLogger(getClass());
		common = Common.getInstance();
		this.bd = bd;
		// With no finish path, execute skips the finish step.
		this.executePath = executePath;
	}
	
	/**
	 * init
	 * @throws Exception
	 */
	public LocalInvoke(BaseData bd,String executePath,String finishPath)throws Exception{
		log = Logger.getLogger(getClass());
		common = Common.getInstance();
		this.bd = bd;
		this.executePath = executePath;
		this.finishPath = finishPath;
	}
	
	/**
	 * execute local method invocation
	 * @param param IData
	 * @return Object
	 * @throws Exception
	 */
	public Object execute(IData param)throws Exception{
		if(executePath == null || executePath.split("@").length != 2){
			common.error("execute path is required,for example:com.ralsarex.component.bean.TestBean@login");
		}
		
		String className = executePath.split("@")[0];	//class name
		String methodName = executePath.split("@")[1];	//method name
		if(log.isDebugEnabled()) log.debug("----- execute local func : " + className + "@" + methodName + " -----");
		// A null param is replaced so results can still be written into it and passed on to
		// finish.
		if(param == null){
			param = new DataMap();
		}
		
		long useTime = System.currentTimeMillis();
		Object result = null;
		try{
			result = invoke(this.bd,className,methodName,param);
			// This is set only after a normal return; on failure the code is "1" and the cause is
			// stored as well.
			param.put("X_RESULTCODE","0");
		}catch(Exception e){
			log.error("execute local func error: " + className + "@" + methodName);
			param.put("X_RESULTCODE","1");
			param.put("X_RESULTINFO",e.getCause());
			// Method.invoke wraps a thrown exception in InvocationTargetException, so the cause is
			// rethrown to give callers the service's own exception; a failure with no Exception
			// cause, such as a missing class, is rethrown unchanged.
			throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
		}finally{
			// finish runs in finally, after success or failure, and sees the result code set just
			// before.
			if(finishPath != null){
				this.finish(param);
			}
			useTime = System.currentTimeMillis() - useTime;
			// Elapsed milliseconds are divided by 1000.0, so 1500 ms logs as 1.5s.
			if(log.isDebugEnabled()) log.debug("----- execute local func finish -----, use time: " + useTime/1000.0 + "s");
		}
		return result;
	}
	
	/**
	 * execut finsh action
	 * @param param
	 * @throws Exception
	 */
	protected void finish(IData param)throws Exception{
		if(finishPath == null || finishPath.split("@").length != 2){
			common.error("finish path is required,for example:com.ralsarex.component.bean.TestBean@recordLog");
		}
		
		String className = finishPath.split("@")[0];	//class name
		String methodName = finishPath.split("@")[1];	//method name
		if(log.isDebugEnabled()) log.debug("execute local finish func : " + className + "@" + methodName+"...");
		
		try{
			invoke(this.bd,className,methodName,param);
		}catch(Exception e){
			log.error("execute local finisn func error: " + className + "@" + methodName);
			// Errors in the finish step are logged and passed to common.error rather than rethrown
			// here.
			common.error(e);
		}
	}
	
	/**
	 * invoke local service
	 * @param className String
	 * @param methodName String
	 * @param param IData
	 * @return Object
	 * @throws Exception
	 */
	protected Object invoke(BaseData bd,String className,String methodName,IData param)throws Exception{
		Class cls = Class.forName(className);
		// The class needs a public no-argument constructor; a new instance per call keeps no state
		// between calls.
		Object instance = cls.newInstance();
		Object[] params = {bd,param};
		// getMethod matches parameter types exactly, so the target method's first parameter must
		// be declared as bd's runtime class; a null bd fails here with NullPointerException.
		Class[] types = {bd.getClass(),IData.class};
		Method method = cls.getMethod(methodName, types);
		return method.invoke(instance, params);
	}
}
