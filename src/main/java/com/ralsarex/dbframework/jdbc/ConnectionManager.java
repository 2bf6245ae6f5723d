/*
 * Resolves database pool names from configuration entries under "database/..." that are read
 * through Common, and opens JDBC connections for those names. The name lookups build a key such as
 * "database/eparchy/conn" plus an eparchy code, and fall back to that database's "default" entry
 * when no such key exists. getConnection then reads "database/<name>/type" and gets the connection
 * either from a JNDI DataSource or from DriverManager. One instance is created lazily and handed
 * out by getInstance. It holds no state besides the logger, so every call reads the configuration
 * afresh.
 */
package com.ralsarex.dbframework.jdbc;

import com.ralsarex.appframework.common.Common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;

/**
 * 数据库连接管理
 */
public class ConnectionManager
{
    /**
     * jdbc的事务模式,非分布式事务
     */
    public static final String TRANSACTION_MODE_JDBC = "jdbc";

    /**
     * xa的事务模式,分布式事务
     */
    public static final String TRANSACTION_MODE_XA = "xa";

    /**
     * the logger
     */
    private final Logger log = Logger.getLogger(getClass());

    /**
     * the instance
     */
    private static ConnectionManager instance;

    /**
     * 取得ConnectionManager的实例
     * 
     * @exception Exception
     */
    public static ConnectionManager getInstance() throws Exception
    {
        if (instance == null)
            instance = new ConnectionManager();

        return instance;
    }

    /**
     * 取指定地州的默认数据库池名称
     * 
     * @param eparchyId
     *            地州代码
     * @return 数据库池名称
     * @exception Exception
     */
    public String getDefaultName(String eparchyId) throws Exception
    {
        // Delegates with the database name "eparchy", so the per-eparchy lookup happens only when
        // "database/default" is configured as "eparchy".
        return getDefaultName(eparchyId, "eparchy");
    }

    /**
     * 取指定地州的默认数据库池名称
     * 
     * @param eparchyId
     *            地州代码
     * @param database
     *            数据库名
     * @return 数据库池名称
     * @exception Exception
     */
    public String getDefaultName(String eparchyId, String database) throws Exception
    {
        Common common = Common.getInstance();
        String defaultConn = common.getProperty("database/default");
        // The per-eparchy lookup runs only when the requested database is the one named by
        // "database/default". For any other database, the configured default name itself is
        // returned unchanged. A null database throws NullPointerException here.
        if (database.equals(defaultConn))
        {
            String eparchyPath = "database/" + database + "/";
            // The key is built from the eparchy code: database "eparchy" with code "0731" reads
            // "database/eparchy/conn0731", and a null code reads "database/eparchy/default"
            // directly.
            String eparchyConn = common.getProperty(eparchyPath
                    + (null == eparchyId ? "default" : "conn" + eparchyId));
            if (null != eparchyConn)
            {
                return eparchyConn;
            }
            else
            {
                // No entry exists for this eparchy, so this falls back to the database's default
                // pool name, which is null if that entry is absent as well.
                return common.getProperty(eparchyPath + "default");
            }
        }
        
        return defaultConn;
    }
    
    
    /**
     * 取指定地州的默认数据库池名称
     * 
     * @param eparchyId
     *            地州代码
     * @param database 数据库 sqref
     * @return 数据库池名称
     * @exception Exception
     */
    public String getDefaultNameByDatabase(String eparchyId, String database) throws Exception
    {
        // Same per-eparchy lookup as getDefaultName, but applied to whatever database is passed,
        // without comparing it to "database/default".
        Common common = Common.getInstance();
        String eparchyPath = "database/" + database + "/";
        String eparchyConn = common.getProperty(eparchyPath
                + (null == eparchyId ? "default" : "conn" + eparchyId));
        if (null != eparchyConn)
        {
            return eparchyConn;
        }
        else
        {
            return common.getProperty(eparchyPath + "default");
        }
    }
    
             

    /**
     * 取指定地州的数据库池名称
     * 
     * @param eparchyIds
     *            地州代码
     * @return 数据库池名称
     * @exception Exception
     */
    public String[] getNames(String[] eparchyIds) throws Exception
    {
        return getNames(eparchyIds, "eparchy");
    }

    /**
     * 取指定地州的数据库池名称
     * 
     * @param eparchyIds
     *            地州代码
     * @param database
     *            数据库名
     * @return 数据库池名称
     * @exception Exception
     */
    public String[] getNames(String[] eparchyIds, String database) throws Exception
    {
        Common common = Common.getInstance();
        // Read once before the loop and passed as the second argument of each per-eparchy lookup
        // below.
        String defval = common.getProperty("database/" + database + "/default");
        List list = new ArrayList();
        for (int i = 0; i < eparchyIds.length; i++)
        {
            String name = common.getProperty("database/" + database + "/conn" + eparchyIds[i],
                    defval);
            // Keeps one copy of each pool name in first-seen order, so several eparchies that
            // share a pool yield it once; for example, codes A, B, C mapped to p1, p2, p1 give
            // [p1, p2].
            if (!list.contains(name))
                list.add(name);
        }

        return (String[]) list.toArray(new String[0]);
    }

