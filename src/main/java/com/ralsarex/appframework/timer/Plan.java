/*
 * Builds Quartz scheduling plans, each pairing a SimpleTrigger with an optional chain of exclusion
 * calendars and a text description. The daily, weekly, monthly and one-shot factories compute the
 * first firing instant and the end instant. The weekly and monthly ones reuse a daily plan and
 * stack a WeeklyCalendar or MonthlyCalendar on top of its calendar, plus a CronCalendar when
 * months are given. getFromString splits a slash-separated description and dispatches to those
 * factories, and toString returns the description each factory wrote in that same grammar, so a
 * plan can be stored as text and rebuilt. For repeating, weekly and monthly plans the trigger
 * alone fires more often than the plan allows, so callers must pass both getTrigger and
 * getCalendar to the scheduler.
 */
package com.ralsarex.appframework.timer;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.quartz.Calendar;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.calendar.CronCalendar;
import org.quartz.impl.calendar.DailyCalendar;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.impl.calendar.WeeklyCalendar;

/**
 * 通过本类可以降低生成Timer执行MS时复杂性
 * 注意函数里生成的Timer采用QUARTZ实现,所有Trigger的Name和Group都相同。
 * 每一个Trigger之间只是在比较触发时间。不能通过name来区分。
 */
public class Plan
{
	/**
	 * Description text written by the factory in the grammar getFromString reads; returned by
	 * toString.
	 */
	private String _desc;
	private void setDesc(String desc)
	{
		_desc = desc;
	}
	// 取得当前时间
	static Date getCurrentTime()
	{
		return java.util.Calendar.getInstance().getTime();
	}

	// 获得分离下标字符串的整数
	private static int getInt(String str, int pos)
	{
		if(str.trim().length()==0) return 0;
		// The separator is taken from the text itself: ',' for 'count,interval', ':' for
		// 'HH:MM:SS', otherwise '-' for 'YYYY-MM-DD'. Because the test is indexOf > 0, a separator
		// in the first position is ignored. For example, getInt("08:30:00", 1) splits on ':' and
		// returns 30. Blank text yields 0, which is how an empty repeat field between '//' becomes
		// repeatCount 0.
		String separator="-";
		if (str.indexOf(',') > 0)
		{
			separator = ",";
		}
		else if (str.indexOf(':') > 0)
		{
			separator = ":";
		}
		
		// A pos beyond the parts throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException.
		return Integer.parseInt(str.split(separator)[pos]);
	}

	// 根据XXXX-XX-XX格式转为日期
	private static Date getDate(String str)
	{
		// Blank text yields null, which the factories treat as "start today" or "no end".
		if(str.trim().length()==0) return null;
		String[] ss = str.split("-");
		// The time of day stays at the current clock time and only milliseconds are zeroed. The
		// factories overwrite hour, minute and second afterwards.
		java.util.Calendar t = java.util.Calendar.getInstance();
		t.set(java.util.Calendar.YEAR, Integer.parseInt(ss[0]));
		// Calendar months are zero-based, so text month 3 is stored as 2.
		t.set(java.util.Calendar.MONTH, Integer.parseInt(ss[1]) - 1);
		t.set(java.util.Calendar.DATE, Integer.parseInt(ss[2]));
		t.set(java.util.Calendar.MILLISECOND,0);
		return t.getTime();
	}
	
