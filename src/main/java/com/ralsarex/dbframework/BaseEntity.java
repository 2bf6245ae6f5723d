package com.ralsarex.dbframework;

import com.ralsarex.appframework.cache.EHCacheManager;
import com.ralsarex.appframework.cache.ICache;
import com.ralsarex.appframework.cache.ICacheElement;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.jdbc.ConnectionManager;
import com.ralsarex.dbframework.jdbc.DaoManager;
import com.ralsarex.dbframework.jdbc.SQLParser;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.dbframework.util.Parameter;
import com.ralsarex.webframework.tapestry.BaseData;

import java.sql.Connection;

/**
 * 通用数据处理类 扩展了参数转数组，Sqlref相关方法
 * 
 */
public class BaseEntity extends DaoManager {

	/**
	 * 基类
	 */
	protected BaseData bd;

	/**
	 * 构造器 对关联的数据连接管理器对象进行初始化
	 * 
	 * @param bd
	 *            相关BaseData数据
	 */
	public BaseEntity(BaseData bd) throws Exception {
		super(bd);
		this.bd = bd;
	}

	/**
	 * 构造器 对关联的数据连接管理器对象进行初始化
	 * 
	 * @param bd
	 *            相关BaseData数据
	 */
	public BaseEntity(BaseData bd, String connName) throws Exception {
		super(bd, connName);
		this.bd = bd;
	}

	/**
	 * 构造器 对关联的数据连接管理器对象进行初始化
	 * 
	 * @param bd
	 *            相关BaseData数据
	 * @param connNames
	 *            数据连接名组
	 */
	public BaseEntity(BaseData bd, String[] connNames) throws Exception {
		// Connection-name mode uses names directly, so the null collection name is never read.
		this(bd, connNames, BaseFactory.MULTICONN_TYPE_CONNNAME, null);
		this.bd = bd;
	}

	/**
	 * 构造器 对关联的数据连接管理器对象进行初始化
	 * 
	 * @param bd
	 *            相关BaseData数据
	 * @param connName
	 *            数据连接名
	 * @param connType
	 *            连接类型
	 */
	public BaseEntity(BaseData bd, String connName, String connType) throws Exception {
		// With connType "database", connName is a database name. It is resolved to a connection
		// name for the route eparchy, or for the context's trade eparchy when no route is set. Any
		// other connType uses connName as the connection name.
		super(bd.getDBConn((BaseFactory.CONNECTION_TYPE_DATABASE.equals(connType) ? ConnectionManager.getInstance()
				.getDefaultNameByDatabase(bd.getRouteEparchy() != null ? bd.getRouteEparchy() : bd
						.getContext().getTradeEpachyId(), connName) : connName)));
		this.bd = bd;
	}

	/**
	 * 构造器 对关联的数据连接管理器对象进行初始化
	 * 
	 * @param bd
	 *            相关BaseData信息
	 * @param names
	 *            数据连接名或者地州编码组
	 * @param mode
	 *            连接组类型 1：数据连接名，2：地州编码
	 */
	public BaseEntity(BaseData bd, String[] names, String mode) throws Exception {
		// Defaults the connection collection to "eparchy", which only matters in eparchy mode.
		this(bd, names, mode, "eparchy");
		this.bd = bd;
	}

	/**
	 * 构造器 对关联的数据连接管理器对象进行初始化
	 * 
	 * @param bd
	 *            相关BaseData信息
	 * @param names
	 *            连接名称数据组或者地州编码
	 * @param mode
	 *            连接模式 1——连接池名称，2——地州号
	 */
	public BaseEntity(BaseData bd, String[] names, String mode, String connColl) throws Exception {
		// getConnections is static because it runs before the superclass constructor, when no
		// instance field can be used yet.
		super(getConnections(bd, names, mode, connColl));
		this.bd = bd;
	}