    /**
     * 取所有数据库池名称
     * 
     * @return 所有数据库池名称
     * @exception Exception
     */
    public String[] getAllNames() throws Exception
    {
        return getAllNames("eparchy");
    }

    /**
     * 取所有数据库池名称
     * 
     * @param database
     *            数据库名
     * @return 所有数据库池名称
     * @exception Exception
     */
    public String[] getAllNames(String database) throws Exception
    {
        Common common = Common.getInstance();
        List list = new ArrayList();
        // Takes every value stored under "database/<database>" as an array of pool names.
        String[] arrays = (String[]) common.getProperties("database/" + database).values().toArray(
                new String[0]);
        // Sorting first places equal names next to each other, and the result comes back in
        // ascending order; for example, values p2, p1, p2 become [p1, p2].
        Arrays.sort(arrays);
        for (int i = 0; i < arrays.length; i++)
        {
            if (!list.contains(arrays[i]))
                list.add(arrays[i]);
        }

        return (String[]) list.toArray(new String[0]);
    }

    /**
     * 根据配置信息获取数据库连接(非分布式事务)
     * 
     * @param name
     *            域数据库配置信息标识
     * @return 数据库连接
     * @exception Exception
     */
    public Connection getConnection(String name) throws Exception
    {
        // Defaults to the non-distributed jdbc mode.
        return getConnection(name, TRANSACTION_MODE_JDBC);
    }

    /**
     * 根据配置信息获取数据库连接
     * 
     * @param name
     *            域数据库配置信息标识
     * @param transactionMode
     *            事务类型 jdbc代表非分布式事务,xa代表分布式事务
     * @return 数据库连接
     * @exception Exception
     */
    public Connection getConnection(String name, String transactionMode) throws Exception
    {
        if (log.isDebugEnabled())
            log.debug("get " + transactionMode + " db connection..." + name);

        Common common = Common.getInstance();
        String path = "database/" + name;
        String type = common.getProperty(path + "/type");
        // The configured type selects the source: "jndi" looks up a container DataSource, "jdbc"
        // connects through DriverManager, and any other or missing type falls through to return
        // null.
        if ("jndi".equals(type))
        {
            long beginTime = System.currentTimeMillis();
            String jndi = common.getProperty(path + "/jndi");
            // 定义的XA数据库名称，分布式事务
            if (TRANSACTION_MODE_XA.equals(transactionMode))
            {
                // In XA mode the DataSource is looked up under the configured JNDI name with "xa"
                // appended, so "jdbc/crm" becomes "jdbc/crmxa".
                jndi = jndi + "xa";
            }
            Context ctx = new InitialContext();
            DataSource ds = (DataSource) ctx.lookup(jndi);
            // Closing the naming context after the lookup leaves the DataSource already obtained
            // usable, so the connection is requested after the close.
            ctx.close();
            Connection conn = ds.getConnection();

            // Elapsed time is logged in seconds; for example, 1250 ms appears as 1.25s.
            if (log.isDebugEnabled())
                log.debug("get " + name + " conn cost time: "
                        + ((System.currentTimeMillis() - beginTime) / 1000.0) + "s");

            return conn;
        }

        if ("jdbc".equals(type))
        {
            long beginTime = System.currentTimeMillis();
            String driver = common.getProperty(path + "/driver");
            String url = common.getProperty(path + "/url");
            String user = common.getProperty(path + "/user");
            String passwd = common.getProperty(path + "/passwd");
            // Loads the driver class named in the configuration so that DriverManager can find a
            // driver for the URL. transactionMode is not consulted on this path.
            Class.forName(driver);
            Connection conn = DriverManager.getConnection(url, user, passwd);

            if (log.isDebugEnabled())
                log.debug("get " + name + " conn cost time: "
                        + ((System.currentTimeMillis() - beginTime) / 1000.0) + "s");

            return conn;
        }

        // Callers get null for an unknown type and must check for it before use.
        return null;
    }

    /**
     * 关闭连接
     * 
     * @param conn
     *            连接
     * @exception Exception
     */
    public void closeConnection(Connection conn) throws Exception
    {
        // Skips close when the connection is already closed.
        if (!conn.isClosed())
        {
            conn.close();
        }

        conn = null;
    }

    /**
     * 获取事务
     * 
     * @return
     * @throws Exception
     */
    public UserTransaction getUserTransaction() throws Exception
    {
        Context ctx = new InitialContext();
        // The naming context is closed right after the lookup, leaving only the UserTransaction
        // reference for the caller.
        UserTransaction utx = (UserTransaction) ctx.lookup("javax.transaction.UserTransaction");
        ctx.close();
        return utx;
    }

}
