/*
 * Checks Plan's text format by computing the first fire times of the Quartz trigger and calendar
 * that each plan string builds. A string reads type/start time/start date, then optional parts: a
 * day list for W and M (days:months for M), a count,interval pair and an end date. The types are D
 * daily, W weekly, M monthly and O one shot, and a malformed string gives null.
 */
package com.ralsarex.appframework.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.quartz.TriggerUtils;

public class PlanTest
{
	/** the first n fire times of a plan string, as yyyy-MM-dd HH:mm text */
	static String fires(String desc, int n)
	{
		// TriggerUtils.computeFireTimes lists up to n times from the trigger, skipping those the
		// calendar excludes; a plan that ends earlier yields fewer, so an n above the real count
		// checks the end.
		Plan plan = Plan.getFromString(desc);
		List times = TriggerUtils.computeFireTimes(plan.getTrigger(), plan.getCalendar(), n);
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < times.size(); i++)
		{
			sb.append(i == 0 ? "" : ",").append(f.format((Date) times.get(i)));
		}
		return sb.toString();
	}

	@Test
	public void dailyForms()
	{
		assertEquals("2030-01-01 08:30,2030-01-02 08:30,2030-01-03 08:30", fires("D/08:30:00/2030-01-01", 3));
		// end date: the fire on the end date is the last one
		assertEquals("2030-01-01 08:30,2030-01-02 08:30,2030-01-03 08:30", fires("D/08:30:00/2030-01-01//2030-01-03", 10));
		// count,interval that divides a day: start plus count intervals, the last one included
		assertEquals("2030-01-01 08:00,2030-01-01 08:20,2030-01-01 08:40,2030-01-01 09:00,2030-01-02 08:00",
				fires("D/08:00:00/2030-01-01/3,20", 5));
		// an interval that does not divide a day steps by minutes with the gaps excluded
		assertEquals("2030-01-01 08:00,2030-01-01 08:07,2030-01-01 08:14,2030-01-02 08:00",
				fires("D/08:00:00/2030-01-01/2,7", 4));
		// a window past midnight
		assertEquals("2030-01-01 23:50,2030-01-01 23:57,2030-01-02 00:04,2030-01-02 23:50",
				fires("D/23:50:00/2030-01-01/2,7", 4));
		// Count 1 with interval 30 gives the start plus one more fire each day, on both days up to
		// the end date, and nothing after it even with n = 10.
		assertEquals("2030-01-01 08:00,2030-01-01 08:30,2030-01-02 08:00,2030-01-02 08:30",
				fires("D/08:00:00/2030-01-01/1,30/2030-01-02", 10));
	}

	@Test
	public void weeklyAndMonthlyExcludeOtherDays()
	{
		// 2030-01-01 is a Tuesday; 1 = Monday, 3 = Wednesday
		assertEquals("2030-01-02 09:00,2030-01-07 09:00,2030-01-09 09:00", fires("W/09:00:00/2030-01-01/1,3/", 3));
		// Day 7 is Sunday; the end date is itself a Sunday and still fires.
		assertEquals("2030-01-06 09:00,2030-01-13 09:00", fires("W/09:00:00/2030-01-01/7//2030-01-13", 10));
		// Wednesday with count 2 and interval 30 fires three times a day, and the Wednesday end
		// date keeps all three.
		assertEquals("2030-01-02 09:00,2030-01-02 09:30,2030-01-02 10:00,2030-01-09 09:00,2030-01-09 09:30,2030-01-09 10:00",
				fires("W/09:00:00/2030-01-01/3/2,30/2030-01-09", 20));
		// days 15 and 31 of February and March only
		assertEquals("2030-02-15 10:00,2030-03-15 10:00,2030-03-31 10:00,2031-02-15 10:00",
				fires("M/10:00:00/2030-01-01/15,31:2,3/", 4));
		// no month part: every month
		assertEquals("2030-01-31 10:00,2030-03-31 10:00", fires("M/10:00:00/2030-01-01/31//2030-04-29", 10));
		// Day 15 with count 1 and interval 30 fires twice in the first month; n = 3 cuts the list
		// after the first fire of the next month.
		assertEquals("2030-01-15 10:00,2030-01-15 10:30,2030-02-15 10:00", fires("M/10:00:00/2030-01-01/15/1,30/2030-02-15", 3));
	}

	@Test
	public void oneShotForms()
	{
		assertEquals("2030-05-06 12:00", fires("O/12:00:00/2030-05-06", 10));
		// Count 2 with interval 10 adds two fires after the start: 12:00, then 12:10 and 12:20.
		assertEquals("2030-05-06 12:00,2030-05-06 12:10,2030-05-06 12:20", fires("O/12:00:00/2030-05-06/2,10", 10));
	}

	@Test
	public void descriptionsAndUnknownForms()
	{
		String[] forms = { "D/08:30:00/2030-01-01", "D/08:00:00/2030-01-01/3,20", "D/08:30:00/2030-01-01//2030-01-03",
				"W/09:00:00/2030-01-01/1,3", "M/10:00:00/2030-01-01/15,31:2,3", "O/12:00:00/2030-05-06/2,10" };
		for(int i = 0; i < forms.length; i++)
		{
			// toString rebuilds each of these strings exactly as they were given.
			assertEquals(forms[i], Plan.getFromString(forms[i]).toString());
		}
		// An unknown type letter, a missing start date, and an end date on a one-shot plan all
		// give null instead of throwing.
		assertNull(Plan.getFromString("X/08:00:00/2030-01-01"));
		assertNull(Plan.getFromString("D/08:00:00"));
		assertNull(Plan.getFromString("O/12:00:00/2030-05-06/2,10/2030-06-01"));
	}

	@Test
	public void commandLinePrintsFireTimes() throws Exception
	{
		// Plan.main prints to System.out, so output goes to a buffer and the old stream is
		// restored in finally even if main throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			Plan.main(new String[] { "O/12:00:00/2030-05-06/1,10" });
		}
		finally
		{
			System.setOut(old);
		}
		String text = out.toString();
		assertTrue(text, text.startsWith("O/12:00:00/2030-05-06/1,10"));
		// The plan string is printed first; count 1 with interval 10 gives 12:10 but no 12:20.
		assertTrue(text, text.indexOf("12:10:00") > 0 && text.indexOf("12:20:00") < 0);
	}
}
