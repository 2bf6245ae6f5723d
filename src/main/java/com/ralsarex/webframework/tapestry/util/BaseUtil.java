/*
 * Static helpers for a Tapestry web layer that wrap the shared Common singleton, build drop-down
 * models, total dataset columns, build page URLs and look up cached code tables. getStaticData is
 * the core of the lookups: it fills a per-eparchy map from CommonBean and stores it in the
 * COM_STATIC_COLLECT cache. The getStaticList variants and the first getStaticValue then read that
 * map. The key/name getStaticValue overloads instead read one column by primary key through
 * BaseEntity, using a cache named after the table.
 */
package com.ralsarex.webframework.tapestry.util;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.dbframework.bean.CommonBean;
import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.BaseData;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.tapestry.form.IPropertySelectionModel;

public class BaseUtil {

	protected static Logger log = Logger.getLogger(BaseUtil.class);

	protected static Common common = Common.getInstance();

	public static IPropertySelectionModel getSelection(IDataset items) throws Exception {
		return getSelection(items, "KEY", "VALUE");
	}

	public static IPropertySelectionModel getSelection(IDataset items, boolean isfull) throws Exception {
		return getSelection(items, "KEY", "VALUE", isfull);
	}

	public static IPropertySelectionModel getSelection(IDataset items, String key, String value) throws Exception {
		return getSelection(items, key, value, false);
	}

	/**
	 * Unless isfull is set, a placeholder row with an empty key goes first so the list starts
	 * unselected. The rows are copied into a new list, so the caller's dataset is not modified.
	 */
	public static IPropertySelectionModel getSelection(IDataset items, String key, String value, boolean isfull) throws Exception {
		IDataset dataset = new DatasetList();
		if (!isfull) {
			IData item = new DataMap();
			item.put(key, "");
			item.put(value, "-----选择-----");
			dataset.add(0, item);
		}
		// A null items list yields only the placeholder row, or an empty model when isfull is
		// true.
		for (int i = 0; items != null && i < items.size(); i++) {
			dataset.add(items.get(i));
		}
		IPropertySelectionModel selection = new Selection(dataset, key, value);
		items = null;
		dataset = null;
		return selection;
	}

	public static String getProperty(String prop) throws Exception {
		return Common.getInstance().getProperty(prop);
	}

	public static String getProperty(String prop, String defval) throws Exception {
		return Common.getInstance().getProperty(prop, defval);
	}

	public static String getConfig(String prop) throws Exception {
		return Common.getInstance().getConfig(prop);
	}

	public static String getConfig(String prop, String defval) throws Exception {
		return Common.getInstance().getConfig(prop, defval);
	}

	public static String formatDecimal(String format, double decimal) throws Exception {
		return Common.getInstance().formatDecimal(format, decimal);
	}

	public static String getSysDate() throws Exception {
		return Common.getInstance().getSysDate();
	}

	public static String getSysTime() throws Exception {
		return Common.getInstance().getSysTime();
	}

	public static String decodeTimestamp(String format, String timeStr) throws Exception {
		// Null or empty input returns null instead of calling the decoder.
		return (timeStr == null || "".equals(timeStr)) ? null : Common.getInstance().decodeTimestamp(format, timeStr);
	}

	public static String totalDatasetByColumn(IDataset dataset, String column, String format) throws Exception {
		return totalDatasetByColumn(dataset, column, format, 1);
	}

	/**
	 * Blank or missing cells are skipped; every other cell must parse as a double. For example,
	 * values "10", "" and "5" with scale 100 total 15, and 0.15 is formatted.
	 */
	public static String totalDatasetByColumn(IDataset dataset, String column, String format, int scale) throws Exception {
		double total = 0;
		if (dataset != null) {
			for (int i = 0; i < dataset.size(); i++) {
				IData data = (IData) dataset.get(i);
				String value = (String) data.get(column);
				if (value != null && !"".equals(value)) {
					total += Double.parseDouble(value);
				}
			}
		}
		return formatDecimal(format, total / scale);
	}

	public static String getPageUrl(String page) throws Exception {
		return getPageUrl(page, null);
	}

