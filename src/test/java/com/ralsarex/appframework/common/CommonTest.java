/*
 * Tests the Common singleton against the test configuration: property lookup with and without
 * defaults, date and number formatting, amounts written in Chinese, reflective bean calls and the
 * error overloads.
 */
package com.ralsarex.appframework.common;

import static org.junit.Assert.*;

import com.ralsarex.appframework.data.DataMap;
import com.ralsarex.appframework.data.IData;

import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Test;

public class CommonTest
{
    private final Common common = Common.getInstance();

    /** A bean that callBean finds by the runtime type of a null-typed argument. */
    public static class Bean
    {
        public String join(String a, IData b)
        {
            return a + b.get("k");
        }

        public String fail(String a, IData b) throws Exception
        {
            throw new IllegalStateException("bean " + a);
        }
    }

    @Test
    public void configLookup() throws Exception
    {
        // Expects the test configuration to set project/uploadpath to target/upload; getConfig
        // returns the same value and falls back to its default only for a missing key.
        assertEquals("target/upload", common.getProperty("project/uploadpath"));
        assertNull(common.getProperty("no/such/key"));
        assertEquals("def", common.getProperty("no/such/key", "def"));
        assertEquals("target/upload", common.getConfig("project/uploadpath", "def"));
        assertEquals("def", common.getConfig("no/such/key", "def"));

        // only the direct children of the prefix, keyed by their last segment
        IData navbar = common.getProperties("globar/navbar");
        assertEquals(2, navbar.size());
        assertEquals("10", navbar.get("pagesize"));
        // Asking for globar itself yields nothing, so entries one level deeper, under
        // globar/navbar, are not collected.
        assertEquals(0, common.getProperties("globar").size());
    }

    @Test
    public void timeFormats() throws Exception
    {
        assertTrue(common.getSysTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(common.getSysDate().matches("\\d{4}-\\d\\d-\\d\\d"));
        // Input is accepted in compact or dashed form and reformatted to the pattern; a
        // minute-precision time such as 07:08 gains 00 seconds.
        assertEquals("2024-03-05", common.decodeTimestamp("yyyy-MM-dd", "20240305"));
        assertEquals("20240305", common.decodeTimestamp("yyyyMMdd", "2024-03-05"));
        assertEquals("2024-03-05 07:08:00", common.decodeTimestamp("yyyy-MM-dd HH:mm:ss", "2024-03-05 07:08"));
        assertEquals("07:08:09", common.decodeTimestamp("HH:mm:ss", "2024-03-05 07:08:09"));
        assertEquals("2024/03/05", common.decodeTimestamp("yyyy/MM/dd", Timestamp.valueOf("2024-03-05 10:00:00")));
        try
        {
            // Month 13 must be refused rather than rolled over into a valid date.
            common.decodeTimestamp("yyyy-MM-dd", "2024-13-45");
            fail("an invalid date is refused");
        }
        catch (Exception expected)
        {
        }
    }

    @Test
    public void numbersAndText() throws Exception
    {
        assertEquals("1,234.50", common.formatDecimal("#,##0.00", 1234.5));
        assertEquals("壹仟贰佰叁拾肆元伍角陆分", common.toChineseMoney("1234.56"));
        // 100010 puts the 零 filler between the 万 group and 壹拾; 100000001.05 uses it for the empty
        // groups under 亿 and for the empty 角 place.
        assertEquals("壹拾万零壹拾元整", common.toChineseMoney("100010"));
        assertEquals("壹亿零壹元零伍分", common.toChineseMoney("100000001.05"));
        assertEquals("零元整", common.toChineseMoney("0"));
        assertEquals("a|b", common.getStrByArray(new String[] { "a", "b" }));
        // getValues turns null into an empty array, returns a String[] as the same instance, and
        // wraps any other object as a one-element array of its string form.
        assertEquals(0, common.getValues(null).length);
        String[] values = { "x", "y" };
        assertSame(values, common.getValues(values));
        assertTrue(Arrays.equals(new String[] { "5" }, common.getValues(new Integer(5))));
        // Each ASCII character counts one and each Chinese character two, so "ab中文" measures 2 + 4
        // = 6.
        assertEquals(6, common.getCharLength("ab中文"));
        assertTrue(Common.getStackTrace(new Exception("boom"), 20).length() <= 20);
    }

    @Test
    public void callBean() throws Exception
    {
        IData data = new DataMap();
        data.put("k", "v");
        // A null entry in the type array takes the type from the argument, here String, so
        // join(String, IData) is found.
        assertEquals("av", common.callBean(Bean.class.getName(), "join", new Object[] { "a", data },
                new Class[] { null, IData.class }));
        try
        {
            common.callBean(Bean.class.getName(), "fail", new Object[] { "a", data }, new Class[] { null, IData.class });
            fail("the bean's own exception comes through");
        }
        catch (IllegalStateException e)
        {
            // The bean's own exception reaches the caller itself, not wrapped by the reflective
            // call.
            assertEquals("bean a", e.getMessage());
        }
        try
        {
            // With an Integer as the first argument no join(Integer, IData) exists, so the lookup
            // fails with NoSuchMethodException.
            common.callBean(Bean.class.getName(), "join", new Object[] { new Integer(1), data }, new Class[] { null, IData.class });
            fail("no method for an Integer");
        }
        catch (NoSuchMethodException expected)
        {
        }
    }

    @Test
    public void errorOverloads()
    {
        // The Exception overload only logs; the String overloads throw a RuntimeException that
        // keeps the message and, in the two-argument form, the given cause.
        common.error(new Exception("logged only"));
        try
        {
            common.error("stop");
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals("stop", e.getMessage());
        }
        Exception cause = new Exception("cause");
        try
        {
            common.error("wrapped", cause);
            fail();
        }
        catch (RuntimeException e)
        {
            assertSame(cause, e.getCause());
        }
    }
}
