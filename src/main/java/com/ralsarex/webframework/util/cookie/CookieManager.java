package com.ralsarex.webframework.util.cookie;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.webframework.tapestry.BaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import net.sf.json.JSONArray;
import net.sf.json.JSONSerializer;

/**
 * @title CookieManager
 * @package com.ralsarex.webframework.util.cookie
 * @description <p>Cookie管理器</p>
 *              <ul>
 *              <li>1、CookieManager所有方法的执行前提是调用CookieManager(bd,name)构造函数，即在初始化执行完后，所有方法执行。</li>
 *              <li>2、CookieManager的所有方法是针对cookie的value所包含内容而言的，每次调用store()保存到客户端前将所有内容进行json格式序列化</li>
 *              <li>3、CookieManager用于管理Cookie中的多个属性,但是考虑到Cookie的保存大小,因此Cookie的属性不宜过多</li>
 *              <li>4、本版本Cookie只能管理key-value形式的值,不能支持复杂属性,例如java bean</li>
 *              <li>5、Cookie的持续时间如不指定,默认为8760小时,即1年</li>
 *              </ul>
 *              <p>
 *              example:
 *              <ul>
 *              <li>1、创建Cookie内容并保存在Cookie中,该处已经执行<br>
 *              CookieManager cookie = new CookieManager(bd, "cookiename"); <BR>
 *              cookie.setAttribute("key1", "value1"); <BR>
 *              cookie.setAttribute("key2", "value2"); <BR>
 *              cookie.store();</li>
 *              <li>2、继续操作Cookie内容并保存在Cookie中,假设也是在本次会话的另一处操作,也可能是下一次操作<br>
 *              CookieManager cookie = new CookieManager(bd, "cookiename"); <BR>
 *              cookie.setAttribute("key3", "value3"); <BR>
 *              cookie.store();</li>
 *              </ul>
 *              </p>
 */
public class CookieManager
{
	/**
	 * 通用类
	 */
	protected Common common = Common.getInstance();
	
	/**
	 * tapestry内置类
	 */
	private BaseData bd;
	
	/**
	 * cookie名字
	 */
	private String cookieName;
	
	/**
	 * cookie持续时间
	 */
	private int expiration;
	
	/**
	 * cookie对象
	 */
	private Cookie cookie;
	
	/**
	 * cookie属性 => map<key,value>
	 */
	private Map cookieValue;

	public CookieManager(BaseData bd, String cookieName) throws Exception
	{		
		// 持续1年
		this(bd, cookieName, 24 * 365);
	}

	/**
	 * The lifetime in hours is turned into seconds for setMaxAge, e.g. 24 * 365 hours gives
	 * 31536000 seconds.
	 */
	public CookieManager(BaseData bd, String cookieName, int hours) throws Exception
	{
		this.bd = bd;
		this.cookieName = cookieName;
		// 设置cookies有效时间 单位为秒
		this.expiration = hours * 60 * 60;

		Cookie ckies[] = bd.getRequest().getCookies();
        // With no cookies at all, cookie and cookieValue stay null; store() then creates a new
        // cookie.
        if( ckies == null ) 
        {
        	return;
        }
        
        // 找到相应名字的cookie
        for(int i=0;i<ckies.length;i++) 
        {
        	Cookie ckie = ckies[i];
        	// Only the first cookie with a matching name is taken; any later duplicates are
        	// ignored.
        	if (ckie.getName().equals(cookieName))
        	{
        		cookie = ckie;
        		String ckieValue = ckie.getValue();
        		// Empty values and the literal text "null" leave cookieValue null, so getAttribute
        		// returns null and getAttributeNames returns an empty array.
        		if (ckieValue != null && !"".equals(ckieValue) && !"null".equals(ckieValue))
        		{
            		// 将 \" 还原为 " 后解析json
            		ckieValue = ckieValue.replaceAll("\\\\\"" , "\"");
            		// The stored value is a one-element JSON array holding the attribute map,
            		// matching what store() writes; only element 0 is read. A store() with no
            		// attribute wrote [null], which leaves cookieValue null.
            		Object first = ((List) JSONSerializer.toJSON(ckieValue)).get(0);
            		cookieValue = (first instanceof Map) ? (Map) first : null;
        		}
        		break;
        	}
        }
	}
	
	/**
	 * 保存cookie内容
	 */
	public void store()
	{
		List cookieValues = new ArrayList();
		// If no attribute was ever set, the list holds a single null element.
		cookieValues.add(cookieValue);
		String cookieArray = JSONArray.fromObject(cookieValues).toString();
		// A cookie read from the request carries no max age or path, so both are set again each
		// time: otherwise the browser keeps the update only for the session, under the page's path.
		if (cookie == null)
		{
			cookie = new Cookie(cookieName, cookieArray);
		}
		else
		{
			cookie.setValue(cookieArray);
		}
		cookie.setMaxAge(expiration);
		cookie.setPath("/");
		bd.getResponse().addCookie(cookie);
	}
	
	/**
	 * 删除cookie
	 */
	public void remove()
	{
		if (cookie != null)
		{
			// A max age of zero tells the browser to drop the cookie; nothing happens when no
			// cookie of this name came in.
			cookie.setMaxAge(0);
			cookie.setPath("/");
			cookie.setValue(null);
			bd.getResponse().addCookie(cookie);
		}
	}
	
    public void setAttribute(String key, String value) 
    {
    	synchronized(this)
    	{
    		if (cookieValue == null)
    		{
        		cookieValue = new HashMap();
    		}
    		cookieValue.put(key, value);
    	}
    }

    /**
     * Reads are not synchronized, unlike the writers.
     */
    public String getAttribute(String key)
    {
         return cookieValue == null ? null :(String)cookieValue.get(key);
    }
    
    public void setAttributes(Map attrs) 
    {
    	synchronized(this)
    	{
    		if (cookieValue == null)
    		{
        		cookieValue = new HashMap();
    		}
    		cookieValue.putAll(attrs);
    	}
    }
    
    public String[] getAttributeNames() 
    {
    	if (cookieValue == null)
    	{
    		return new String[0];
    	}
        return (String[])cookieValue.keySet().toArray(new String[0]);
    }

    public void removeAttribute(String key) 
    {
    	synchronized(this)
    	{
    		// Removing from a cookie that had no content still creates an empty map, so a later
    		// store() writes an empty object.
    		if (cookieValue == null)
    		{
        		cookieValue = new HashMap();
    		}
    		cookieValue.remove(key);
    	}
    }
}
