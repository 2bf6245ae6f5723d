/*
 * Serializable login context kept in a single IData of attributes, read through typed getters that
 * each look up one fixed upper-case key, and filled through setAttribute. Whatever fills it must
 * use the same key names, because the getters only call getString and do no other conversion.
 */
package com.ralsarex.webframework.tapestry;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.io.Serializable;
import java.util.Map;

/**
 * 登录上下文
 * @desc 用户登录信息，作为Tapestry的Visit保存在会话中，也随BaseData传给流程和定时任务
 */
public class BaseContext implements Serializable {

	// 登录属性
	private IData attributes = new DataMap();

	public BaseContext() {}

	// 交易地州
	public String getTradeEpachyId() {
		return attributes.getString("TRADE_EPACHY_ID");
	}

	// 登录地州
	public String getLoginEpachyId() {
		return attributes.getString("LOGIN_EPACHY_ID");
	}

	// 员工归属地州
	public String getEpachyId() {
		return attributes.getString("EPACHY_ID");
	}

	// 子系统编码
	public String getSubSysCode() {
		return attributes.getString("SUBSYS_CODE");
	}

	// 员工工号
	public String getStaffId() {
		return attributes.getString("STAFF_ID");
	}

	// 省份
	public String getProvinceId() {
		return attributes.getString("PROVINCE_ID");
	}

	// 城市
	public String getCityId() {
		return attributes.getString("CITY_ID");
	}

	// 部门
	public String getDeptId() {
		return attributes.getString("DEPT_ID");
	}

	// 脚本版本号
	public String getReleaseNo() {
		return attributes.getString("RELEASE_NO");
	}

	// 页面样式
	public String getStyle() {
		return attributes.getString("STYLE");
	}

	// 是否生产模式(project/productmode)
	public boolean isProductMode() throws Exception {
		// Unlike the other getters this ignores the attributes and reads the product-mode setting
		// from Common; only the exact string "true" counts.
		return "true".equals(Common.getInstance().getProductMode());
	}

	// 是否校验页面权限
	public boolean isValidate() {
		// Only the exact string "true" turns validation on; a missing key or any other value gives
		// false.
		return "true".equals(attributes.getString("VALIDATE"));
	}

	// 权限集合
	public Map getPrivMap() {
		// The stored value is cast to Map, so PRIV_MAP must hold a Map; any other type fails with
		// ClassCastException.
		return (Map) attributes.get("PRIV_MAP");
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	// 登录属性(JSON)
	public String toString() {
		return attributes.toString();
	}

}
