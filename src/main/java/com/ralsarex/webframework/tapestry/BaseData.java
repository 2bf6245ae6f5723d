/*
 * Gathers one request's input into maps and manages the database connections and transactions used
 * while handling that request. Either constructor stores a Tapestry request cycle or a servlet
 * request and then runs initialize, which fills currentData from multipart parts, then plain
 * request parameters, then (for a cycle) an IData passed as the sole service parameter. Accessors
 * read and rewrite currentData, and the transfer methods copy entries into transferData and
 * republish it as the cycle's service parameter, which is what getReceiveData expects on the next
 * page. Connections are cached per name in connItems with auto-commit off, committed or rolled
 * back according to transactionMode, and closed together by cleanupConnections. Pagination, Ajax
 * and page-flow helpers keep further per-request state derived from the same fields.
 */
package com.ralsarex.webframework.tapestry;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.DatasetList;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.dbframework.jdbc.ConnectionManager;
import com.ralsarex.dbframework.util.Pagination;
import com.ralsarex.webframework.flow.pageflow.IPageFlow;
import com.ralsarex.webframework.flow.pageflow.PageFlow;
import com.ralsarex.webframework.util.file.FileUpload;
import com.ralsarex.webframework.util.file.FileUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

import net.sf.json.JSONArray;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.request.IUploadFile;
import org.apache.tapestry.request.RequestContext;

public class BaseData implements Serializable {

	// 日志
	protected Logger log = Logger.getLogger(getClass());
    
    // 公共类
    protected Common common = Common.getInstance();

    /**
     * Shared by all instances; a field name in this list is skipped by each of the three put
     * methods, so it never reaches currentData from the request.
     */
    private static List blackList = new ArrayList();
    
    static {
        setBlackList();
    }

    /**
     * Called once from the static initializer; a further call appends the same names again, since
     * it adds to the List without checking.
     */
    protected static void setBlackList(){
        blackList.add("listener");
        blackList.add("service");
        blackList.add("sp");
        blackList.add("Form0");
    }

    // 当前数据中心
    protected BaseContext ctx;

    // 用于HTTP Servlet请求
    private HttpServletRequest request;

    // 用于Tapestry框架请求
    private IRequestCycle cycle;
    private RequestContext context;

	// 数据库前缀
	private String defaultDBConnName;
    
    // 路由号码
    private String routeEparchyCode;    

	// 数据库连接集合
	private Map connItems = new DataMap();
    
    // 表单数据
    private IData currentData = new DataMap();
    /**
     * Holds only the IData received from the previous page, while currentData also holds the form
     * fields.
     */
    private IData receiveData = new DataMap();
    /**
     * Entries here are sent to the next page as the single service parameter by transferData().
     */
    private IData transferData = new DataMap();
        
    // 文件流数据
    private IData fileItems = new DataMap();
    
    // 页面分页变量
    private Map paginations = new HashMap();

    // Ajax回送数据
    private IDataset ajaxset = new DatasetList();
    
    // 是否上传文件
    private boolean multipart = false;
    
    // 是否自动提交
    private boolean autoCommit = true;
    
    // 事务模式
    private String transactionMode = "jdbc";
    
    // JTA事务
    private UserTransaction utx;
    
    // 流程对象
    private IPageFlow pageFlow;

    /**
     * Leaves request and cycle null and skips initialize, so getRequest and getRequestCycle return
     * null.
     */
    public BaseData() throws Exception {}

    /**
     * Cycle mode: context comes from the cycle, and getRequest, getResponse and getUploadFile all
     * read through it.
     */
    public BaseData(IRequestCycle cycle) throws Exception {
        this.cycle = cycle;
        this.context = cycle.getRequestContext();
        initialize();
    }

    /**
     * For HTTP请求通讯
     * 
     * @param request
     * @throws Exception
     */
    public BaseData(HttpServletRequest request) throws Exception {
        // Servlet mode leaves cycle and context null, so getResponse returns null and methods that
        // use them directly, such as getUploadFile and setAjaxData(IDataset), throw
        // NullPointerException.
        this.request = request;
        initialize();
    }