	public static String getPageUrl(String page, String listener) throws Exception {
		return getPageUrl(page, listener, null);
	}

	/**
	 * For example, page "Home" with listener "init" and the default context "app" gives
	 * "app?service=page/Home&listener=init". params is appended verbatim, so it must carry its own
	 * leading "&".
	 */
	public static String getPageUrl(String page, String listener, String params) throws Exception {
		StringBuffer url = new StringBuffer();
		String contextName = Common.getInstance().getProperty("project/contextname", "app");
		url.append(contextName + "?service=page/" + page);
		if (listener != null) {
			url.append("&listener=" + listener);
		}
		if (params != null) {
			url.append(params);
		}
		return url.toString();
	}

	/**
	 * Cached per type and login eparchy, so users in different eparchies get separate maps. When
	 * the cache is missing, every call queries again.
	 */
	public static IData getStaticData(BaseData bd, String type_id) throws Exception {
		String cache_key = type_id + "_" + bd.getContext().getLoginEpachyId();
		ICache cache = EHCacheManager.getInstance().getCache("COM_STATIC_COLLECT");
		if (cache != null) {
			ICacheElement element = cache.get(cache_key);
			if (element != null) {
				return (IData) element.getValue();
			}
		}

		IData result = new DataMap();
		CommonBean bean = new CommonBean();
		// a leading "#" marks a parameter query, the rest is the query name
		if (type_id.startsWith("#")) {
			DataMap params = new DataMap();
			// coding string: fixed prefix, 4-digit length of the query name, then the name itself
			String codingStr = "Tabs00101" + (new DecimalFormat("0000")).format(type_id.length() - 1) + type_id.substring(1);
			params.put("X_CODING_STR", codingStr);
			BaseContext uctx = bd.getContext();
			params.put("PROVINCE_CODE", uctx.getProvinceId() == null ? "" : uctx.getProvinceId());
			params.put("TRADE_EPARCHY_CODE", uctx.getLoginEpachyId() == null ? "" : uctx.getLoginEpachyId());
			params.put("ROUTE_EPARCHY_CODE", uctx.getLoginEpachyId() == null ? "" : uctx.getLoginEpachyId());
			params.put("TRADE_STAFF_ID", uctx.getStaffId() == null ? "" : uctx.getStaffId());
			params.put("TRADE_CITY_CODE", uctx.getCityId() == null ? "" : uctx.getCityId());
			params.put("TRADE_DEPART_ID", uctx.getDeptId() == null ? "" : uctx.getDeptId());

			// The parameter query builds a map from PARACODE to PARANAME, so its values are plain
			// strings.
			IDataset dataset = bean.queryStatics(bd, params, type_id.substring(1));
			for (int i = 0; i < dataset.size(); i++) {
				IData data = (IData) dataset.get(i);
				result.put(data.get("PARACODE"), data.get("PARANAME"));
			}
		}
		else {
			// The plain query maps DATA_ID to the whole row. Readers must therefore accept both
			// string values and IData values.
			IDataset dataset = bean.queryStatics(bd, type_id);
			for (int i = 0; i < dataset.size(); i++) {
				IData data = (IData) dataset.get(i);
				result.put(data.get("DATA_ID"), data);
			}
		}
		// An empty result is cached as well, so a type with no rows is not queried again for this
		// key.
		if (cache != null) {
			cache.put(cache_key, result);
		}
		return result;
	}