	/*
	 * 将字符串按顺序作成一个Int数组
	 * @param str 字符串形式类似
	 * 		10,20,30,40,4,5
	 * @return 返回一个Int数组
	 */
	private static int[] getIntArray(String str)
	{
		// Each comma-separated token must be an integer. An empty string splits into one empty
		// token, which makes parseInt throw.
		String[] ss = str.split(",");
		int[] wd = new int[ss.length];
		for (int i = 0; i < ss.length; i++)
		{
			wd[i] = Integer.parseInt(ss[i]);
		}
		return wd;
	}
	/**
	 * 将类似以下的18,21,31:1,2,3转成int而使用
	 * 只是取d[0]的字符串
	 * @param str 字符串
	 * @return
	 */
	private static int[] getMonthDayArray(String str)
	{
		// For '18,21,31:1,2,3' this returns {18,21,31}. With no ':' the whole string is used.
		String[] d = str.split(":");
		return getIntArray(d[0]);
	}
	/**
	 * 将类似以下的18,21,31:1,2,3转成int而使用
	 * 只是取d[1]的字符串
	 * @param str 字符串
	 * @return
	 */
	private static int[] getMonthArray(String str)
	{
		String[] d = str.split(":");
		// Without a ':' part there is no month list, and the null makes wrapMonthlyPlan skip the
		// month filter.
		if(d.length>1)
			return getIntArray(d[1]);
		else return null;
	}
	/*
	 * 根据字符串作成一个Plan
	 * @param desc 计划内容描述字符串
	 *
	 * 形式形如
	 * D/HH:MM:SS/YYYY-MM-DD/repeatCount,interval/YYYY-MM-DD
	 * D/HH:MM:SS/YYYY-MM-DD/repeatCount,interval
	 * D/HH:MM:SS/YYYY-MM-DD//YYYY-MM-DD
	 * D/HH:MM:SS/YYYY-MM-DD
	 * W/HH:MM:SS/YYYY-MM-DD/weekdays//YYYY-MM-DD
	 * W/HH:MM:SS/YYYY-MM-DD/weekdays/
	 * W/HH:MM:SS/YYYY-MM-DD/weekdays/repeatCount,interval/YYYY-MM-DD
	 * M/HH:MM:SS/YYYY-MM-DD/monthdays:months/
	 * M/HH:MM:SS/YYYY-MM-DD/monthdays:months//YYYY-MM-DD
	 * M/HH:MM:SS/YYYY-MM-DD/monthdays:months/repeatCount,interval/YYYY-MM-DD
	 * O/HH:MM:SS/YYYY-MM-DD
	 * O/HH:MM:SS/YYYY-MM-DD/repeatCount,interval
	 * 其他格式返回null
	 */
	public static Plan getFromString(String desc)
	{
		// String.split drops trailing empty fields, so 'W/.../weekdays/' has 4 parts and
		// '.../weekdays//YYYY-MM-DD' has 6 parts with an empty fifth one. The part count alone
		// selects the overload. A null desc throws NullPointerException.
		String[] ss = desc.split("/");
		// Upper-casing lets lower-case form letters through.
		String form = ss[0].toUpperCase();
		if (form.equals("D"))
		{
			// Three parts: ss[1] holds HH:MM:SS and ss[2] the start date, with no repeat and no
			// end.
			if (ss.length == 3)
			{
				return Plan.getDailyPlan(getInt(ss[1], 0), getInt(ss[1], 1),
						getInt(ss[1], 2), getDate(ss[2]), null);
			}
			else if (ss.length == 4)
			{
				// Four parts: ss[3] is 'repeatCount,interval' and there is no end date.
				return Plan.getDailyPlan(getInt(ss[1], 0), getInt(ss[1], 1),
						getInt(ss[1], 2), getInt(ss[3], 0), getInt(ss[3], 1),
						getDate(ss[2]), null);
			}
			else if (ss.length == 5)
			{
				// Five parts: an empty ss[3], as in 'D/time/start//end', gives a count and
				// interval of 0 through getInt, and the repeating overload then turns the request
				// into a plain daily plan.
				return Plan.getDailyPlan(getInt(ss[1], 0), getInt(ss[1], 1),
						getInt(ss[1], 2), getInt(ss[3], 0), getInt(ss[3], 1),
						getDate(ss[2]), getDate(ss[4]));
			}
		}
		else if (form.equals("W"))
		{
			if (ss.length == 4)
			{
				return Plan.getWeeklyPlan(getInt(ss[1], 0), getInt(ss[1], 1),
						getInt(ss[1], 2), getIntArray(ss[3]), getDate(ss[2]),
						null);
			}
			else if (ss.length == 5)
			{
				// Five parts for W means weekdays plus 'repeatCount,interval', with the trailing
				// '/' already dropped by split, so the end date is null.
				return Plan.getWeeklyPlan(getInt(ss[1], 0), getInt(ss[1], 1),
						getInt(ss[1], 2), getInt(ss[4], 0), getInt(ss[4], 1),
						getIntArray(ss[3]), getDate(ss[2]), null);
			}
			else if (ss.length == 6)
			{
				return Plan.getWeeklyPlan(getInt(ss[1], 0), getInt(ss[1], 1),
						getInt(ss[1], 2), getInt(ss[4], 0), getInt(ss[4], 1),
						getIntArray(ss[3]), getDate(ss[2]), getDate(ss[5]));
			}
		}
		else if (form.equals("M"))
		{
			if (ss.length == 4)
			{
				// ss[3] holds 'monthdays:months' and is read twice, once for each side of the ':'.
				return Plan.getMonthlyPlan(getInt(ss[1], 0),
						getInt(ss[1], 1), getInt(ss[1], 2),
						getMonthDayArray(ss[3]), getMonthArray(ss[3]),
						getDate(ss[2]), null);
			}
			else if (ss.length == 5)
			{
				return Plan.getMonthlyPlan(getInt(ss[1], 0),
						getInt(ss[1], 1), getInt(ss[1], 2), getInt(ss[4], 0),
						getInt(ss[4], 1), getMonthDayArray(ss[3]),
						getMonthArray(ss[3]), getDate(ss[2]), null);
			}
			else if (ss.length == 6)
			{
				return Plan.getMonthlyPlan(getInt(ss[1], 0),
						getInt(ss[1], 1), getInt(ss[1], 2), getInt(ss[4], 0),
						getInt(ss[4], 1), getMonthDayArray(ss[3]),
						getMonthArray(ss[3]), getDate(ss[2]), getDate(ss[5]));
			}
		}
		else if (form.equals("O"))
		{
			if (ss.length == 3)
			{
				// For O the date comes from ss[2] and the time from ss[1], to fit the argument
				// order year, month, day, hour, minute, second.
				return Plan.getOneShotPlan(getInt(ss[2], 0),
						getInt(ss[2], 1), getInt(ss[2], 2), getInt(ss[1], 0),
						getInt(ss[1], 1), getInt(ss[1], 2));
			}
			else if (ss.length == 4)
			{
				return Plan.getOneShotPlan(getInt(ss[2], 0),
						getInt(ss[2], 1), getInt(ss[2], 2), getInt(ss[1], 0),
						getInt(ss[1], 1), getInt(ss[1], 2), getInt(ss[3], 0),
						getInt(ss[3], 1));
			}

		}
		// Any other form letter or part count, including an empty string, yields null.
		return null;
	}

