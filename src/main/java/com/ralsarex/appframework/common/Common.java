/*
 * Shared utility singleton: configuration read lazily from config.properties on the class path,
 * with path-like keys such as database/default, plus logging helpers, time, number and money
 * formatting, and reflective calls. getInstance gives the one instance, and every property lookup
 * goes through getConfiguration, so the first lookup fails if the file is absent. Class path
 * resources are found through the thread's context class loader, falling back to the loader of
 * Common.
 */
package com.ralsarex.appframework.common;

import com.ralsarex.appframework.config.PropertiesConfig;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 公用方法类：配置读取、日志、时间与数字格式化、反射调用 <br>
 * <br>
 */
public class Common implements Serializable
{

	/**
	 * 配置文件名（类路径资源）
	 */
	public static final String CONFIG_FILE = "config.properties";

	private static Logger log = Logger.getLogger(Common.class);

	private static Common instance;

	/**
	 * 配置，首次读取时加载
	 */
	private transient PropertiesConfig config;

	/**
	 * 获取唯一实例
	 * 
	 * @return Common
	 */
	public static synchronized Common getInstance()
	{
		if (instance == null)
		{
			instance = new Common();
		}
		return instance;
	}

	/**
	 * 获取配置，首次使用时从类路径加载
	 * 
	 * @return PropertiesConfig
	 */
	private synchronized PropertiesConfig getConfiguration() throws Exception
	{
		// Synchronized and null-checked, so the file is read at most once per instance; config is
		// transient, so a deserialized instance reloads it here. A missing file raises a
		// RuntimeException instead of leaving config null.
		if (config == null)
		{
			InputStream in = getClassResourceStream(CONFIG_FILE);
			if (in == null)
			{
				throw new RuntimeException(CONFIG_FILE + " not found in classpath");
			}
			try
			{
				config = new PropertiesConfig(in);
			}
			finally
			{
				// Closes the stream whether or not parsing succeeds.
				in.close();
			}
		}
		return config;
	}

	/**
	 * 获取配置项，不存在返回null
	 * 
	 * @param name 配置项路径，如 database/default
	 * @return String
	 */
	public String getProperty(String name) throws Exception
	{
		return getConfiguration().getProperty(name);
	}