	/**
	 * 通过BaseData数据，获取数据连接组
	 * 
	 * @param bd
	 *            BaseData数据
	 * @param names
	 *            连接名称数据组或者地州编码
	 * @param mode
	 *            连接模式 1——连接池名称，2——地州号
	 * @param connColl
	 *            连接名集合
	 * @return 返回连接数据组
	 * @throws Exception
	 */
	private static Connection[] getConnections(BaseData bd, String[] names, String mode,
			String connColl) throws Exception {
		// mode must be one of the two MULTICONN constants. Otherwise connNames stays null and the
		// length read below throws NullPointerException.
		String[] connNames = null;

		if (BaseFactory.MULTICONN_TYPE_CONNNAME.equals(mode)) {
			connNames = names;
		}

		if (BaseFactory.MULTICONN_TYPE_EPARCHY.equals(mode)) {
			// A null names array in eparchy mode selects every connection name in the collection.
			if (names == null) {
				connNames = ConnectionManager.getInstance().getAllNames(connColl);
			} else {
				connNames = ConnectionManager.getInstance().getNames(names, connColl);
			}
		}
		// The array keeps the order of connNames, which sets the order of the per-connection
		// results in queryLists and the merge methods.
		Connection[] conns = new Connection[connNames.length];
		for (int i = 0; i < conns.length; i++) {
			conns[i] = bd.getDBConn(connNames[i]);
		}
		return conns;
	}

	/**
	 * BaseData访问句柄
	 * 
	 * @return bd
	 * @throws Exception
	 */
	public BaseData getBaseData() throws Exception {
		return bd;
	}

	/**
	 * 在声明的地州获得sequence的序列号
	 * 
	 * @param sequence
	 *            sequence名称
	 * @return sequence
	 * @throws Exception
	 */
	public String getSequenceByEparchy(String sequence) throws Exception {
		// Uses the context's eparchy id, not the trade or route eparchy used when picking
		// connections.
		return getSequence(bd.getContext().getEpachyId(), sequence);
	}

	/**
	 * 在声明的地州获得sequence的多个序列号(数据组)
	 * 
	 * @param sequence
	 *            sequence
	 * @return 序列号数组
	 * @throws Exception
	 */
	public String[] getSequenceByEparchys(String sequence) throws Exception {
		return getSequences(bd.getContext().getEpachyId(), sequence);
	}

	/**
	 * 参数化查询，获得结果集
	 * 
	 * @param sql
	 *            待查询的SQL
	 * @param pagination
	 *            用于分页查询的参数
	 * @return 查询的结果集
	 * @throws Exception
	 */
	public IDataset queryList(String sql, Pagination pagination) throws Exception {
		// The cast selects the Parameter overload, since a bare null would be ambiguous between
		// the Object[] and Parameter versions.
		return queryList(sql, (Parameter) null, pagination);
	}

	/**
	 * 参数化查询，获得结果集，按地州返回结果
	 * 
	 * @param sql
	 *            SQL查询语句
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 */
	public IDataset[] queryLists(String sql, Pagination pagination) throws Exception {
		return queryLists(sql, (Parameter) null, pagination);
	}

	/**
	 * 参数化查询，获得结果集
	 * 
	 * @param sql
	 *            带查询的SQL句
	 * @param param
	 *            传入参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryList(String sql, Object[] param) throws Exception {
		return queryList(sql, param, null);
	}

	/**
	 * 参数化查询，获得结果集，按地州返回结果
	 * 
	 * @param sql
	 *            带查询的字符串
	 * @param param
	 *            传入参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset[] queryLists(String sql, Object[] param) throws Exception {
		return queryLists(sql, param, null);
	}

	/**
	 * 参数化查询，获得结果集
	 * 
	 * @param sql
	 *            带查询的SQL句
	 * @param param
	 *            传入参数
	 * @param pagination
	 *            分页参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryList(String sql, Object[] param, Pagination pagination) throws Exception {
		// The array is wrapped in order, so its elements must match the positional placeholders in
		// sql.
		return queryList(sql, new Parameter(param), pagination);
	}

	/**
	 * 参数化查询，获得结果集，按地州返回结果
	 * 
	 * @param sql
	 *            带查询的SQL串
	 * @param param
	 *            传入参数
	 * @param pagination
	 *            分页参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset[] queryLists(String sql, Object[] param, Pagination pagination)
			throws Exception {
		return queryLists(sql, new Parameter(param), pagination);
	}

	/**
	 * 动态SQL查询
	 * 
	 * @param parser
	 *            带查询的动态SQL语句类
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryList(SQLParser parser) throws Exception {
		return queryList(parser, null);
	}

	/**
	 * 动态SQL查询，获得结果集，按地州返回结果
	 * 
	 * @param parser
	 *            带查询的动态SQL语句类
	 * @return 结果集
	 * @throws Exception
	 */
	public IDataset[] queryLists(SQLParser parser) throws Exception {
		return queryLists(parser, null);
	}