	/**
	 * Returns the stored description, written in the grammar getFromString parses.
	 */
	public String toString()
	{
		return this._desc;
	}
	
	/*
	 * 作成一个D格式的计划任务(每天一回)
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 */
	public static Plan getDailyPlan(int hour, int minute, int second)
	{
		return getDailyPlan(hour, minute, second, null, null);
	}
	
	/*
	 * 作成一个D格式的计划任务(每天一回)
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 * @param startTime 开始日期,如果为null则使用当前日期作为开始时间.
	 * @param endTime 截止日期、如果为null则Plan永远不会失效.
	 */
	public static Plan getDailyPlan(int hour, int minute, int second,
			Date startTime, Date endTime)
	{
		if (startTime == null)
		{
			startTime = getCurrentTime();
		}
		java.util.Calendar t = java.util.Calendar.getInstance();
		t.setTime(startTime);

		// The first firing is the start date at the requested time, which can already be earlier
		// than now when the start is today.
		t.set(java.util.Calendar.HOUR_OF_DAY, hour);
		t.set(java.util.Calendar.MINUTE, minute);
		t.set(java.util.Calendar.SECOND, second);
		t.set(java.util.Calendar.MILLISECOND,0);
		
		// the description keeps the given end date
		Date endDate=endTime;
		// The end instant becomes one second after the requested time on the end date, so that
		// day's firing still lies before the trigger's end time. For example, 08:00:00 gives an
		// end of 08:00:01.
		if (endTime != null)
		{
			java.util.Calendar j = java.util.Calendar.getInstance();
			j.setTime(endTime);
			j.set(java.util.Calendar.HOUR_OF_DAY, hour);
			j.set(java.util.Calendar.MINUTE, minute);
			j.set(java.util.Calendar.SECOND, second);
			j.set(java.util.Calendar.MILLISECOND,0);
			j.add(java.util.Calendar.SECOND, 1);
			endTime = j.getTime();
		}

		// Repeats forever, every MS_DAY milliseconds, from the first firing until the end time. No
		// calendar is attached.
		Trigger tr = new SimpleTrigger("t", "g", t.getTime(), endTime,
			SimpleTrigger.REPEAT_INDEFINITELY, MS_DAY);
		Plan plan = new Plan(tr);
		String d=null;
		// endTime is null here exactly when the caller passed no end date, so it picks the
		// description with or without the end field.
		if(endTime==null)
		{
			d=MessageFormat.format("D/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}", new Integer(hour), new Integer(
					minute), new Integer(second),startTime);
		}
		else
		{
			d=MessageFormat.format("D/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}//{4,date,yyyy-MM-dd}", new Integer(hour), new Integer(
					minute), new Integer(second),startTime,endDate);
		}
		plan.setDesc(d);
		return plan;
	}

