/*
 * Runs Task subclasses in two ways: straight through a Quartz scheduler, reading each job's result
 * through a global job listener, and as TD_M_BATCH rows added by Util.addBatchTask that a
 * BatchServer scans. RecordTask keeps the params of each run in a static map keyed by KEY and
 * wakes waiters, so the test thread can wait for runs that start on other threads.
 */
package com.ralsarex.appframework.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsarex.appframework.common.Common;
import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;
import com.ralsarex.appframework.data.IDataset;
import com.ralsarex.appframework.flow.FlowDb;
import com.ralsarex.webframework.tapestry.BaseData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.JobListener;

import quartzserver.BatchServer;

public class TaskTest
{
	/** keeps the params it ran with, by KEY; KEY "fail" throws */
	public static class RecordTask extends Task
	{
		/**
		 * The scheduler threads and the test thread share this map, and all access synchronizes on
		 * the map itself, so notifyAll in execute wakes await.
		 */
		static final Map runs = new HashMap();

		public IData execute(IData params) throws Exception
		{
			// KEY "fail" throws before anything is recorded, so await would never find it; its
			// outcome is read from the listener instead.
			if("fail".equals(params.get("KEY")))
			{
				throw new Exception("task failed");
			}
			synchronized(runs)
			{
				runs.put(params.get("KEY"), params);
				runs.notifyAll();
			}
			// makeResult gives the IData that the listener later finds under RESULT_CODE and
			// RESULT_INFO.
			return makeResult("0", "done " + params.get("KEY"));
		}

		/**
		 * Waits on the map in 200 ms slices for up to 20 s and returns null if the key never
		 * arrives.
		 */
		static IData await(String key) throws Exception
		{
			long end = System.currentTimeMillis() + 20000;
			synchronized(runs)
			{
				while(!runs.containsKey(key) && System.currentTimeMillis() < end)
				{
					runs.wait(200);
				}
				return (IData) runs.get(key);
			}
		}
	}

	@Test
	public void taskGetsJobDataAndRecordsItsResult() throws Exception
	{
		// A separate scheduler named TaskTest with two pool threads, so the two jobs can run at
		// the same time.
		Properties props = new Properties();
		props.put("org.quartz.scheduler.instanceName", "TaskTest");
		props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		props.put("org.quartz.threadPool.threadCount", "2");
		Scheduler scheduler = new StdSchedulerFactory(props).getScheduler();
		final Map results = new HashMap();
		scheduler.addGlobalJobListener(new JobListener()
		{
			public String getName()
			{
				return "results";
			}

			public void jobToBeExecuted(JobExecutionContext context)
			{
			}

			public void jobExecutionVetoed(JobExecutionContext context)
			{
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e)
			{
				synchronized(results)
				{
					// Stores each job's result by job name; the failing job also leaves a result
					// here.
					results.put(context.getJobDetail().getName(), context.getResult());
					results.notifyAll();
				}
			}
		});
		scheduler.start();
		try
		{
			// The ok key is unique to each run so stale entries in the static map cannot satisfy
			// await; "fail" stays literal because RecordTask checks for that exact value.
			String[] keys = { "ok" + System.nanoTime(), "fail" };
			for(int i = 0; i < keys.length; i++)
			{
				JobDetail job = new JobDetail(keys[i], "g", RecordTask.class);
				job.getJobDataMap().put("KEY", keys[i]);
				job.getJobDataMap().put("CITY", "济南");
				Plan plan = Plan.getOneShotPlan(new java.util.Date());
				// Each trigger is named after its job's key, so the two one-shot triggers have
				// different names.
				plan.getTrigger().setName(keys[i]);
				scheduler.scheduleJob(job, plan.getTrigger());
			}
			// Waits until the listener has seen both jobs, or 20 s have passed.
			synchronized(results)
			{
				long end = System.currentTimeMillis() + 20000;
				while(results.size() < 2 && System.currentTimeMillis() < end)
				{
					results.wait(200);
				}
			}
			IData params = RecordTask.await(keys[0]);
			assertEquals("济南", params.get("CITY"));
			IData ok = (IData) results.get(keys[0]);
			assertEquals("0", ok.get(Constants.RESULT_CODE));
			assertEquals("done " + keys[0], ok.get(Constants.RESULT_INFO));
			// A task that throws still yields a result, with RESULT_CODE "failed code".
			assertEquals("failed code", ((IData) results.get("fail")).get(Constants.RESULT_CODE));
		}
		finally
		{
			scheduler.shutdown(true);
		}
	}

	@Test
	public void addBatchTaskQueuesARowThatTheBatchServerRuns() throws Exception
	{
		String key = "batch" + System.nanoTime();
		IData params = new DataMap();
		params.put("KEY", key);
		params.put("NAME", "任务");
		BaseData bd = FlowDb.baseData(false);
		String taskId;
		// a plain java.util.Date keeps its time of day, so a later task waits
		Date later = new Date(System.currentTimeMillis() + 3 * 3600 * 1000L);
		String laterId;
		try
		{
			// Both rows are added in the BaseData's own transaction, one due now and one three
			// hours later; the commit lets FlowDb's separate connection read them.
			taskId = Util.addBatchTask(bd, "sdcen1", RecordTask.class, params, Common.getInstance().getCurrentTime());
			laterId = Util.addBatchTask(bd, "sdcen1", RecordTask.class, params, later);
			bd.getDBConn("sdcen1").commit();
		}
		finally
		{
			bd.cleanupConnections();
		}
		IDataset rows = FlowDb.query("SELECT * FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { taskId });
		IData row = (IData) rows.get(0);
		assertEquals(RecordTask.class.getName(), row.get("CLASS_NAME"));
		assertEquals("1", row.get("USE_TAG"));
		String text = (String) row.get("PARAMS");
		// PARAMS stores the input as KEY=value pairs joined by ";", and the assertion accepts
		// either order of the two keys.
		assertTrue(text, text.equals("KEY=" + key + ";NAME=任务") || text.equals("NAME=任务;KEY=" + key));

		// The database's DATE_FORMAT shows that PLAN_TIME kept the later time down to the minute.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(later), FlowDb.query(
				"SELECT DATE_FORMAT(PLAN_TIME, '%Y-%m-%d %H:%i') T FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { laterId }).get(0, "T"));
		BatchServer server = new BatchServer("sdcen1", 1000);
		server.start();
		IData ran;
		try
		{
			// One scan takes at least one due row; rows left over from earlier runs may be taken
			// with it.
			assertTrue(server.scan() >= 1);
			ran = RecordTask.await(key);
			// taken rows are not run twice
			assertEquals(0, server.scan());
		}
		finally
		{
			server.shutdown();
		}
		assertEquals("任务", ran.get("NAME"));
		// Besides its own entries, the params the task ran with carry the row's task id and the
		// connection name.
		assertEquals(taskId, ran.get(Constants.CONTEXT_TASK_ID));
		assertEquals("sdcen1", ran.get(Constants.CONTEXT_CONN_NAME));
		// USE_TAG drops from 1 to 0 for the row that was run, while the row planned three hours
		// out stays at 1, so a scan takes only rows already due.
		assertEquals("0", FlowDb.query("SELECT USE_TAG FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { taskId }).get(0, "USE_TAG"));
		assertEquals("1", FlowDb.query("SELECT USE_TAG FROM TD_M_BATCH WHERE TASK_ID = ?", new Object[] { laterId }).get(0, "USE_TAG"));
	}
}