	/**
	 * 动态SQL查询,参数化查询
	 * 
	 * @param parser
	 *            带查询的动态SQL语句类
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryList(SQLParser parser, Pagination pagination) throws Exception {
		return queryList(parser.getSQL(), parser.getParam(), pagination);
	}

	/**
	 * 动态SQL查询，获得结果集，按地州返回结果
	 * 
	 * @param parser
	 *            动态SQL的SQL语句类以及参数
	 * @param pagination
	 *            分页参数
	 * @return 多个结果集
	 * @throws Exception
	 */
	public IDataset[] queryLists(SQLParser parser, Pagination pagination) throws Exception {
		return queryLists(parser.getSQL(), parser.getParam(), pagination);
	}

	/**
	 * 动态SQL执行，参数化查询
	 * 
	 * @param parser
	 *            带查询的SQL的SQL语句类
	 * @return int 返回执行返回码
	 * @throws Exception
	 *             标准异常处理类
	 */

	public int executeUpdate(SQLParser parser) throws Exception {
		return executeUpdate(parser.getSQL(), parser.getParam());
	}

	/**
	 * 批处理查询 普通SQL、参数化插入批处理
	 * 
	 * @param parser
	 *            带查询的SQL的SQL语句类SQLParser
	 * @return int[] 返回执行成功数据
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int[] executeUpdates(SQLParser parser) throws Exception {
		return executeUpdates(parser.getSQL(), parser.getParam());
	}

	/**
	 * 参数化查询，获得结果集，多个数据库返回结果按照多个数据连接顺序封装结果集
	 * 
	 * @param sql
	 *            带查询的SQL句
	 * @param param
	 *            传入参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListsByMerge(String sql, Object[] param) throws Exception {
		return queryListsByMerge(sql, new Parameter(param));
	}

	/**
	 * 参数化查询，获得结果集，多个数据库返回结果按照多个数据连接顺序封装结果集
	 * 
	 * @param sql
	 *            带查询的SQL句
	 * @param param
	 *            传入参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListsByMerge(String sql, Parameter param) throws Exception {
		IDataset alldataset = new DatasetList();
		// Appends each connection's rows in connection order, and rows repeated across databases
		// are kept.
		IDataset[] datasets = queryLists(sql, param);
		for (int i = 0; i < datasets.length; i++) {
			alldataset.addAll(datasets[i]);
		}
		return alldataset;
	}

	/**
	 * SQL语句查询，参数化查询，获得结果集，多个数据库返回结果按照多个数据连接顺序封装结果集
	 * 
	 * @param parser
	 *            动态SQL的SQL语句类以及参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListsByMerge(SQLParser parser) throws Exception {
		return queryListsByMerge(parser.getSQL(), parser.getParam());
	}

	/**
	 * SQL语句查询，参数化查询，获得结果集，多个数据库返回结果按照多个数据连接顺序封装结果集
	 * 
	 * @param sql
	 *            带查询的SQL句
	 * @param param
	 *            传入参数
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */

	public IDataset queryListsByMerge(String sql, IData param) throws Exception {
		IDataset alldataset = new DatasetList();
		// Same merge for named parameters, where queryLists(String, IData) comes from DaoManager.
		IDataset[] datasets = queryLists(sql, param);
		for (int i = 0; i < datasets.length; i++) {
			alldataset.addAll(datasets[i]);
		}
		return alldataset;
	}

