package com.ralsarex.appframework.timer;

import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseData;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;

/**
 * 定时任务辅助类
 * 
 */
public class Util {

	/**
	 * 向定时任务表中插入新记录
	 * 
	 * @param pd
	 *            BaseData
	 * @param taskClass
	 *            定时器类
	 * @param params
	 *            定时器参数
	 * @param planTime
	 *            存入表中时间
	 * @return 任务编号
	 */
	public static String addBatchTask(BaseData pd, Class taskClass, IData params, Date planTime) throws Exception {
		// Delegates with a null connection name.
		return addBatchTask(pd, null, taskClass, params, planTime);
	}

	/**
	 * 向定时任务表中插入新记录
	 * 
	 * @param pd
	 *            BaseData
	 * @param connName
	 *            数据连接名
	 * @param taskClass
	 *            定时器类
	 * @param params
	 *            定时器参数
	 * @param planTime
	 *            存入表中时间
	 * @return 任务编号
	 */
	public static String addBatchTask(BaseData pd, String connName, Class taskClass, IData params, Date planTime) throws Exception {
		String sqlGetSeq = "SELECT f_sys_getseqid(?,?) batch_id FROM DUAL";
		String sqlInsert = "INSERT INTO TD_M_BATCH (TASK_ID,TASK_KIND,TASK_TYPE,CLASS_NAME,PARAMS,PLAN_TIME,USE_TAG,SUBSYS_CODE) "
				+ "VALUES(?,?,?,?,?,?,?,?)";
		BaseEntity dao = new BaseEntity(pd, connName);
		// Expects the sequence function to return at least one row. Only the first row's BATCH_ID
		// is used, and an empty result fails at get(0).
		IDataset ds = dao.queryList(sqlGetSeq, new Object[] { pd.getContext().getLoginEpachyId(), "SEQ_BATCH_ID" });
		IData d = (IData) ds.get(0);
		String key = (String) d.get("BATCH_ID");
		dao.executeUpdate(sqlInsert, new Object[] { key, // TASK_ID
				"1", // TASK_KIND
				"0", // TASK_TYPE
				taskClass.getName(), // CLASS_NAME
				getStringFromData(params), // PARAMS
				new Timestamp(planTime.getTime()), // PLAN_TIME
				"1", // USE_TAG
				pd.getContext().getSubSysCode() // SUBSYS_CODE
		});

		return key;
	}

	/**
	 * Joins entries as key=value, with ";" only between entries, and a null value becomes empty
	 * text. For example, A=1 and B=null give "A=1;B=", and an empty map gives "". Order follows
	 * the map's key iteration, and separators inside keys or values are written as is.
	 */
	public static String getStringFromData(IData data) {
		StringBuffer sb = new StringBuffer();
		java.util.Iterator it = data.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = data.get(key);
			sb.append(key);
			sb.append("=");
			sb.append((value == null ? "" : value));
			if (it.hasNext()) {
				sb.append(";");
			}
		}
		return sb.toString();
	}
}