	/**
	 * Keys are sorted as strings, not numerically, so "10" comes before "9". Row values are
	 * replaced by their DATA_NAME, giving KEY/VALUE items that getSelection accepts.
	 */
	public static IDataset getStaticList(BaseData bd, String type_id) throws Exception {
		IDataset items = new DatasetList();
		IData element = getStaticData(bd, type_id);
		if (element != null) {
			String[] names = element.getNames();
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				IData item = new DataMap();
				item.put("KEY", names[i]);
				Object value = element.get(names[i]);
				if (value instanceof IData) {
					value = ((IData) value).get("DATA_NAME");
				}
				item.put("VALUE", value);
				items.add(item);
			}
		}
		return items;
	}

	public static IDataset getStaticList(BaseData bd, String type_id, String data_id) throws Exception {
		IDataset list = new DatasetList();
		IDataset items = getStaticList(bd, type_id);
		for (int i = 0; i < items.size(); i++) {
			String key = (String) items.get(i, "KEY");
			// Prefix match, so data_id "01" keeps keys "010" and "011".
			if (key.startsWith(data_id)) {
				list.add(items.get(i));
			}
		}
		return list;
	}

	public static IDataset getStaticListByParent(BaseData bd, String type_id, String pdata_id) throws Exception {
		IDataset items = new DatasetList();
		IData element = getStaticData(bd, type_id);
		// An empty or null parent id returns an empty list, although the static data is still
		// loaded and cached first.
		if (pdata_id != null && !"".equals(pdata_id)) {
			if (element != null) {
				String[] names = element.getNames();
				Arrays.sort(names);
				for (int i = 0; i < names.length; i++) {
					Object value = element.get(names[i]);
					if (value instanceof IData) {
						String pdataId = (String) ((IData) value).get("PDATA_ID");
						// Only row-valued entries with a non-blank PDATA_ID can match.
						// String-valued entries from "#" types never do.
						if (pdataId != null && !"".equals(pdataId)) {
							if (pdata_id.equals(pdataId)) {
								String dataName = (String) ((IData) value).get("DATA_NAME");
								IData item = new DataMap();
								item.put("KEY", names[i]);
								item.put("VALUE", dataName);
								items.add(item);
							}
						}
					}
				}
			}
		}
		return items;
	}

	public static String getStaticValue(BaseData bd, String type_id, String data_id) throws Exception {
		if (data_id != null && !"".equals(data_id)) {
			IData data = BaseUtil.getStaticData(bd, type_id);
			if (data == null) {
				return null;
			}
			Object value = data.get(data_id);
			// Handles both map shapes from getStaticData: a row yields its DATA_NAME, a plain
			// string is returned as it is.
			if (value instanceof IData) {
				value = ((IData) value).get("DATA_NAME");
			}
			return (String) value;
		}
		return null;
	}

	public static String getStaticValue(BaseData bd, String table_name, String key, String name, String value) throws Exception {
		return getStaticValue(bd, table_name, new String[] { key }, name, new String[] { value });
	}

	/**
	 * keys and values are paired by index; values decides the loop length, so keys must be at
	 * least as long.
	 */
	public static String getStaticValue(BaseData bd, String table_name, String[] keys, String name, String[] values) throws Exception {
		IData data = new DataMap();
		for (int i = 0; i < values.length; i++) {
			// Any blank key value returns null before the cache or the database is touched.
			if (values[i] == null || "".equals(values[i])) {
				return null;
			}
			data.put(keys[i], values[i]);
		}

		// The cache key combines the requested column with all key values, so different columns of
		// the same row are cached apart.
		String cache_key = name + "|" + Common.getInstance().getStrByArray(values);
		ICache cache = EHCacheManager.getInstance().getCache(table_name);
		if (cache != null) {
			ICacheElement element = cache.get(cache_key);
			if (element != null) {
				return (String) element.getValue();
			}
		}

		BaseEntity entity = new BaseEntity(bd);
		IData element = entity.queryByPK(table_name, data, keys);
		String result = element == null ? null : (String) element.get(name);
		if (cache != null) {
			// The result is passed to cache.put even when it is null.
			cache.put(cache_key, result);
		}
		return result;
	}

	public static String toChineseMoney(String money) throws Exception {
		return Common.getInstance().toChineseMoney(money);
	}

	// turns each run of digits into the character with that code
	public static String decodePasswd(String passwd) throws Exception {
		// Non-digit characters only separate runs, and the int is cast to char, so only its low 16
		// bits are kept.
		String rs = "";
		Pattern pattern = Pattern.compile("(\\d+)");
		Matcher matcher = pattern.matcher(passwd);
		while (matcher.find()) {
			String group = matcher.group();
			rs = rs + (char)Integer.parseInt(group);
		}
		return rs;
	}
}