	/**
	 * codecode数据表：Sqlref相应的SQL串内容查询 相应的SQL内容
	 * 
	 * @param sqlref
	 *            带查询字符串
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public String getSqlByCodeCode(String sqlref) throws Exception {
		return getSqlByCodeCode(null, sqlref);
	}

	/**
	 * codecode数据表：Sqlref相应的SQL串内容查询
	 * 
	 * @param tabname
	 *            表名
	 * @param sqlref
	 *            带查询的字符串
	 * @return 数据集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public String getSqlByCodeCode(String tabname, String sqlref) throws Exception {
		// 1、检索高速数据采集器，确定需要的SQL串是否存在
		ICache cache = null;
		// The cache is consulted only in product mode. Otherwise every call reads CODE_CODE, so
		// table edits show at once.
		if (bd.getContext().isProductMode()) {
			cache = EHCacheManager.getInstance().getCache("COM_CODECODE_COLLECT");
			if (cache != null) {
				// The key joins tabname and sqlref with ":". A null tabname, as passed by
				// getSqlByCodeCode(sqlref), gives "null:" followed by sqlref.
				ICacheElement element = cache.get(tabname + ":" + sqlref);
				if (element != null) {
					return (String) element.getValue();
				}
			}
		}
		// 2、检索codecode，codecode中存放着Single的SQL字符串
		IData codeprm = new DataMap();
		codeprm.put("TAB_NAME", tabname);
		codeprm.put("SQL_REF", sqlref);
		SQLParser parser = new SQLParser(codeprm);
		parser.addSQL("select SQL_STMT from CODE_CODE where 1 = 1");
		parser.addSQL(" and DAO_NAME = :DAO_NAME");
		parser.addSQL(" and TAB_NAME = :TAB_NAME");
		parser.addSQL(" and SQL_REF = :SQL_REF");
		// Always reads from the center connection, whatever connections this entity holds.
		BaseEntity entity = new BaseEntity(bd, BaseFactory.CENTER_CONNECTION_NAME);
		IDataset dataset = entity.queryList(parser);
		// Exactly one row is required, and none or several give null. Every ":V" becomes ":", so a
		// stored ":VSERIAL_NUMBER" is bound as ":SERIAL_NUMBER". replaceAll matches ":V" anywhere
		// in the text, including inside literals.
		String sqlstmt = (dataset.size() == 1) ? ((String) dataset.get(0, "SQL_STMT")).replaceAll(
				":V", ":") : null;
		// A missing statement is logged, not thrown, and callers receive null.
		if (sqlstmt == null) {
			common.error("CODE_CODE not exist TAB_NAME=" + tabname + " and SQL_REF=" + sqlref
					+ " recode");
		}
		// 3、写入高速数据采集器
		if (cache != null) {
			// sqlstmt may be null here and is put into the cache as is.
			cache.put(tabname + ":" + sqlref, sqlstmt);
		}
		return sqlstmt;
	}

	/**
	 * 参数化查询SQL语句查询语句sqlref SQL取自codecode数据表
	 * 
	 * @param sqlref
	 *            执行的带查询的SQL串
	 * @param param
	 *            传入参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListByCodeCode(String sqlref, IData param) throws Exception {
		return queryListByCodeCode(null, sqlref, param);
	}

	/**
	 * 参数化查询SQL语句查询语句sqlref
	 * 
	 * @param daoname
	 *            表名称
	 * @param sqlref
	 *            执行的代查询的SQL
	 * @param param
	 *            传入参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListByCodeCode(String daoname, String sqlref, IData param) throws Exception {
		return queryListByCodeCode(daoname, sqlref, param, null);
	}

	/**
	 * 参数化查询，参数化查询SQL语句查询语句sqlref SQL取自codecode数据表
	 * 
	 * @param tabname
	 *            表名称
	 * @param sqlref
	 *            带查询字符串
	 * @param param
	 *            传入参数
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListByCodeCode(String tabname, String sqlref, IData param,
			Pagination pagination) throws Exception {
		String sqlstmt = getSqlByCodeCode(tabname, sqlref);
		// An unknown sqlref gives a null dataset instead of an exception.
		return (sqlstmt == null) ? null : queryList(sqlstmt, param, pagination);
	}

	/**
	 * 动态SQL执行 参数化查询SQL语句查询语句sqlref SQL取自codecode数据表
	 * 
	 * @param tabname
	 *            表名称
	 * @param sqlref
	 *            带查询字符串
	 * @param param
	 *            传入参数
	 * @return int 执行返回码
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int executeUpdateByCodeCode(String tabname, String sqlref, IData param) throws Exception {
		String sqlstmt = getSqlByCodeCode(tabname, sqlref);
		return executeUpdate(sqlstmt, param);
	}

	/**
	 * 批处理执行 参数化查询SQL语句查询语句sqlref SQL取自codecode数据表
	 * 
	 * @param tabname
	 *            表名称
	 * @param sqlref
	 *            带查询字符串
	 * @param params
	 *            传入数据
	 * @return int[] 执行成功数据
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int[] executeBatchByCodeCode(String tabname, String sqlref, IDataset params)
			throws Exception {
		String sqlstmt = getSqlByCodeCode(tabname, sqlref);
		return executeBatch(sqlstmt, params);
	}

	/**
	 * 动态SQL查询 参数化查询SQL语句查询语句sqlref SQL取自codecode数据表，参数化查询,字符串类型
	 * 
	 * @param tabname
	 *            表名称
	 * @param sqlref
	 *            带查询字符串
	 * @param param
	 *            传入参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListByCodeCodeParser(String tabname, String sqlref, IData param)
			throws Exception {
		return queryListByCodeCodeParser(tabname, sqlref, param, null);
	}

	/**
	 * 动态SQL查询 参数化查询SQL语句查询语句sqlref SQL取自codecode数据表，参数化查询,参数化类型，ARRAY类型
	 * 
	 * @param tabname
	 *            表名称
	 * @param sqlref
	 *            带查询字符串
	 * @param param
	 *            传入参数
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListByCodeCodeParser(String tabname, String sqlref, IData param,
			Pagination pagination) throws Exception {
		String sqlstmt = getSqlByCodeCode(tabname, sqlref);
		// An empty statement also gives null.
		if ((sqlstmt == null) || ("".equals(sqlstmt))) {
			return null;
		}
		SQLParser parser = new SQLParser(param, "V");
		// Each non-empty line is added with its newline restored, and blank lines are dropped.
		// With "\r\n" endings each line keeps its "\r".
		String[] stmts = sqlstmt.split("\n");
		for (int i = 0; i < stmts.length; i++) {
			if (!"".equals(stmts[i])) {
				parser.addSQL(stmts[i] + "\n");
			}
		}
		return queryList(parser, pagination);
	}

	/**
	 * Sqlstore表中: SQL_REF查询语句sqlref相应的SQL串内容查询
	 * 
	 * @param sqlref
	 *            执行的代查询的SQL
	 * @return String 返回SQL语句
	 * @throws Exception
	 *             标准异常处理类
	 */
	public String getSqlBySqlstore(String sqlref) throws Exception {
		// 1、检索高速数据采集器，确定需要的SQL串是否存在
		ICache cache = null;
		if (bd.getContext().isProductMode()) {
			// Keyed by sqlref alone, matching the single-column lookup below.
			cache = EHCacheManager.getInstance().getCache("COM_SQLSTORE_COLLECT");
			if (cache != null) {
				ICacheElement element = cache.get(sqlref);
				if (element != null) {
					return (String) element.getValue();
				}
			}
		}
		// 2、检索TD_S_SQLSTORE，sqlstore中存放着sqlref的SQL字符串,TD_S_SQLSTORE
		BaseEntity entity = new BaseEntity(bd, BaseFactory.CENTER_CONNECTION_NAME);
		IDataset dataset = entity.queryList("select SQL_STMT from TD_S_SQLSTORE where SQL_REF = ?",
				new Object[] { sqlref });
		// 查询结果存在,有且只有一行
		String sqlstmt = (dataset.size() == 1) ? (String) dataset.get(0, "SQL_STMT") : null;
		if (sqlstmt == null) {
			common.error("TD_S_SQLSTORE not exist SQL_REF=" + sqlref + " recode");
		}
		// 3、写入高速数据采集器
		if (cache != null) {
			cache.put(sqlref, sqlstmt);
		}
		return sqlstmt;
	}

