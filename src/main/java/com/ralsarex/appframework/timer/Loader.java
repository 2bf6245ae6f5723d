/*
 * Loads timer target settings from configuration. The configured target list under
 * quartz-server/loader1/target is filtered against the comma-separated targetList. Each match
 * becomes a map of its prefix and conn properties, appended to targets. Destination parameters are
 * read from properties under quartz-server/destionations. The scanInterval value is only stored
 * and returned here.
 */
package com.ralsarex.appframework.timer;

import com.ralsarex.appframework.common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Loader extends Constants
{
	public static final String DEST_INITIAL_CONTEXT_FACTORY = "context_factory";

	public static final String DEST_PROVIDER_URL = "provider";

	public static final String DEST_USERNAME = "username";

	public static final String DEST_PASSWORD = "password";

	public static final String DEST_CONNECTION_FACTORY_JNDI = "connection_factory";

	public static final String DEST_QUEUE_JNDI = "queue";

	private Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * 日志对象
	 * 
	 * @return
	 */
	protected Logger getLog()
	{
		return logger;
	}

	/**
	 * 扫描间隔
	 */
	private long scanInterval = 0;

	/**
	 * 数据库列表
	 */
	private String targetList;

	public void setScanInterval(long scanInterval)
	{
		getLog().debug("scanInterval set to " + scanInterval);
		this.scanInterval = scanInterval;
	}

	public long getScanInterval()
	{
		return this.scanInterval;
	}

	public void setTargetList(String targetList)
	{
		getLog().debug("targetList set to " + targetList);
		this.targetList = targetList;
	}

	public String getTargetList()
	{
		return this.targetList;
	}

	private List targets = new ArrayList();

	public List getTargets()
	{
		return this.targets;
	}

	/**
	 * setTargetList must be called first; a null targetList makes the split throw.
	 */
	public void loadTargets() throws Exception
	{
		String[] targetParts = this.getTargetList().split(",");
		
		String rootPath = "quartz-server/loader1/";
		String target = Common.getInstance().getProperty(rootPath + "target");
		String[] parts = target.split(",");
		
		// Targets come out in configured order. Example: targetList "a,b" and configured "b,c"
		// give one map for b, built from quartz-server/loader1/b/prefix and
		// quartz-server/loader1/b/conn.
		for(int i = 0; i < parts.length; i++)
		{
			boolean found = false;
			for(int j = 0; j < targetParts.length; j++)
			{
				// Matching is exact, with no trimming, so "a, b" does not match "b".
				if(targetParts[j].equals(parts[i]))
				{
					found = true;
					break;
				}
			}
			
			if(found)
			{
				String path = rootPath + parts[i];
				String prefix = Common.getInstance().getProperty(path + "/prefix");
				String conn = Common.getInstance().getProperty(path + "/conn");

				Map m = new HashMap();
				m.put("prefix", prefix);
				m.put("conn", conn);

				getLog().debug(m);
				// Targets are appended to the existing list, so calling loadTargets twice adds
				// each match again.
				targets.add(m);
			}
		}
	}

	public String getDestinationParam(String destName, String paramName) throws Exception
	{
		// The property path is built as written here, for example
		// quartz-server/destionations/q1/provider for destName q1 and DEST_PROVIDER_URL.
		String path = "quartz-server/destionations/" + destName + "/" + paramName;
		return Common.getInstance().getProperty(path);
	}
}