	/*
	 * 作成一个每天repeatCount次,间隔为repeatInterval分钟的的任务
	 * @param hour 开始小时
	 * @param minute 开始分钟
	 * @param second 开始秒
	 * @param repeatCount 重复次数.
	 * @param repeatInterval 重复间隔(分钟)
	 * @param startTime 开始日期,如果为null则使用当前日期作为开始时间.
	 * @param endTime 截止日期、如果为null则Plan永远不会失效.
	 */
	public static Plan getDailyPlan(int hour, int minute, int second,
			int repeatCount, int repeatInterval, Date startTime, Date endTime)
	{
		// A non-positive count or interval means no repetition within the day, so the plain daily
		// overload is used with the same dates.
		if(repeatCount<=0||repeatInterval<=0)
		{
			return getDailyPlan(hour, minute, second, startTime,endTime);
		}
		if (startTime == null)
		{
			startTime = getCurrentTime();
		}
		Trigger tr = null;
		java.util.Calendar t = java.util.Calendar.getInstance();
		t.setTime(startTime);
		t.set(java.util.Calendar.HOUR_OF_DAY, hour);
		t.set(java.util.Calendar.MINUTE, minute);
		t.set(java.util.Calendar.SECOND, second);
		t.set(java.util.Calendar.MILLISECOND,0);
		
		// e is the day's last firing, repeatCount intervals after t. With 08:00, count 4 and
		// interval 30, e is 10:00 and the firings are 08:00, 08:30, 09:00, 09:30 and 10:00.
		java.util.Calendar e=(java.util.Calendar)t.clone();
		e.add(java.util.Calendar.MINUTE,repeatInterval*repeatCount);
		
		// bs and es widen that window by one second on each side, so the exclusion ranges built
		// from them stop short of the first and last firing.
		java.util.Calendar bs=(java.util.Calendar)t.clone();
		java.util.Calendar es=(java.util.Calendar)e.clone();
		bs.add(java.util.Calendar.SECOND,-1);
		es.add(java.util.Calendar.SECOND, 1);

		// the description keeps the given end date
		Date endDate=endTime;
		if (endTime != null)
		{
			java.util.Calendar j = java.util.Calendar.getInstance();
			j.setTime(endTime);
			j.set(java.util.Calendar.HOUR_OF_DAY, hour);
			j.set(java.util.Calendar.MINUTE, minute);
			j.set(java.util.Calendar.SECOND, second);
			j.set(java.util.Calendar.MILLISECOND,0);
			// On the end date the whole burst has to run, so the end is pushed one second past
			// that day's last firing.
			j.add(java.util.Calendar.MINUTE, repeatCount*repeatInterval);
			j.add(java.util.Calendar.SECOND, 1);
			endTime = j.getTime();
		}
		
		// A repeat of interval minutes lands on the same clock times every day only when 1440 is a
		// multiple of it. For example, 30 divides 1440, but 7 leaves a remainder of 5, so a
		// 7-minute repeat would miss the start time the next day.
		boolean sameDay=(0==(MIN_DAY%repeatInterval));
		if(sameDay)
		{
			// Divisible case: fire every interval and let the window calendar remove the firings
			// outside the daily burst.
			tr = new SimpleTrigger("t", "g", t.getTime(), endTime,
						SimpleTrigger.REPEAT_INDEFINITELY, MS_MINUTE*repeatInterval);
		}
		else
		{
			// Otherwise fire every minute from t; the gap calendars built below then remove every
			// firing except the intended ones.
			tr = new SimpleTrigger("t", "g", t.getTime(), endTime,
					SimpleTrigger.REPEAT_INDEFINITELY, MS_MINUTE);
		}
		//# 做一个每天都用的组合
		DailyCalendar cal=null;
		// Only hours are compared. If bs's hour is not after es's hour, the burst stays within one
		// day, so two ranges are excluded: midnight to bs, and es to 23:59:59, with the second
		// calendar based on the first.
		if(bs.get(java.util.Calendar.HOUR_OF_DAY)<=es.get(java.util.Calendar.HOUR_OF_DAY))
		{
			DailyCalendar cal1=getDailyCalendar(0, 0, 0, bs.get(java.util.Calendar.HOUR_OF_DAY), 
					bs.get(java.util.Calendar.MINUTE), bs.get(java.util.Calendar.SECOND));
			cal=getDailyCalendar(es.get(java.util.Calendar.HOUR_OF_DAY),
					es.get(java.util.Calendar.MINUTE),es.get(java.util.Calendar.SECOND),
					23, 59, 59);
			cal.setBaseCalendar(cal1);
		}
		else
		{
			// Otherwise the burst crosses midnight, and only the gap from es to the next day's bs
			// is excluded.
			cal=getDailyCalendar(es.get(java.util.Calendar.HOUR_OF_DAY),
					es.get(java.util.Calendar.MINUTE),es.get(java.util.Calendar.SECOND),
					bs.get(java.util.Calendar.HOUR_OF_DAY), bs.get(java.util.Calendar.MINUTE), bs.get(java.util.Calendar.SECOND));
		}

		if(!sameDay&&repeatInterval>1)
		{
			//间隔不能整除一天时触发器按分钟触发,每次执行之间的时间段只好单独排除
			java.util.Calendar sTime=(java.util.Calendar)t.clone();
			java.util.Calendar eTime=(java.util.Calendar)sTime.clone();
			// Each pass excludes the span from one second after a firing to one second before the
			// next. With t at 08:00, interval 7 and count 3, the gaps are 08:00:01–08:06:59,
			// 08:07:01–08:13:59 and 08:14:01–08:20:59, so the per-minute trigger keeps 08:00,
			// 08:07, 08:14 and 08:21.
			sTime.add(java.util.Calendar.SECOND, 1);
			eTime.add(java.util.Calendar.SECOND, repeatInterval*60-1);
			DailyCalendar ncal=null;
			for(int i=0;i<repeatCount;i++)
			{
				ncal=getDailyCalendar(sTime.get(java.util.Calendar.HOUR_OF_DAY), sTime.get(java.util.Calendar.MINUTE), 
						sTime.get(java.util.Calendar.SECOND), 
						eTime.get(java.util.Calendar.HOUR_OF_DAY),eTime.get(java.util.Calendar.MINUTE),eTime.get(java.util.Calendar.SECOND));
						// getDailyCalendar returns a calendar with its own base when a gap wraps
						// midnight. In that case the existing chain is hung below that base so
						// neither half is lost, and ncal becomes the new top of the chain.
						Calendar b=ncal.getBaseCalendar();
				if(b!=null)
				{
					b.setBaseCalendar(cal);
				}
				else
				{
					ncal.setBaseCalendar(cal);
				}
				cal=ncal;
				sTime.add(java.util.Calendar.MINUTE,repeatInterval);
				eTime.add(java.util.Calendar.MINUTE,repeatInterval);
			}
		}
		Plan plan = new Plan(tr);
		// The plan receives the top of the chain. Quartz checks a calendar together with its
		// bases, so a firing survives only if none of them excludes it.
		plan.setCalendar(cal);
		String d=null;
		if(endTime==null)
		{
			d=MessageFormat.format("D/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4},{5}", new Integer(hour), new Integer(
					minute), new Integer(second),startTime,new Integer(repeatCount),new Integer(repeatInterval));
		}
		else
		{
			d=MessageFormat.format("D/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4},{5}/{6,date,yyyy-MM-dd}", 
					new Integer(hour),new Integer(minute), new Integer(second),startTime,
					new Integer(repeatCount),new Integer(repeatInterval),endDate);
		}
		plan.setDesc(d);
		return plan;
	}
	/**
	 * Builds a DailyCalendar named "c" that excludes hour1:minute1:second1 through
	 * hour2:minute2:second2. When hour1 is greater than hour2 the range wraps midnight, so it is
	 * split into a late part up to 23:59:59 and an early part from midnight. The returned early
	 * part carries the late part as its base, and callers rely on that base when splicing chains.
	 */
	protected static DailyCalendar getDailyCalendar(int hour1,int minute1,int second1,
			int hour2,int minute2,int second2)
	{
		if(hour1<=hour2)
		{
			return new DailyCalendar("c",hour1,minute1,second1,0,
					hour2,minute2,second2,0);
		}
		else
		{
			DailyCalendar cal1=new DailyCalendar("c",hour1,minute1,second1,0,
				23, 59, 59,0);
			DailyCalendar cal=new DailyCalendar("c",
					0,0,0,0,hour2,minute2,second2,0);
			cal.setBaseCalendar(cal1);
			return cal;
		}

	}