	/**
	 * 参数化查询SQL语句查询语句sqlref
	 * 
	 * @param sqlref
	 *            执行的代查询的SQL
	 * @param param
	 *            传入参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListBySqlstore(String sqlref, IData param) throws Exception {
		return queryListBySqlstore(sqlref, param, null);
	}

	/**
	 * 参数化查询SQL语句查询语句sqlref
	 * 
	 * @param sqlref
	 *            执行的代查询的SQL
	 * @param param
	 *            传入参数
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListBySqlstore(String sqlref, IData param, Pagination pagination)
			throws Exception {
		String sqlstmt = getSqlBySqlstore(sqlref);
		// An unknown sqlref gives a null dataset instead of an exception.
		return (sqlstmt == null) ? null : queryList(sqlstmt, param, pagination);
	}

	/**
	 * 参数化查询（sql语言） 参数化查询SQL语句查询语句sqlref
	 * 
	 * @param sqlref
	 *            执行的代查询的SQL
	 * @param param
	 *            传入参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListBySqlstoreParser(String sqlref, IData param) throws Exception {
		return queryListBySqlstoreParser(sqlref, param, null);
	}

	/**
	 * 动态SQL查询 参数化查询SQL语句查询语句sqlref
	 * 
	 * @param sqlref
	 *            执行的代查询的SQL
	 * @param param
	 *            传入参数
	 * @param pagination
	 *            分页参数
	 * @return 结果集
	 * @throws Exception
	 *             标准异常处理类
	 */
	public IDataset queryListBySqlstoreParser(String sqlref, IData param, Pagination pagination)
			throws Exception {
		String sqlstmt = getSqlBySqlstore(sqlref);
		if ((sqlstmt == null) || ("".equals(sqlstmt))) {
			return null;
		}
		// Unlike the CODE_CODE variant, the statement is not rewritten from ":V", and the parser
		// is built without the "V" argument.
		SQLParser parser = new SQLParser(param);
		String[] stmts = sqlstmt.split("\n");
		for (int i = 0; i < stmts.length; i++) {
			if (!"".equals(stmts[i])) {
				parser.addSQL(stmts[i] + "\n");
			}
		}
		return queryList(parser, pagination);
	}

	/**
	 * 执行语句sqlref(参数化查询) 执行语句sqlref SQL从sqlstore取出
	 * 
	 * @param sqlref
	 *            执行的语句内容名字
	 * @param param
	 *            传入参数
	 * @return int 返回执行码
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int executeUpdateBySqlstore(String sqlref, IData param) throws Exception {
		String sqlstmt = getSqlBySqlstore(sqlref);
		// The statement is passed on even when the lookup returned null.
		return executeUpdate(sqlstmt, param);
	}

	/**
	 * 执行语句sqlref (参数化查询:参数包内为ARRAY类型) 执行语句sqlref SQL从sqlstore取出
	 * 
	 * @param sqlref
	 *            执行的语句内容名字
	 * @param params
	 *            传入参数
	 * @return int[] 返回执行成功数据
	 * @throws Exception
	 *             标准异常处理类
	 */
	public int[] executeBatchBySqlstore(String sqlref, IDataset params) throws Exception {
		String sqlstmt = getSqlBySqlstore(sqlref);
		return executeBatch(sqlstmt, params);
	}
}
