// Stand-in for the batch server (quartz-server) that runs queued timer tasks; see the class comment.
package quartzserver;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.timer.Loader;
import com.ralsarex.appframework.timer.Plan;
import com.ralsarex.dbframework.BaseEntity;
import com.ralsarex.webframework.tapestry.BaseData;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Stand-in for the batch server (quartz-server) that runs the timer tasks queued in TD_M_BATCH
 * by timer.Util.addBatchTask. For each target of quartz-server/loader1 (its conn and prefix) it
 * takes the due rows (USE_TAG '1', PLAN_TIME reached), marks them taken (USE_TAG '0') and runs
 * each CLASS_NAME as a job in a Quartz 1.5.2 scheduler: PARAMS "k=v;k=v" go into the JobDataMap
 * with the task id, connection name and id prefix, and the trigger is Plan's one-shot plan for
 * the moment the row is taken. The job's result is logged.
 * Start: java quartzserver.BatchServer [targets [scanIntervalMillis]]
 */
public class BatchServer implements JobListener
{
	private static Logger log = Logger.getLogger(BatchServer.class);

	protected Loader loader = new Loader();

	protected Scheduler scheduler;

	public BatchServer(String targetList, long scanInterval) throws Exception
	{
		loader.setTargetList(targetList);
		loader.setScanInterval(scanInterval);
		loader.loadTargets();

		Properties props = new Properties();
		props.put("org.quartz.scheduler.instanceName", "BatchServer" + System.identityHashCode(this));
		props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		props.put("org.quartz.threadPool.threadCount", "3");
		props.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(props).getScheduler();
		scheduler.addGlobalJobListener(this);
	}

	public Scheduler getScheduler()
	{
		return scheduler;
	}

	public void start() throws Exception
	{
		scheduler.start();
	}

	public void shutdown() throws Exception
	{
		scheduler.shutdown(true);
	}

	/**
	 * Schedules the due rows of every target; returns how many were taken.
	 */
	public int scan() throws Exception
	{
		int count = 0;
		List targets = loader.getTargets();
		for(int i = 0; i < targets.size(); i++)
		{
			Map target = (Map) targets.get(i);
			String conn = (String) target.get("conn");
			String prefix = (String) target.get("prefix");

			BaseData bd = new BaseData();
			try
			{
				BaseEntity dao = new BaseEntity(bd, conn);
				IDataset rows = dao.queryList("SELECT TASK_ID, CLASS_NAME, PARAMS FROM TD_M_BATCH WHERE USE_TAG = ? AND PLAN_TIME <= ?",
						new Object[] { "1", Common.getInstance().getCurrentTime() });
				for(int j = 0; j < rows.size(); j++)
				{
					IData row = (IData) rows.get(j);
					String taskId = (String) row.get("TASK_ID");
					if(dao.executeUpdate("UPDATE TD_M_BATCH SET USE_TAG = ? WHERE TASK_ID = ? AND USE_TAG = ?",
							new Object[] { "0", taskId, "1" }) != 1)
					{
						continue;
					}
					bd.getDBConn(conn).commit();
					schedule(conn, prefix, taskId, (String) row.get("CLASS_NAME"), (String) row.get("PARAMS"));
					count++;
				}
			}
			catch(Exception e)
			{
				bd.rollbackConnections();
				throw e;
			}
			finally
			{
				bd.cleanupConnections();
			}
		}
		return count;
	}

	protected void schedule(String conn, String prefix, String taskId, String className, String params)
			throws Exception
	{
		String name = (prefix == null ? "" : prefix) + taskId;
		JobDetail job = new JobDetail(name, conn, Class.forName(className));
		JobDataMap data = job.getJobDataMap();
		if(params != null && params.length() > 0)
		{
			String[] pairs = params.split(";");
			for(int i = 0; i < pairs.length; i++)
			{
				int eq = pairs[i].indexOf('=');
				if(eq > 0)
				{
					data.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
				}
			}
		}
		data.put(Loader.CONTEXT_TASK_ID, taskId);
		data.put(Loader.CONTEXT_CONN_NAME, conn);
		data.put(Loader.CONTEXT_ID_PREFIX, prefix == null ? "" : prefix);

		// the row is due: it fires now
		Plan plan = Plan.getOneShotPlan(new Date());
		Trigger trigger = plan.getTrigger();
		trigger.setName(name);
		trigger.setGroup(conn);
		if(plan.getCalendar() != null)
		{
			scheduler.addCalendar(name, plan.getCalendar(), true, true);
			trigger.setCalendarName(name);
		}
		log.info("batch task " + name + " " + className + " planned " + plan);
		scheduler.scheduleJob(job, trigger);
	}

	public String getName()
	{
		return "BatchServer";
	}

	public void jobToBeExecuted(JobExecutionContext context)
	{
	}

	public void jobExecutionVetoed(JobExecutionContext context)
	{
	}

	public void jobWasExecuted(JobExecutionContext context, JobExecutionException e)
	{
		log.info("batch task " + context.getJobDetail().getName() + " result " + context.getResult()
				+ (e == null ? "" : " failed: " + e.getMessage()));
	}

	public static void main(String[] args) throws Exception
	{
		String targets = args.length > 0 ? args[0] : Common.getInstance().getProperty("quartz-server/loader1/target");
		long interval = args.length > 1 ? Long.parseLong(args[1]) : 5000;
		BatchServer server = new BatchServer(targets, interval);
		server.start();
		while(true)
		{
			server.scan();
			Thread.sleep(interval);
		}
	}
}