	/**
	 * 作成一个 W格式的计划任务(每天一回,每周特定日期)
	 * 
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 * @param weekDays 一周中的哪些天执行(1-7意味着周一到周日)
	 */
	public static Plan getWeeklyPlan(int hour, int minute, int second,
			int[] weekDays)
	{
		return getWeeklyPlan(hour, minute, second, weekDays, null, null);
	}

	/**
	 * 作成一个 W格式的计划任务(每天一回,每周特定日期)
	 * 
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 * @param weekDays 一周中的哪些天执行
	 * @param startTime 开始日期,如果为null则使用当前日期作为开始时间.
	 * @param endTime 截止日期、如果为null则Plan永远不会失效.
	 */
	public static Plan getWeeklyPlan(int hour, int minute, int second,
			int[] weekDays, Date startTime, Date endTime)
	{
		if (startTime == null)
		{
			startTime = getCurrentTime();
		}
		// The trigger and any burst calendars come from the daily plan. Only the description is
		// replaced, and the weekday filter is stacked on afterwards.
		Plan plan = Plan.getDailyPlan(hour, minute, second, startTime, endTime);
		String d=null;
		if(endTime==null)
		{
			d=MessageFormat.format("W/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4}", 
					new Integer(hour),new Integer(minute),new Integer(second),startTime,getString(weekDays));
		}
		else
		{//W/HH:MM:SS/YYYY-MM-DD/weekdays//YYYY-MM-DD
			// The placeholders are out of numeric order: {5} is the weekday list and {4} the end
			// date. This gives the 'weekdays//end' layout that getFromString reads as six parts.
			d=MessageFormat.format("W/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{5}//{4,date,yyyy-MM-dd}",
					new Integer(hour),new Integer(minute),new Integer(second),startTime,endTime,getString(weekDays));
		}
		plan.setDesc(d);
		return wrapWeeklyPlan(plan,weekDays);
	}

