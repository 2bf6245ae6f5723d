package com.ralsarex.appframework.flow.util;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.mwji.IInvoke;
import com.ralsarex.appframework.mwji.LocalInvoke;
import com.ralsarex.dbframework.BaseFactory;
import com.ralsarex.webframework.tapestry.BaseData;

import ognl.Ognl;

public class FlowHelper extends BaseFactory
{
	/** 流程模式-立即执行 */
	public static final String FLOW_MODE_EXECUTE = "1";

	/** 流程模式-批量模式 */
	public static final String FLOW_MODE_DELAY = "2";

	/** 流程状态-创建 */
	public static final String FLOW_STATUS_CREATE = "1";

	/** 流程状态-执行中 */
	public static final String FLOW_STATUS_EXECUTE = "2";

	/** 流程状态-完成 */
	public static final String FLOW_STATUS_COMPLETE = "3";

	/** 流程结果-失败 */
	public static final String FLOW_RESULT_FAIL = "0";

	/** 流程结果-成功 */
	public static final String FLOW_RESULT_SUCC = "1";
	
	/** 流程通知 - 否 */
	public static final String FLOW_NEED_NOTNOTIFY = "0";
	
	/** 流程通知 - 是 */
	public static final String FLOW_NEED_NOTIFY = "1";

	/** 步骤状态-执行中 */
	public static final String STEP_STATUS_EXECUTE = "1";

	/** 步骤状态-完成 */
	public static final String STEP_STATUS_COMPLETE = "2";

	/** 步骤结果-失败 */
	public static final String STEP_RESULT_FAIL = "0";

	/** 步骤结果-成功 */
	public static final String STEP_RESULT_SUCC = "1";
	
	/** 流程日志记录模式-否 */
	public static final String FLOW_LOG_MODE_NO = "1";

	/** 流程日志记录模式-流程 */
	public static final String FLOW_LOG_MODE_FLOW = "2";

	/** 流程日志记录模式-流程和步骤 */
	public static final String FLOW_LOG_MODE_ALL = "3";

	/**
	 * expression for flow
	 * 
	 * @param bd page data, evaluated for "pageData." expressions
	 * @param param parameters, evaluated for "param." expressions
	 * @param expression the expression to evaluate
	 * @return the value as string, or null if unsupported
	 * @throws Exception
	 */
	public static String getExpressionValue(BaseData bd, IData param, String expression)
			throws Exception
	{
		// The prefix is removed before OGNL evaluation, e.g. "param.USER_ID" becomes "USER_ID" and
		// is looked up on param.
		if (expression.startsWith("param."))
		{//ognl support
			Object result = Ognl.getValue(expression.substring("param.".length()), param);
			return result == null ? null : result.toString();
		}
		else if (expression.startsWith("pageData."))
		{//ognl support
			Object result = Ognl.getValue(expression.substring("pageData.".length()), bd);
			return result == null ? null : result.toString();
		}
		else if (expression.indexOf("@") != -1)
		{//local bean support
			IInvoke invoke = new LocalInvoke(bd, expression);
			return (String) invoke.execute(param);
		}
		else
		{
			// An unsupported expression is only logged, not thrown; the caller gets null, just as
			// when OGNL yields null.
			log
					.error(new StringBuffer()
							.append("expression ")
							.append(expression)
							.append(
									" not support, support expression contains {")
							.append(
									"param.USER_ID; pageData.getParameter('USER_ID'); com.TestBean@test, code example: public String test(PageData pd, IData parma) throws Exception")
							.append("}").toString());
		}
		return null;
	}
}
