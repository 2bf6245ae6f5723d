/*
 * Shared setup for the database tests: loadSchema blanks comment lines in the schema resource,
 * splits it into statements and runs them on sdcen1 and on sdcen2 once per JVM. baseData wraps a
 * proxy HttpServletRequest over a parameter map, plus a fixed BaseContext, into a BaseData. Test
 * classes call loadSchema from @BeforeClass and baseData per test, and data builds the IData maps
 * they pass to the code under test.
 */
package com.ralsarex.dbframework;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.dbframework.jdbc.ConnectionManager;
import com.ralsarex.webframework.tapestry.BaseContext;
import com.ralsarex.webframework.tapestry.BaseData;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.http.HttpServletRequest;

/**
 * Test helper: loads src/main/resources/schema.sql into the databases of the connections
 * sdcen1 and sdcen2, runs DDL, and builds a BaseData from a stand-in servlet request.
 */
public class DbTestSupport
{
    /**
     * Guards loadSchema; it is static and read under the class lock, so the schema runs only once
     * even when several test classes call it.
     */
    private static boolean loaded;

    public static synchronized void loadSchema() throws Exception
    {
        if (loaded)
            return;
        InputStream in = DbTestSupport.class.getResourceAsStream("/schema.sql");
        // The \A delimiter makes Scanner return the whole stream as one token.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Lines starting with -- are blanked first; the text is then split at a semicolon followed
        // by optional whitespace and a newline, so a semicolon in the middle of a line does not
        // end a statement.
        String[] stmts = text.replaceAll("(?m)^--.*$", "").split(";\\s*\\n");
        execute("sdcen1", stmts);
        execute("sdcen2", stmts);
        loaded = true;
    }

    public static void execute(String connName, String[] stmts) throws Exception
    {
        Connection conn = ConnectionManager.getInstance().getConnection(connName);
        Statement st = conn.createStatement();
        for (int i = 0; i < stmts.length; i++)
        {
            // Blank pieces, such as those left where comment lines were removed, are skipped.
            if (stmts[i].trim().length() > 0)
                st.execute(stmts[i]);
        }
        conn.close();
    }

    /**
     * Every BaseData from this class gets this context: eparchy attributes 0731, staff TEST01 and
     * subsystem TST; assertions expecting a 0731 prefix rely on it.
     */
    public static BaseContext context()
    {
        BaseContext ctx = new BaseContext();
        ctx.setAttribute("TRADE_EPACHY_ID", "0731");
        ctx.setAttribute("LOGIN_EPACHY_ID", "0731");
        ctx.setAttribute("EPACHY_ID", "0731");
        ctx.setAttribute("STAFF_ID", "TEST01");
        ctx.setAttribute("SUBSYS_CODE", "TST");
        return ctx;
    }

    /** A BaseData on a request with the given parameters (String or String[] values). */
    public static BaseData baseData(Map params) throws Exception
    {
        BaseData bd = new BaseData(request(params));
        bd.setContext(context());
        return bd;
    }

    /** A DataMap of key, value pairs. */
    public static IData data(String[] kv)
    {
        IData data = new DataMap();
        // kv alternates keys and values, so its length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2)
            data.put(kv[i], kv[i + 1]);
        return data;
    }

    public static BaseData baseData() throws Exception
    {
        return baseData(Collections.EMPTY_MAP);
    }

    /**
     * Only the methods named below answer; any other call returns null from the handler, which the
     * proxy turns into a NullPointerException for methods returning a primitive.
     */
    public static HttpServletRequest request(final Map params)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(DbTestSupport.class.getClassLoader(),
                new Class[] { HttpServletRequest.class }, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        String name = method.getName();
                        if (name.equals("getParameterNames"))
                            return Collections.enumeration(params.keySet());
                        if (name.equals("getParameterValues"))
                        {
                            // A single String is wrapped in a one-element array, an array is
                            // passed through, and a missing key gives null.
                            Object value = params.get(args[0]);
                            return value instanceof String ? new String[] { (String) value }
                                    : value;
                        }
                        if (name.equals("getParameter"))
                        {
                            Object value = params.get(args[0]);
                            // An array parameter yields its first element, so either shape works
                            // with both getParameter and getParameterValues.
                            return value instanceof String[] ? ((String[]) value)[0] : value;
                        }
                        if (name.equals("getMethod"))
                            return "GET";
                        if (name.equals("getRemoteAddr"))
                            return "127.0.0.1";
                        return null;
                    }
                });
    }
}