  /**
   * 作成一个 W格式的计划任务(每周特定日期)
   * @param hour 小时
   * @param minute 分钟
   * @param second 秒
   * @param repeatCount 重复次数
   * @param repeatInterval 重复间隔(分钟)
   * @param weekDays 一周中的哪些天执行
   */
  public static Plan getWeeklyPlan(int hour, int minute, int second,
			int repeatCount,int repeatInterval,
			int[] weekDays,Date startTime, Date endTime)
	  {
		  if (startTime == null)
		  {
		   startTime = getCurrentTime();
		  }
		  // The repeating daily overload already falls back to a plain daily plan for a
		  // non-positive count or interval, and the descriptions below mirror that same check.
		  Plan plan = Plan.getDailyPlan(hour, minute, second, repeatCount, repeatInterval, startTime, endTime);
		  String d=null;
		  if(endTime==null)
			{
			// split drops the trailing '/', so this text parses back as the five-part W form.
			if(repeatCount>0&&repeatInterval>0)
			{
				//W/HH:MM:SS/YYYY-MM-DD/weekdays/repeatCount,interval/
				d=MessageFormat.format("W/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4}/{5},{6}/",
			   new Integer(hour),new Integer(minute),new Integer(second),startTime,getString(weekDays),
			   new Integer(repeatCount),new Integer(repeatInterval)); 
			}
			else
			{
				d=MessageFormat.format("W/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4}", 
						new Integer(hour),new Integer(minute),new Integer(second),startTime,getString(weekDays));
			}
		  }
		  else
		  {//W/HH:MM:SS/YYYY-MM-DD/weekdays/repeatCount,interval/YYYY-MM-DD
			if(repeatCount>0&&repeatInterval>0)
			{ 
			d=MessageFormat.format("W/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{5}/{6},{7}/{4,date,yyyy-MM-dd}",
			   new Integer(hour),new Integer(minute),new Integer(second),startTime,endTime,getString(weekDays),
			   new Integer(repeatCount),new Integer(repeatInterval));
			}
			else
			{
			   d=MessageFormat.format("W/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{5}//{4,date,yyyy-MM-dd}",
					new Integer(hour),new Integer(minute),new Integer(second),startTime,endTime,getString(weekDays));
			}
		   }

		  plan.setDesc(d);
		  return wrapWeeklyPlan(plan,weekDays);
	  }
  /**
   * Stacks a WeeklyCalendar on the plan's current calendar (null for a plain daily plan) that
   * excludes every weekday except those listed. It then makes that calendar the plan's calendar.
   */
  protected static Plan wrapWeeklyPlan(Plan plan,int weekDays[])
  {
 	 // Maps weekday numbers to java.util.Calendar constants: 1 to 6 are Monday to Saturday, and 0
 	 // and 7 are both Sunday. weekDays[i]%8 sends 8 to Sunday, while a negative value throws
 	 // ArrayIndexOutOfBoundsException.
 	 int[] wdmap=new int[]{java.util.Calendar.SUNDAY,java.util.Calendar.MONDAY,
		java.util.Calendar.TUESDAY,java.util.Calendar.WEDNESDAY,java.util.Calendar.THURSDAY,
		java.util.Calendar.FRIDAY,java.util.Calendar.SATURDAY,java.util.Calendar.SUNDAY};
 	 WeeklyCalendar cal=new WeeklyCalendar();
 	 cal.setBaseCalendar(plan.getCalendar());
 	 // Indexed by the constants SUNDAY (1) to SATURDAY (7), with index 0 unused; true means
 	 // excluded. For example, {1,5} clears MONDAY (2) and FRIDAY (6), leaving only Mondays and
 	 // Fridays.
 	 boolean[] days=new boolean[8];
 	 Arrays.fill(days,true);
 	 //整一个排除日历
 	 for(int i=0;i<weekDays.length;i++)
 		days[wdmap[weekDays[i]%8]]=false;
 	 cal.setDaysExcluded(days);
 	 plan.setCalendar(cal);
 	 return plan;
  }
	// 月份天数
	private static final int DAY_OF_MONTH=31;
	
  public static Plan getMonthlyPlan(int hour, int minute, int second,
   int[] monthDays,int[] months)
  {
  	return getMonthlyPlan(hour, minute, second, monthDays, months, null, null);
  }
	/**
	 * 作成一个 M格式的计划任务(每天一回，每个月特定日期)
	 * 
	 * @param hour
	 * @param minute
	 * @param second
	 * @param monthDays 每个月的哪几天
	 * @param months 哪几个月1-12
	 */
	public static Plan getMonthlyPlan(int hour, int minute, int second,
    int[] monthDays,int[] months,Date startTime,Date endTime)
  {
  	if (startTime == null)
		{
			startTime = getCurrentTime();
		}
		// Same layering as the weekly plan: the daily trigger is reused, and wrapMonthlyPlan adds
		// the day and month filters.
		Plan plan = Plan.getDailyPlan(hour, minute, second, startTime, endTime);
		String d=null;
		if(endTime==null)
		{
			d=MessageFormat.format("M/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4}", 
					new Integer(hour),new Integer(minute),new Integer(second),startTime,getMonthString(monthDays,months));
		}
		else
		{//M/HH:MM:SS/YYYY-MM-DD/monthdays:months//YYYY-MM-DD
			d=MessageFormat.format("M/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{5}//{4,date,yyyy-MM-dd}",
					new Integer(hour),new Integer(minute),
					new Integer(second),startTime,endTime,getMonthString(monthDays, months));
		}
		plan.setDesc(d);
		return wrapMonthlyPlan(plan, monthDays, months);
	}  
	/**
	 * 作成一个 M格式的计划任务(每个月特定日期)
	 * @param hour
	 * @param minute
	 * @param second
	 * @param repeatCount 重复次数
	 * @param repeatInterval 重复间隔（分钟）
	 * @param monthDays 每个月的哪几天
	 * @param months 哪几个月1-12
	 */
  public static Plan getMonthlyPlan(int hour, int minute, int second,
			int repeatCount,int repeatInterval,
			int[] monthDays,int[] months,Date startTime, Date endTime)
	{
  	if (startTime == null)
		{
			startTime = getCurrentTime();
		}
		// The repeating daily overload supplies the trigger and burst calendars, and the month
		// filters are stacked above them.
		Plan plan = Plan.getDailyPlan(hour, minute, second, repeatCount,repeatInterval,startTime, endTime);
		String d=null;
		if(endTime==null)
		{
			//M/HH:MM:SS/YYYY-MM-DD/monthdays:months/repeatCount,interval/
			if(repeatCount>0&&repeatInterval>0)
			{
				d=MessageFormat.format("M/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4}/{5},{6}/",
				new Integer(hour),new Integer(minute),new Integer(second),startTime,getMonthString(monthDays,months),
			   new Integer(repeatCount),new Integer(repeatInterval)); 
			}
			else
			{
				d=MessageFormat.format("M/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{4}", 
						new Integer(hour),new Integer(minute),new Integer(second),startTime,getMonthString(monthDays,months));
			}
		}
		else
		{
		//M/HH:MM:SS/YYYY-MM-DD/monthdays:months/repeatCount,interval/YYYY-MM-DD
			if(repeatCount>0&&repeatInterval>0)
			{ 
			d=MessageFormat.format("M/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{5}/{6},{7}/{4,date,yyyy-MM-dd}",
			   new Integer(hour),new Integer(minute),new Integer(second),startTime,endTime,getMonthString(monthDays,months),
			   new Integer(repeatCount),new Integer(repeatInterval));
			}
			else
			{
			  d=MessageFormat.format("M/{0,number,00}:{1,number,00}:{2,number,00}/{3,date,yyyy-MM-dd}/{5}//{4,date,yyyy-MM-dd}",
					new Integer(hour),new Integer(minute),
					new Integer(second),startTime,endTime,getMonthString(monthDays, months));
			}
		}
		plan.setDesc(d);
		return wrapMonthlyPlan(plan, monthDays, months);
	}
  