	/**
	 * 获取配置项，不存在返回默认值
	 */
	public String getProperty(String name, String defaultValue) throws Exception
	{
		String value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	/**
	 * 获取配置项，不存在返回null
	 */
	public String getConfig(String name) throws Exception
	{
		return getProperty(name);
	}

	/**
	 * 获取配置项，不存在返回默认值
	 */
	public String getConfig(String name, String defaultValue) throws Exception
	{
		return getProperty(name, defaultValue);
	}

	/**
	 * 获取某路径下的直接子配置项，以最后一段路径为键
	 * 
	 * @param prefix 配置路径
	 * @return IData
	 */
	public IData getProperties(String prefix) throws Exception
	{
		IData result = new DataMap();
		// The trailing slash plus the check for a further slash keep only direct children: with
		// prefix database, database/default gives key default, while database/pool/max and
		// databases/x are skipped.
		String head = prefix + "/";
		Iterator it = getConfiguration().getProperties().entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			if (key.startsWith(head) && key.indexOf('/', head.length()) == -1)
			{
				result.put(key.substring(head.length()), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * 是否生产模式，取 project/productmode
	 */
	public String getProductMode() throws Exception
	{
		// Returns the string "false" when the key is unset.
		return getProperty("project/productmode", "false");
	}

	/**
	 * 获取缓存服务地址 host:port，取 cacheprovider/&lt;catalog&gt;
	 */
	public String getCacheProvider(String catalog) throws Exception
	{
		return getProperty("cacheprovider/" + catalog);
	}

	/**
	 * 记录错误并抛出运行时异常
	 */
	public void error(String message)
	{
		log.error(message);
		throw new RuntimeException(message);
	}

	/**
	 * 记录异常，不再抛出
	 */
	public void error(Exception e)
	{
		log.error(e.getMessage(), e);
	}

	/**
	 * 记录错误并以运行时异常重新抛出
	 */
	public void error(String message, Exception e)
	{
		log.error(message, e);
		// Runtime exceptions are rethrown unchanged; checked ones are wrapped with the message.
		if (e instanceof RuntimeException)
		{
			throw (RuntimeException) e;
		}
		throw new RuntimeException(message, e);
	}

	/**
	 * 异常堆栈文本，截至最多max个字符
	 */
	public static String getStackTrace(Exception e, int max)
	{
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		String trace = writer.toString();
		return trace.length() > max ? trace.substring(0, max) : trace;
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public String getSysTime()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * 当前日期 yyyy-MM-dd
	 */
	public String getSysDate()
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/**
	 * 当前时间
	 */
	public Timestamp getCurrentTime()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * 把时间串按格式输出，时间串可为 yyyyMMdd、yyyy-MM-dd、yyyy-MM-dd HH:mm[:ss]
	 */
	public String decodeTimestamp(String format, String time) throws Exception
	{
		String pattern;
		// Picks the parse pattern from the string length: 8, 10 or 16 characters select the
		// shorter patterns, and anything else uses full seconds. Text longer than 19 characters,
		// such as a Timestamp string with fractional seconds, is cut to 19. Non-lenient parsing
		// rejects out-of-range fields with a ParseException.
		switch (time.length())
		{
			case 8:
				pattern = "yyyyMMdd";
				break;
			case 10:
				pattern = "yyyy-MM-dd";
				break;
			case 16:
				pattern = "yyyy-MM-dd HH:mm";
				break;
			default:
				pattern = "yyyy-MM-dd HH:mm:ss";
				time = time.length() > 19 ? time.substring(0, 19) : time;
		}
		SimpleDateFormat parser = new SimpleDateFormat(pattern);
		parser.setLenient(false);
		return decodeTimestamp(format, new Timestamp(parser.parse(time).getTime()));
	}

	/**
	 * 把时间按格式输出
	 */
	public String decodeTimestamp(String format, Timestamp time) throws Exception
	{
		return new SimpleDateFormat(format).format(time);
	}

	/**
	 * 数字格式化，格式同DecimalFormat
	 */
	public String formatDecimal(String format, double decimal) throws Exception
	{
		return new DecimalFormat(format).format(decimal);
	}

	/**
	 * 金额转为中文大写，如 1234.5 为 壹仟贰佰叁拾肆元伍角
	 */
	public String toChineseMoney(String money) throws Exception
	{
		String digits = "零壹贰叁肆伍陆柒捌玖";
		String[] units = { "仟", "佰", "拾", "" };
		String[] sections = { "", "万", "亿", "万亿" };

		// Rounds half up to two places and works on the absolute value, adding the sign at the
		// end. text always has two decimals, so its last three characters are the point, jiao and
		// fen.
		BigDecimal amount = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP);
		String text = amount.abs().toPlainString();
		String integer = text.substring(0, text.length() - 3);
		int jiao = text.charAt(text.length() - 2) - '0';
		int fen = text.charAt(text.length() - 1) - '0';

		// 整数部分每四位一节，节内与节间的连续零只写一个"零"
		StringBuffer sb = new StringBuffer();
		boolean zero = false;
		// Left-pads the integer part to a multiple of four digits: "100005" becomes "00100005",
		// two groups.
		int groups = (integer.length() + 3) / 4;
		String padded = "000".substring(0, groups * 4 - integer.length()) + integer;
		for (int g = 0; g < groups; g++)
		{
			String group = padded.substring(g * 4, g * 4 + 4);
			for (int k = 0; k < 4; k++)
			{
				int d = group.charAt(k) - '0';
				if (d == 0)
				{
					// A zero only records that a 零 is owed once something has been written, so
					// leading zeros write nothing. The flag carries across groups: 100005 gives
					// 壹拾万零伍元整.
					zero = sb.length() > 0;
				}
				else
				{
					if (zero)
					{
						sb.append('零');
						zero = false;
					}
					sb.append(digits.charAt(d)).append(units[k]);
				}
			}
			// An all-zero group gets no section unit, so 100000000 reads 壹亿元整 without 万.
			if (Integer.parseInt(group) != 0)
			{
				sb.append(sections[groups - 1 - g]);
			}
		}
		if (sb.length() > 0)
		{
			sb.append('元');
		}
		if (jiao == 0 && fen == 0)
		{
			// A zero amount gives 零元整.
			sb.append(sb.length() == 0 ? "零元整" : "整");
		}
		else
		{
			if (jiao != 0)
			{
				sb.append(digits.charAt(jiao)).append('角');
			}
			else if (sb.length() > 0)
			{
				sb.append('零');
			}
			if (fen != 0)
			{
				sb.append(digits.charAt(fen)).append('分');
			}
		}
		return (amount.signum() < 0 ? "负" : "") + sb.toString();
	}

	/**
	 * 把字符串数组连成一个串（缓存键）
	 */
	public String getStrByArray(String[] values)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
			{
				// Joins with '|': {"a","b"} gives "a|b", and an empty array gives "".
				sb.append('|');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * 把值转为字符串数组：null为空数组，String[]原样返回，其他为单值
	 */
	public String[] getValues(Object value)
	{
		if (value == null)
		{
			return new String[0];
		}
		if (value instanceof String[])
		{
			return (String[]) value;
		}
		return new String[] { value.toString() };
	}

	/**
	 * 字符长度，码值大于128的字符计2
	 */
	public int getCharLength(String str)
	{
		int length = 0;
		for (int i = 0; i < str.length(); i++)
		{
			// "a中" counts 3; a character with code 128 itself still counts 1.
			length += str.charAt(i) > 128 ? 2 : 1;
		}
		return length;
	}

	/**
	 * 新建类的实例并调用其方法，参数类型为null时按参数的实际类型匹配
	 */
	public Object callBean(String className, String methodName, Object[] args, Class[] types) throws Exception
	{
		// Builds a new instance on each call through the public no-argument constructor, then
		// invokes the first public method whose name and parameters match. An exception thrown
		// inside the target is unwrapped and rethrown as itself.
		Class clazz = Class.forName(className, true, getClassLoader());
		Object bean = clazz.newInstance();
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(methodName) && matches(methods[i].getParameterTypes(), args, types))
			{
				try
				{
					return methods[i].invoke(bean, args);
				}
				catch (InvocationTargetException e)
				{
					Throwable cause = e.getTargetException();
					if (cause instanceof Exception)
					{
						throw (Exception) cause;
					}
					throw (Error) cause;
				}
			}
		}
		throw new NoSuchMethodException(className + "." + methodName);
	}

	/**
	 * 方法的参数类型是否与给定的类型或参数匹配
	 */
	private boolean matches(Class[] params, Object[] args, Class[] types)
	{
		// types needs one entry per argument. A null type matches by the argument: a null argument
		// fits any parameter, and any other argument must be an instance of the parameter type,
		// which a primitive parameter never is, so primitive parameters need their type given.
		if (params.length != args.length)
		{
			return false;
		}
		for (int i = 0; i < params.length; i++)
		{
			Class type = types[i];
			if (type == null)
			{
				if (args[i] != null && !params[i].isInstance(args[i]))
				{
					return false;
				}
			}
			else if (!params[i].isAssignableFrom(type))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * 类路径资源流，不存在返回null
	 */
	public InputStream getClassResourceStream(String name)
	{
		return getClassLoader().getResourceAsStream(name);
	}

	/**
	 * 类路径资源地址，不存在返回null
	 */
	public URL getClassResource(String name)
	{
		return getClassLoader().getResource(name);
	}

	private ClassLoader getClassLoader()
	{
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader == null ? Common.class.getClassLoader() : loader;
	}
}