    /**
     * Steps run in order and each puts into currentData after the previous one: multipart parts,
     * then request parameters, then received data.
     */
    protected void initialize() throws Exception {
        
        // Step.1 根据客户端请求是否为multipart/form-data获得表单字段参数
        multipart = isMultipartContent(getRequest());
        // In cycle mode multipart fields come from the _FormParams list through the request
        // context; in servlet mode the body is parsed with FileUpload, which also collects file
        // parts.
        if (multipart) {
            if (cycle != null)
                putDataByStream(cycle);
            else putDataByStream(getRequest());
        }
        
        // Step.2 根据客户端请求为所有表单字段赋值
        putDataByRequest(getRequest());

        // Step.3 获取内部传递参数
        if (cycle != null) {
            // The local variable shadows the field, which is why the second putAll names
            // this.receiveData explicitly.
            IData receiveData = getReceiveData(cycle);
            if (receiveData != null) {
                currentData.putAll(receiveData);
                this.receiveData.putAll(receiveData);
            }
        }
    }

    // 获取页面内部接收参数
    protected IData getReceiveData(IRequestCycle cycle) throws Exception {
        // Only the shape written by transferData() qualifies: exactly one service parameter that
        // is an IData; anything else gives null and nothing is received.
        Object[] params = cycle.getServiceParameters();
        if (params != null && params.length == 1 && params[0] instanceof IData)
            return (IData) params[0];
        else return null;
    }

    // 设置页面间传递参数
    protected void transferData() throws Exception {
        // Sends the whole transferData map each time, replacing any service parameters set earlier
        // in this cycle; without a cycle it does nothing.
        if (cycle != null) cycle.setServiceParameters(new Object[] { getTransferData() });
    }

    /**
     * 根据客户端Request HTTP请求获取数据
     * 
     * @param request
     * @throws Exception
     */
    protected void putDataByRequest(HttpServletRequest request) throws Exception {
        // Example: a=1&a=2&b=3 stores a as String[]{"1","2"} and b as "3", so single-valued fields
        // are plain Strings.
        for (Enumeration fields = request.getParameterNames(); fields.hasMoreElements();) {
            String field = (String) fields.nextElement();
            if (blackList.contains(field)) continue;
            String[] values = request.getParameterValues(field);
            if (values.length > 1)
                currentData.put(field, values);
            else currentData.put(field, values[0]);
        }
    }

    /**
     * 根据客户端Request流获取数据
     * 
     * @param request
     * @throws Exception
     */
    protected void putDataByStream(HttpServletRequest request) throws Exception {
        FileUpload upload = new FileUpload(request);
        for (Iterator it = upload.getItemList().iterator(); it.hasNext();) {
            FileItem item = (FileItem) it.next();
            String field = item.getFieldName();
            if (blackList.contains(field)) continue;
            // Form fields go to currentData as their string value; file parts are kept as FileItem
            // in fileItems under their field name, for getFileItem.
            if (item.isFormField())
                currentData.put(field, item.getString());
            else fileItems.put(field, item);
        }
    }