  /**
   * Stacks a MonthlyCalendar that excludes every day of the month except monthdays. If months are
   * given, it adds a CronCalendar above that excludes the unlisted months. The top calendar
   * becomes the plan's calendar.
   */
  protected static Plan wrapMonthlyPlan(Plan plan,int[] monthdays,int[] months)
  {
	  MonthlyCalendar cal =new MonthlyCalendar();
	  cal.setBaseCalendar(plan.getCalendar());
		
	  // One slot per day, at index day-1. A day outside 1 to 31 throws
	  // ArrayIndexOutOfBoundsException, and a listed 31 simply never occurs in shorter months.
	  boolean[] days=new boolean[DAY_OF_MONTH];
	  Arrays.fill(days, true);
	  int i=0;
	  for(i=0;i<monthdays.length;i++)
	  {
		  days[monthdays[i]-1]=false;
	  }
	  cal.setDaysExcluded(days);
	  Calendar cal2=cal;
	  // monthMask ends up true for each month to exclude. (months[i]-1)%12 sends 13 to January,
	  // while 0 or less gives a negative index and throws.
	  boolean[] monthMask=new boolean[12];
	  Arrays.fill(monthMask,true);
	  if(months!=null&&months.length>0)
	  {
		for(i=0;i<months.length;i++)
			monthMask[(months[i]-1)%12]=false;
		// Builds the 1-based list of excluded months. For example, months {1,6} gives
		// '2,3,4,5,7,8,9,10,11,12'.
		StringBuffer sb=new StringBuffer();
		for(i=0;i<monthMask.length;i++)
		{
			if(monthMask[i])
			{
				if(sb.length()>0)
					sb.append(",");
				sb.append(i+1);
			}
		}
		// If the CronCalendar constructor throws, the exception is dropped and cal2 stays the
		// MonthlyCalendar, so the plan then has no month filter.
		try
		{
			// The expression matches every second of the excluded months (fields: second, minute,
			// hour, day-of-month, month, day-of-week, year), and CronCalendar excludes the
			// instants it matches.
			CronCalendar cal1=new CronCalendar("cc",
					new StringBuffer().append("* * * * ").append(sb.toString())
					.append(" ? *").toString());
			cal1.setBaseCalendar(cal);
			cal2=cal1;
		}
		catch(Exception ee){};
  	}
	plan.setCalendar(cal2);
	return plan;
  }
  
	/**
	 * 作成一个 O格式的计划任务(执行一次 Oneshot)
	 * @param year 年
	 * @param month 月
	 * @param date 日
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 */
  public static Plan getOneShotPlan(int year,int month,int date,
    int hour, int minute, int second)
  {
  	  java.util.Calendar t = java.util.Calendar.getInstance();
		  // month is 1-based here and is shifted to Calendar's zero-based month. Out-of-range
		  // values roll over under the default lenient Calendar.
		  t.set(year,month-1,date,hour,minute,second);
		  t.set(java.util.Calendar.MILLISECOND,0);
		  // Fires once at that instant, with no calendar.
		  Trigger tr = new SimpleTrigger("t", "g", t.getTime());
		  Plan plan=new Plan(tr);
		  String d=MessageFormat.format("O/{0,number,00}:{1,number,00}:{2,number,00}/{3,number,0000}-{4,number,00}-{5,number,00}", 
				  new Integer(hour),new Integer(minute),
					new Integer(second),new Integer(year),new Integer(month),new Integer(date));
		  plan.setDesc(d);
		  return plan;
  }
  
