/*
 * Static helpers for components: choosing a skin, shortening text, converting between maps and
 * &name=value strings with UTF-8 URL coding, escaping a visit string into an HTML attribute,
 * making unique names, and adjusting style and script URLs for a style directory or release
 * number. The only shared state is the counter behind getUniqeName, which is guarded by
 * synchronizing that method.
 */
package com.ralsarex.webframework.tapestry.components.util;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.webframework.tapestry.BaseContext;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.apache.tapestry.IRequestCycle;

/**
 * 组件工具类：皮肤、参数串、脚本及样式地址
 * 
 */
public class UtilFactory
{

    /**
     * The counter is only touched inside the synchronized getUniqeName.
     */
    private static long uniqeCount = 0;

    /**
     * 获取组件皮肤，未指定时取上下文中的样式
     * 
     * @param cycle
     * @param skin
     * @return
     */
    public static String getSkin(IRequestCycle cycle, String skin)
    {
        // Priority: a non-empty explicit skin, else the style of a BaseContext visit, else null.
        if (skin != null && !"".equals(skin))
            return skin;
        Object visit = cycle.getEngine().getVisit();
        if (visit instanceof BaseContext)
            return ((BaseContext) visit).getStyle();
        return null;
    }

    /**
     * 截取字符串前cols个字符，超出部分以...代替
     * 
     * @param value
     * @param cols
     * @return
     */
    public static String getPartStr(String value, int cols)
    {
        // Example: ("abcdef", 3) gives "abc..."; null, a non-positive cols or a string already
        // short enough is returned unchanged.
        if (value == null || cols <= 0 || value.length() <= cols)
            return value;
        return value.substring(0, cols) + "...";
    }

    /**
     * 将数据源中指定列按&name=value的形式返回
     * 
     * @param source IData或Map
     * @param columns 列名，以“,”隔开或数组，为空时取全部列
     * @return
     * @throws Exception
     */
    public static String getParameters(Object source, Object columns) throws Exception
    {
        StringBuffer params = new StringBuffer();
        Map sources = getSources(source, columns);
        for (Iterator it = sources.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            // Every pair starts with "&", so the result can be appended straight to a URL: {A=1,
            // B=x y} gives "&A=1&B=x+y"; keys are not encoded and order follows the map's
            // iteration.
            params.append("&").append(entry.getKey()).append("=");
            params.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return params.toString();
    }

    /**
     * 获取数据源中指定列的数据
     * 
     * @param source IData或Map
     * @param columns 列名，以“,”隔开或数组，为空时取全部列
     * @return
     * @throws Exception
     */
    public static Map getSources(Object source, Object columns) throws Exception
    {
        IData data = new DataMap();
        // A source that is not a Map gives an empty result.
        if (!(source instanceof Map))
            return data;
        Map map = (Map) source;
        String[] names;
        // Columns may be null or "" for all keys, a String array used as is, or any other value
        // whose text is split on commas; names are trimmed and null values are left out.
        if (columns == null || "".equals(columns))
            names = (String[]) map.keySet().toArray(new String[0]);
        else if (columns instanceof String[])
            names = (String[]) columns;
        else
            names = columns.toString().split(",");
        for (int i = 0; i < names.length; i++)
        {
            String name = names[i].trim();
            Object value = map.get(name);
            if (value != null)
                data.put(name, value);
        }
        return data;
    }

    /**
     * 将a=1&b=2形式的参数串转换为数据
     * 
     * @param str
     * @return
     * @throws Exception
     */
    public static Map getDataByStr(String str) throws Exception
    {
        IData data = new DataMap();
        if (str == null)
            return data;
        String[] items = str.split("&");
        for (int i = 0; i < items.length; i++)
        {
            int index = items[i].indexOf("=");
            // Items with no "=" or starting with "=" are skipped; "a=1&b=x+y" gives {a=1, b="x
            // y"}, with the key trimmed and the value URL-decoded.
            if (index <= 0)
                continue;
            data.put(items[i].substring(0, index).trim(), URLDecoder.decode(items[i].substring(index + 1), "UTF-8"));
        }
        return data;
    }

    /**
     * 将上下文串转换为页面属性 visit="..."
     * 
     * @param visit
     * @return
     */
    public static String getVisitStr(String visit)
    {
        if (visit == null)
            visit = "";
        // "&" is replaced first so the entities added afterwards are not escaped again; for
        // example a"b becomes visit="a&quot;b".
        visit = visit.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        return "visit=\"" + visit + "\"";
    }

    /**
     * 获取唯一名称
     * 
     * @return
     */
    public static synchronized String getUniqeName()
    {
        // The time is written in base 36 followed by the counter in base 36; the counter keeps
        // names made in the same millisecond apart.
        return Long.toString(System.currentTimeMillis(), 36) + Long.toString(uniqeCount++, 36);
    }

    /**
     * 获取样式文件地址，指定样式名称时样式文件位于该名称的目录下
     * 
     * @param href
     * @param style
     * @return
     */
    public static String getStyleHref(String href, String style)
    {
        if (href == null || style == null || "".equals(style))
            return href;
        // Example: ("css/main.css", "blue") gives "css/blue/main.css"; with no slash, index is -1
        // and the result is "blue/main.css".
        int index = href.lastIndexOf("/");
        return href.substring(0, index + 1) + style + "/" + href.substring(index + 1);
    }

    /**
     * 获取脚本文件地址，有版本号时如Script组件取a_12.js
     * 
     * @param path
     * @param releaseNo
     * @return
     */
    public static String getScriptFile(String path, String releaseNo)
    {
        if (releaseNo == null || "".equals(releaseNo))
            return path;
        // Example: ("js/a.js", "12") gives "js/a_12.js"; a path without .js still gets "_12.js"
        // appended.
        if (path.endsWith(".js"))
            path = path.substring(0, path.length() - 3);
        return path + "_" + releaseNo + ".js";
    }
}