    /**
     * 根据基础服务中心Request流获取数据
     * 
     * @param cycle
     * @throws Exception
     */
    protected void putDataByStream(IRequestCycle cycle) throws Exception {
        // _FormParams holds a comma-separated list of field names; example "name,age" reads just
        // those two parameters, and a missing or empty list reads nothing.
        String FormParams = cycle.getRequestContext().getParameter("_FormParams");
        if (FormParams == null || "".equals(FormParams)) return;
        List names = Arrays.asList(FormParams.split(","));
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            if (blackList.contains(name)) continue;
            String[] values = cycle.getRequestContext().getParameters(name);
            // Listed names with no parameter are skipped; multi-valued ones are stored as String[]
            // as in putDataByRequest.
            if (values != null) {
                if (values.length > 1)
                    currentData.put(name, values);
                else currentData.put(name, values[0]);
            }
        }
    }

    /**
     * 判断当前多部分请求为file或其他multipart/*类型，MIME格式一种
     * request.
     * 
     * @param request
     * @return
     */
    public boolean isMultipartContent(HttpServletRequest request) {
        return FileUpload.isMultipartContent(request);
    }
    
    /**
     * 获取是否自动提交
     * 
     * @return
     * @throws Exception
     */
    public boolean getAutoCommit() throws Exception {
        return autoCommit;
    }

    /**
     * 设置是否自动提交
     * 
     * @param autoCommit
     * @throws Exception
     */
    public void setAutoCommit(boolean autoCommit) throws Exception {
        this.autoCommit = autoCommit;
    }
    
    /**
     * 获取事务提交模式，jdbc或xa
     * 
     * @return
     * @throws Exception
     */
    public String getTransactionMode() throws Exception {
        return transactionMode;
    }

    /**
     * 设置事务提交模式，jdbc或xa
     * 
     * @param transactionMode
     * @throws Exception
     */
    public void setTransactionMode(String transactionMode) throws Exception {
        this.transactionMode = transactionMode;
    }
    
    /**
     * 设置XA事务
     * 
     * @throws Exception
     */
    public void beginUserTransaction() throws Exception {
        if (utx != null) common.error("user transaction already exist!");
        if (log.isDebugEnabled()) log.debug("begin xa transaction...");
        // The mode switches to xa before the transaction begins, so later getDBConn calls request
        // xa connections and closeDBConn skips the JDBC commit.
        setTransactionMode("xa");
        utx = ConnectionManager.getInstance().getUserTransaction();
        utx.begin();
    }
    
    /**
     * 提交XA事务。
     * 
     * @throws Exception
     */
    public void endUserTransaction() throws Exception {
        if (utx == null) common.error("user transaction not exist!");
        if (log.isDebugEnabled()) log.debug("end xa transaction...");
        // The mode stays xa after the commit; call setTransactionMode("jdbc") to return to
        // per-connection commits.
        utx.commit();
        utx = null;
    }
    
    /**
     * 获取当前用户事务
     * 
     * @return
     * @throws Exception
     */
    protected UserTransaction getUserTransaction() throws Exception {
        return utx;
    }

    // Database Manager
    /**
     * 获取当前使用的数据源前缀或连接名称
     * 
     * @return
     * @throws Exception
     */
    public String getDefaultDBConnName() throws Exception {
        // Resolution order: the explicit name set by setDefaultDBConnName or
        // setDefaultLoginEparchy, else the name ConnectionManager derives from the route code,
        // else from the context's getTradeEpachyId; that last case needs setContext first or it
        // throws NullPointerException.
        return (defaultDBConnName != null) ? defaultDBConnName : 
            ConnectionManager.getInstance().getDefaultName(
            (routeEparchyCode == null) ? getContext().getTradeEpachyId() : routeEparchyCode);
    }

    /**
     * 设置当前使用的数据源前缀或连接名称
     * 
     * @param defaultDBConnName
     * @throws Exception
     */
    public void setDefaultDBConnName(String defaultDBConnName) throws Exception {
        this.defaultDBConnName = defaultDBConnName;
    }

    /**
     * 通过路由号码切换数据源前缀
     * 
     * @param login_eparchy_id
     * @throws Exception
     */
    public void setDefaultLoginEparchy(String login_eparchy_id) throws Exception {
        // Stores the derived name as the explicit name, so a route code set later with
        // setRouteEparchy is ignored by getDefaultDBConnName.
        this.defaultDBConnName = ConnectionManager.getInstance().getDefaultName(login_eparchy_id);
    }

    /**
     * 获取路由号码
     * 
     * @return
     * @throws Exception
     */
    public String getRouteEparchy() throws Exception {
        return routeEparchyCode;
    }

    /**
     * 设置路由号码
     * 
     * @param routeEparchyCode
     * @throws Exception
     */
    public void setRouteEparchy(String routeEparchyCode) throws Exception {
        this.routeEparchyCode = routeEparchyCode;
    }

    /**
     * 获取当前默认数据库连接
     * 
     * @return
     * @throws Exception
     */
    public Connection getDBConn() throws Exception {
        return getDBConn(getDefaultDBConnName());
    }

    /**
     * 根据名称获取数据库连接
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public Connection getDBConn(String name) throws Exception {
        if (name == null) return getDBConn();
        Connection conn = (Connection) connItems.get(name);
        // Connections are cached by name, so repeated calls on one BaseData share one connection
        // and one transaction.
        if (conn != null) return conn;
        ConnectionManager manager = ConnectionManager.getInstance();
        conn = manager.getConnection(name, transactionMode);
        // Auto-commit is turned off so work is committed only by commitDBConn or closeDBConn, or
        // undone by rollbackConnections.
        conn.setAutoCommit(false);
        connItems.put(name, conn);
        return conn;
    }

    /**
     * 设置当前默认数据库连接
     * 
     * @param conn
     * @throws Exception
     */
    public void setDBConn(Connection conn) throws Exception {
        setDBConn(getDefaultDBConnName(), conn);
    }

    /**
     * 根据名称设置数据库连接
     * 
     * @param name
     * @param conn
     * @throws Exception
     */
    public void setDBConn(String name, Connection conn) throws Exception {
        // A connection registered here is then handled by commitDBConn, closeDBConn and
        // cleanupConnections like one obtained from getDBConn.
        connItems.put(name, conn);
    }

    /**
     * 关闭当前默认数据库连接
     * 
     * @throws Exception
     */
    public void closeDBConn() throws Exception {
        closeDBConn(getDefaultDBConnName());
    }

    /**
     * 根据名称关闭数据库连接
     * 
     * @param name
     * @throws Exception
     */
    public void closeDBConn(String name) throws Exception {
        String transactionMode = getTransactionMode();
        Connection conn = (Connection) connItems.get(name);
        if (conn != null && !conn.isClosed()) {
            ConnectionManager manager = ConnectionManager.getInstance();
            // alreadyCommit is the connection's own auto-commit flag; when true there is nothing
            // pending to commit.
            boolean alreadyCommit = conn.getAutoCommit();
            try {
                // Commits only when all three hold: jdbc mode, connection auto-commit off, and
                // this object's autoCommit flag on; after setAutoCommit(false) the connection
                // closes without a commit.
                if ("jdbc".equals(transactionMode) && !alreadyCommit && getAutoCommit())
                    conn.commit();
            } catch (Exception e) {
                // Only a failed JDBC commit is rolled back and rethrown; in other cases the
                // exception is dropped and closing goes on.
                if ("jdbc".equals(transactionMode) && !alreadyCommit) {
                    log.warn("commit failed, rollback..." + name);
                    conn.rollback();
                    throw e;
                }
            } finally {
                if (log.isDebugEnabled())
                    log.debug("close " + transactionMode + " db connection..." + name);
                // Reached even when the commit failed, so the connection is handed to
                // closeConnection before its entry is removed.
                manager.closeConnection(conn);
                connItems.remove(name);
            }
        }
    }

    /**
     * 检测当前默认数据库连接是否存在
     * 
     * @throws Exception
     */
    public boolean existDBConn() throws Exception {
        return existDBConn(getDefaultDBConnName());
    }

    /**
     * 根据名称检测数据库连接是否存在
     * 
     * @param name
     * @throws Exception
     */
    public boolean existDBConn(String name) throws Exception {
        Connection conn = (Connection) connItems.get(name);
        // True only for a registered connection that is still open; an entry whose connection was
        // closed elsewhere counts as absent.
        if (conn != null && !conn.isClosed()) return true;
        return false;
    }
    
    /**
     * 回退所有数据库连接
     * 
     * @throws Exception
     */
    public void rollbackConnections() throws Exception {
        // In jdbc mode each registered connection is rolled back and its name logged; in xa mode
        // the user transaction is rolled back instead; any other mode value does nothing.
        if ("jdbc".equals(transactionMode)) {
            for (Iterator it = getDBConns().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Connection conn = (Connection) entry.getValue();
                log.error("execute failed, rollback..." + entry.getKey());
                conn.rollback();
            }
        } else if ("xa".equals(transactionMode)) {
            log.error("execute failed, rollback " + transactionMode + " ...");
            utx.rollback();
        }
    }

    /**
     * 关闭所有数据库连接
     * 
     * @throws Exception
     */
    public void cleanupConnections() throws Exception {
        // closeDBConn removes entries from connItems, so iterate over a copy of the keys;
        // a failed commit still lets the others close, and the first failure is thrown after
        Exception failure = null;
        for (Iterator it = new ArrayList(connItems.keySet()).iterator(); it.hasNext();) {
            String name = (String) it.next();
            try {
                closeDBConn(name);
            } catch (Exception e) {
                if (failure == null) failure = e;
            }
        }
        // Replaces the map even when a close failed, so no old entry is handed out by a later
        // getDBConn.
        connItems = new DataMap();
        if (failure != null) throw failure;
    }

    /**
     * 提交当前数据库默认连接
     * 
     * @throws Exception
     */
    public void commitDBConn() throws Exception {
        commitDBConn(getDefaultDBConnName());
    }

    /**
     * 根据名称提交数据库连接
     * 
     * @param name
     * @throws Exception
     */
    public void commitDBConn(String name) throws Exception {
        String transactionMode = getTransactionMode();
        Connection conn = (Connection) connItems.get(name);
        if (conn != null && !conn.isClosed()) {
            // Same commit and rollback rules as closeDBConn, but the connection stays open and
            // registered, so more work can follow on it.
            boolean alreadyCommit = conn.getAutoCommit();
            try {
                if ("jdbc".equals(transactionMode) && !alreadyCommit && getAutoCommit())
                    conn.commit();
            } catch (Exception e) {
                if ("jdbc".equals(transactionMode) && !alreadyCommit) {
                    log.warn("commit failed, rollback..." + name);
                    conn.rollback();
                    throw e;
                }
            } finally {
                if (log.isDebugEnabled())
                    log.debug("commit " + transactionMode + " db connection..." + name);
            }
        }
    }
    
    /**
     * 提交所有数据库连接
     * 
     * @throws Exception
     */
    public void commitDBConns() throws Exception {
        // Iterates the live key set directly, since commitDBConn does not remove entries.
        for (Iterator it = connItems.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            commitDBConn(name);
        }
    }

    /**
     * 设置所有数据库连接
     * 
     * @throws Exception
     */
    public void setDBConns(Map connItems) throws Exception {
        // Adopts the given map itself, so later changes by either side are seen by both.
        this.connItems = connItems;
    }

    /**
     * 获取所有数据库连接
     * 
     * @throws Exception
     */
    public Map getDBConns() throws Exception {
        // Returns the live map, not a copy.
        return connItems;
    }

    // Request Manager
    public IRequestCycle getRequestCycle() {
        return cycle;
    }

    /**
     * 获取请求数据上下文
     * 
     * @return RequestContext
     */
    public RequestContext getRequestContext() {
        return context;
    }

    /**
     * 获取客户端响应信息
     * 
     * @return HttpServletResponse
     */
    public HttpServletResponse getResponse() {
        return (cycle == null) ? null : context.getResponse();
    }

    /**
     * 获取客户端请求信息
     * 
     * @return HttpServletRequest
     */
    public HttpServletRequest getRequest() {
        // Cycle mode reads the request from the request context; servlet mode returns the request
        // given to the constructor.
        return (cycle == null) ? request : context.getRequest();
    }

    /**
     * 获取客户端Session信息
     * 
     * @return HttpSession
     */
    public HttpSession getSession() {
        // HttpServletRequest.getSession() creates a session when none exists yet.
        return getRequest().getSession();
    }

    // 获取当前数据中心
    public BaseContext getContext() {
        return ctx;
    }

    /**
     * 设置当前数据中心
     * 
     * @param ctx
     */
    public void setContext(BaseContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 根据字段获取当前页面某个表单字段值
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public String getParameter(String name) throws Exception {
        // The cast means a multi-valued field stored as String[] throws ClassCastException here;
        // read such fields with getParameters.
        return (String) currentData.get(name);
    }

    /**
     * 根据字段获取当前页面某个表单字段值
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public String getParameter(String name, String def) throws Exception {
        String value = getParameter(name);
        // Only a missing field gets the default; an empty string is returned as is.
        return (value == null) ? def : value;
    }

    /**
     * 根据字段设置当前页面某个表单字段值
     * 
     * @param name
     *            : table_element
     * @param value
     * @throws Exception
     */
    public void setParameter(String name, String value) throws Exception {
        // Null values are ignored, so this cannot clear a field.
        if (value == null) return;
        currentData.put(name, value);
    }

    /**
     * 根据字段获取当前页面多个表单字段值
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public String[] getParameters(String name) throws Exception {
        Object value = currentData.get(name);
        // Turning the stored value into an array is left to common.getValues.
        return common.getValues(value);
    }

    /**
     * 根据字段设置当前页面多个表单字段值
     * 
     * @param name
     *            : table_element
     * @param values
     * @throws Exception
     */
    public void setParameters(String name, String[] values) throws Exception {
        currentData.put(name, values);
    }

    /**
     * 根据字段获取当前页面上传文件信息
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public IUploadFile getUploadFile(String name) throws Exception {
        // Reads from the Tapestry request context, so it needs cycle mode; servlet-mode uploads
        // are reached through getFileItem.
        return context.getUploadFile(name);
    }

    /**
     * 根据字段获取当前页面上传文件流
     * 
     * @param name
     * @return
     * @throws Exception
     */
    public InputStream[] getInputStreams(String name) throws Exception {
        // Field format: entries separated by "/", each entry's path before the first ":" with "|"
        // in place of "/"; example "a|b.txt:x/c|d.txt:y" opens "a/b.txt" and "c/d.txt".
        String value = getParameter(name);
        // A missing or empty field yields an empty array rather than null.
        if (value == null || "".equals(value)) return new InputStream[0];
        String[] files = value.split("/");
        InputStream[] streams = new InputStream[files.length];
        FileUtil fileutil = new FileUtil();
        // Auto release is switched off while the streams are opened, and releaseResourse is called
        // once after the loop.
        fileutil.setAutoRelease(false);
        for (int i = 0; i < files.length; i++) {
            String full_file = files[i].split(":")[0];
            streams[i] = fileutil.getFileStream(full_file.replaceAll("\\|", "/"));
        }
        fileutil.releaseResourse();
        return streams;
    }

    /**
     * 根据字段获取当前页面上传文件
     * 
     * @param field
     * @return
     * @throws Exception
     */
    public FileItem getFileItem(String field) throws Exception {
        return (FileItem) fileItems.get(field);
    }

    /**
     * 获取当前页面所有上传文件
     * 
     * @return
     * @throws Exception
     */
    public IData getFileItems() throws Exception {
        return fileItems;
    }

    /**
     * 根据字段传递当前页面接收表单字段值
     * 
     * @param name
     *            : table_element
     * @throws Exception
     */
    public void setTransfer(String name) throws Exception {
        // Transfers only a field that is present; an absent one leaves transferData unchanged and
        // resends nothing.
        Object value = currentData.get(name);
        if (value != null) {
            transferData.put(name, value);
            transferData();
        }
    }

    /**
     * 去掉需要传递值
     * @param name
     * @throws Exception
     */
    public void removeTransfer(String name) throws Exception{
        // Republishes the map at once so the removed field is no longer passed on.
        transferData.remove(name);
        transferData();
    }

    /**
     * 根据字段传递当前页面指定表单字段值
     * 
     * @param name
     *            : table_element
     * @param value
     * @throws Exception
     */
    public void setTransfer(String name, String value) throws Exception {
        // Writes to both maps so the value is visible on this page and sent to the next.
        currentData.put(name, value);
        transferData.put(name, value);
        transferData();
    }

    /**
     * 根据字段传递当前页面指定多个表单字段值
     * 
     * @param name
     *            : table_element
     * @param values
     * @throws Exception
     */
    public void setTransfers(String name, String[] values) throws Exception {
        currentData.put(name, values);
        transferData.put(name, values);
        transferData();
    }

    /**
     * 根据字段前缀传递当前页面所有表单字段值
     * <p>
     * 用于跨页面传递数据，在当前页面指定跨页面变量前缀，所有表单域为该前缀下的字段全部传递。
     * 
     * @param group
     *            ：table
     * @throws Exception
     */
    public void setTransferData(String group) throws Exception {
        // Keys keep their group prefix, because getData(group) does not trim them.
        setTransferData(getData(group));
    }

    /**
     * 传递当前页面接收到的IData表单数据
     * 
     * @param data
     * @throws Exception
     */
    public void setTransferData(IData data) throws Exception {
        currentData.putAll(data);
        transferData.putAll(data);
        transferData();
    }

    /**
     * 传递当前页面接收到的IData表单数据，并为字段添加新的前缀。
     * 
     * @param data
     * @param group
     * @throws Exception
     */
    public void setTransferData(String group, IData data) throws Exception {
        String[] names = data.getNames();
        for (int i = 0; i < names.length; i++) {
            // Example: group "user" and name "id" give key "user_id".
            String key = group + "_" + names[i];
            Object value = data.get(names[i]);
            currentData.put(key, value);
            transferData.put(key, value);
        }
        transferData();
    }

    /**
     * 获得传递数据
     * 
     * @return
     * @throws Exception
     */
    public IData getTransferData() throws Exception {
        return transferData;
    }

    /**
     * 获得接收到的数据
     * 
     * @return
     * @throws Exception
     */
    public IData getReceiveData() throws Exception {
        return receiveData;
    }
    
    /**
     * 获取当前页面传递指定前缀的表单字段值
     * 
     * @param group
     *            ：table
     * @throws Exception
     */
    public IData getData(String group) throws Exception {
        return getData(group, false);
    }

    /**
     * 获取当前页面传递指定前缀的表单字段值
     * <p>
     * 跨页面传递的表单字段名规则：prefix_field_0
     * 
     * @param istrim
     *            是否去掉表单字段前缀
     * @param group
     *            ：table
     * @throws Exception
     */
    public IData getData(String group, boolean istrim) throws Exception {
        IData element = new DataMap();
        String[] names = currentData.getNames();
        for (int i = 0; i < names.length; i++) {
            if (!names[i].startsWith(group + "_")) continue;
            // Only names starting with group plus "_" match: for group "user", "user_id" matches
            // and becomes "id" when trimmed, while "username" does not.
            element.put((istrim) ? names[i].substring((group + "_").length()) : names[i],
                    currentData.get(names[i]));
        }
        return element;
    }

    /**
     * 获取当前页面IData表单数据
     * 
     * @throws Exception
     */
    public IData getData() throws Exception {
        return currentData;
    }
    
    /**
     * 设置当前页面IData表单数据
     * 
     * @param data
     * @throws Exception
     */
    public void setData(IData data) throws Exception {
        // Replaces the map, so entries collected by initialize are dropped unless data holds them.
        currentData = data;
    }

    /**
     * 根据前缀设置当前页面IData表单数据
     * 
     * @param data
     * @param group
     * @throws Exception
     */
    public void setData(IData data, String group) throws Exception {
        IData element = new DataMap();
        String[] names = data.getNames();
        for (int i = 0; i < names.length; i++) {
            element.put(group + "_" + names[i], data.get(names[i]));
        }
        // currentData becomes only the prefixed copy; example: group "user" turns "id" into
        // "user_id".
        currentData = element;
    }

    /**
     * 获取客户端IP地址
     * 
     * @return
     * @throws Exception
     */
    public String getRemoteAddr() throws Exception {
        HttpServletRequest req = this.getRequest();
        // Without a request an empty string is returned.
        if (req == null) return "";
        // Sources are tried in order: the CLIENT_IP_ADDR parameter, x-forwarded-for,
        // Proxy-Client-IP, WL-Proxy-Client-IP, then the socket address; an empty value, or
        // "unknown" from a header, moves on to the next one.
        String ip = req.getParameter("CLIENT_IP_ADDR");
        if (ip == null || ip.length() == 0) {
            ip = req.getHeader("x-forwarded-for");
        }
        if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
            ip = req.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
            ip = req.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
            ip = req.getRemoteAddr();
        }
        return ip;
    }

    // 分页处理
    /**
     * 获取默认分页
     * 
     * @return default_pagin
     * @throws Exception
     */
    public Pagination getPagination() throws Exception {
        return getPagination("default_pagin");
    }

    /**
     * 获取默认名称分页
     * 
     * @param needCount
     *            是否需要getCount操作
     * @return default_pagin
     * @throws Exception
     */
    public Pagination getPagination(boolean needCount) throws Exception {
        return getPagination("default_pagin", needCount);
    }

    /**
     * 获取默认名称分页
     * 
     * @return default_pagin
     * @throws Exception
     */
    public Pagination getPagination(int page_size) throws Exception {
        return getPagination("default_pagin", page_size);
    }

    /**
     * 获取默认名称分页
     * 
     * @param needCount
     *            是否需要getCount操作
     * @return default_pagin
     * @throws Exception
     */
    public Pagination getPagination(int page_size, boolean needCount) throws Exception {
        return getPagination("default_pagin", page_size, needCount);
    }

    /**
     * 获取指定名称的分页
     * 
     * @param pagin_name
     * @return pagin_name
     * @throws Exception
     */
    public Pagination getPagination(String pagin_name) throws Exception {
        return getPagination(pagin_name, getDefaultPageSize());
    }

    /**
     * 获取指定名称的分页
     * 
     * @param pagin_name
     * @param needCount
     *            是否需要getCount操作
     * @return pagin_name
     * @throws Exception
     */
    public Pagination getPagination(String pagin_name, boolean needCount) throws Exception {
        return getPagination(pagin_name, getDefaultPageSize(), needCount);
    }

    /**
     * 获取指定名称的分页
     * 
     * @param pagin_name
     * @param size
     * @return pagin_name
     * @throws Exception
     */
    public Pagination getPagination(String pagin_name, int size) throws Exception {
        return getPagination(pagin_name, size, true);
    }

    /**
     * 获取指定名称的分页
     * 
     * @param pagin_name
     * @param size
     * @param needCount
     *            是否需要getCount操作
     * @return pagin_name
     * @throws Exception
     */
    public Pagination getPagination(String pagin_name, int size, boolean needCount)
            throws Exception {
        // The page size comes from a <name>_pagesize field when one is returned, else from size; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        String[] sizes = getParameters(pagin_name + "_pagesize");
        int pageSize = (sizes.length == 0) ? size : Integer.parseInt(sizes[0]);
        // Records the size used so getPageSize(pagin_name) can return it later.
        paginations.put(pagin_name, String.valueOf(pageSize));
        // The current page is the field named exactly pagin_name, default 1; example: page "3"
        // with size 20 sets the range start to (3-1)*20 = 40 and the length to 20.
        String currPage = getParameter(pagin_name, "1");
        String paginCount = getParameter(pagin_name + "_count");
        String paginNeedCount = getParameter(pagin_name + "_needCount");
        Pagination pagination = new Pagination();
        pagination.setRange((Integer.parseInt(currPage) - 1) * pageSize, pageSize);
        pagination.setCurrPage(Integer.parseInt(currPage));
        // When <name>_needCount is "true", or the caller wants a count and no <name>_count was
        // sent, the pagination is returned before setNeedCount(false), leaving its count setting
        // as Pagination creates it.
        if (paginNeedCount != null && "true".equals(paginNeedCount)) return pagination;
        if (needCount && paginCount == null) return pagination;
        pagination.setNeedCount(false);
        // Otherwise counting is turned off and the count taken from <name>_count, or
        // Integer.MAX_VALUE when absent, which happens only when needCount is false.
        pagination.setCount((paginCount != null) ? Integer.parseInt(paginCount)
                : Integer.MAX_VALUE);
        return pagination;
    }

    public int getPageSize() throws Exception {
        return getPageSize("default_pagin");
    }

    public int getPageSize(String pagin_name) throws Exception {
        String pageSize = (String) paginations.get(pagin_name);
        // 0 means getPagination has not yet run for this name on this object.
        return (pageSize == null) ? 0 : Integer.parseInt(pageSize);
    }

    public int getDefaultPageSize() throws Exception {
        // The globar/navbar/pagesize property must hold an integer string.
        return Integer.parseInt(common.getProperty("globar/navbar/pagesize"));
    }

    public int getMaxPageSize() throws Exception {
        return Integer.parseInt(common.getProperty("globar/navbar/maxpagesize"));
    }

    // Ajax-Json返回处理
    /**
     * 设置返回的Ajax，Json数据集
     * 
     * @param datas
     * @throws Exception
     */
    public void setAjaxData(IDataset datas) throws Exception {
        // Stores the dataset as a JSON array string in the AJAXDATA cycle attribute; ajaxset is
        // not touched and a cycle is required.
        cycle.setAttribute("AJAXDATA", JSONArray.fromObject(datas).toString());
    }

    /**
     * 设置返回到页面的Ajax，json字符串
     * 
     * @param name
     * @param value
     * @throws Exception
     */
    public void setAjaxString(String name, String value) throws Exception {
        IData data = new DataMap();
        data.put(name, value);
        // data's static type is IData, so the IData overload is called, which appends to ajaxset
        // instead of writing the AJAXDATA attribute.
        setAjaxData(data);
    }

    /**
     * 设置返回到页面的Ajax，Json数据
     * 
     * @param data
     * @throws Exception
     */
    public void setAjaxData(IData data) throws Exception {
        ajaxset.add(data);
    }

    /**
     * 追加返回到页面的Ajax json数据
     * 
     * @param dataset
     * @throws Exception
     */
    public void setAjaxDataset(IDataset dataset) throws Exception {
        ajaxset.addAll(dataset);
    }

    /**
     * 获取返回到页面的Ajax json数据
     * 
     * @throws Exception
     */
    public IDataset getAjaxDataset() throws Exception {
        return ajaxset;
    }

    // PageFlow
    public boolean isPageFlow() throws Exception {
        // True only after getPageFlow has created the flow.
        if (pageFlow != null) return true;
        return false;
    }

    public IPageFlow getPageFlow() throws Exception {
        if (pageFlow != null) return pageFlow;
        // The flow is built once per BaseData from the PAGEFLOW_ID field, given this object, and
        // reused on later calls.
        String flow_id = getParameter("PAGEFLOW_ID");
        if (flow_id == null) common.error("pageflow not exist!");
        pageFlow = new PageFlow(this, flow_id);
        return pageFlow;
    }

}