	/**
	 * 作成一个 O格式的计划任务(执行多次 Oneshot)
	 * @param year 年
	 * @param month 月
	 * @param date 日
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
         * @param repeatCount 重复次数
	 * @param repeatInterval 重复间隔(分钟)
	 */  
  public static Plan getOneShotPlan(int year,int month,int date,
	    int hour, int minute, int second,int repeatCount,int repeatInterval)
	  {
	  	  java.util.Calendar t = java.util.Calendar.getInstance();
		  t.set(year,month-1,date,hour,minute,second);
		  t.set(java.util.Calendar.MILLISECOND,0);
		  // Quartz's repeatCount counts firings after the first, so the plan fires repeatCount+1
		  // times, repeatInterval minutes apart, with no end time.
		  Trigger tr = new SimpleTrigger("t", "g", t.getTime(),null,
				  repeatCount,MS_MINUTE*repeatInterval);
		  Plan plan=new Plan(tr);
		 String d=MessageFormat.format("O/{0,number,00}:{1,number,00}:{2,number,00}/{3,number,0000}-{4,number,00}-{5,number,00}/{6},{7}", 
				  new Integer(hour),new Integer(minute),
					new Integer(second),new Integer(year),new Integer(month),new Integer(date),
					new Integer(repeatCount),new Integer(repeatInterval));	
		  plan.setDesc(d);
		  return plan;	  
	  }
  
	/**
	 * 作成一个 O格式的计划任务(执行一次 Oneshot)
	 * @param shotTime 执行时间
	 */  
  public static Plan getOneShotPlan(Date shotTime)
  {
		Trigger tr = new SimpleTrigger("t", "g", shotTime);
		Plan plan=new Plan(tr);
		// The description keeps whole seconds only, so any milliseconds in shotTime are lost when
		// the plan is rebuilt from its text.
		String d=MessageFormat.format("O/{0,date,HH:mm:ss}/{1,date,yyyy-MM-dd}",shotTime,shotTime);
		plan.setDesc(d);
		return plan;
  }
  
	/**
	 * 作成一个 O格式的计划任务(执行多次 Oneshot)
	 * @param shotTime 执行时间
	 * @param repeatCount 重复次数
	 * @param repeatInterval 重复间隔(分钟)
	 */  
  public static Plan getOneShotPlan(Date shotTime,int repeatCount,int repeatInterval)
  {
	  Trigger tr = new SimpleTrigger("t", "g", shotTime,null,
			  repeatCount,MS_MINUTE*repeatInterval);
	  Plan plan=new Plan(tr);
	  String d=MessageFormat.format("O/{0,date,HH:mm:ss}/{1,date,yyyy-MM-dd}/{2},{3}",shotTime,shotTime,
			  new Integer(repeatCount),new Integer(repeatInterval));
	  plan.setDesc(d);
	  return plan;	  
  }
  

	/**
	 * 86,400,000 ms; the int product fits before it is widened to long.
	 */
	private static final long MS_DAY = 1000 * 60 * 60 * 24;
	private static final long MS_MINUTE=1000 * 60;
	/**
	 * Minutes per day, used to test whether an interval divides a day evenly.
	 */
	private static final long MIN_DAY=60*24;
	
	/**
	 * 
	 * @param trigger 触发器
	 */
	private Plan(Trigger trigger)
	{
		// Only the static factories construct plans; they set the description and calendar
		// afterwards.
		_trigger = trigger;
	}
	/**
	 * Replaces the whole chain. The wrap methods pass a new calendar whose base is the previous
	 * one.
	 */
	void setCalendar(Calendar cal)
	{
		this._cal=cal;
	}
	private Trigger _trigger;

	public Trigger getTrigger()
	{
		return _trigger;
	}

	/**
	 * Stays null for plain daily and one-shot plans, meaning no instant is excluded.
	 */
	private Calendar _cal = null;
	public Calendar getCalendar()
	{
		return _cal;
	}

	/**
	 * Joins the values with commas and no spaces, the form getIntArray parses.
	 */
	private static String getString(int[] ii)
	{
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<ii.length;i++)
		{
			sb.append(new Integer(ii[i]));
			if(i+1<ii.length)
			{
				sb.append(",");
			}
		}
		return sb.toString();
	}
	/**
	 * Produces 'monthdays' or 'monthdays:months', the forms getMonthDayArray and getMonthArray
	 * split.
	 */
	private static String getMonthString(int[]dd,int[]mm)
	{
		StringBuffer sb=new StringBuffer(getString(dd));
		if(mm!=null&&mm.length>0)
		{
			String m=getString(mm);
			sb.append(":");
			sb.append(m);
		}
		return sb.toString();
	}
	/**
	 * 解析每个参数并打印计划的前100次触发时间
	 * @param args 计划描述字符串
	 */
	public static void main(String[] args) throws Exception
	{
		for(int i=0;i<args.length;i++)
		{
			System.out.println(args[i]);
			Plan plan = Plan.getFromString(args[i]);
			if(plan==null)
			{
				System.out.println("unknown plan form");
				continue;
			}
			// The calendar is passed along so that excluded instants are left out.
			// computeFireTimes returns at most 100 times.
			List ls=TriggerUtils.computeFireTimes(plan.getTrigger(),
					plan.getCalendar(),100);
			System.out.println(ls);
		}
	}
}
