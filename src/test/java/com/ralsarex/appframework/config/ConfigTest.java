/*
 * Tests two configuration readers: a properties file in a temporary location that is read,
 * extended and saved, and a text resource where the first entry for a key wins.
 */
package com.ralsarex.appframework.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ConfigTest
{
    @Test
    public void propertiesFileReadAndSave() throws Exception
    {
        File file = File.createTempFile("config", ".properties");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write("a/b=1\n");
        writer.close();

        PropertiesConfig config = new PropertiesConfig(file);
        assertEquals("1", config.getProperty("a/b"));
        config.setProperty("c", "2");
        config.save();
        PropertiesConfig again = new PropertiesConfig(file);
        assertEquals("2", again.getProperty("c"));
        // After the save both keys are present, and getProperties returns both for the prefix
        // ignored, which neither key starts with.
        assertEquals(2, again.getProperties("ignored").size());
        assertNull(again.getElements("x"));
    }

    @Test
    public void textFileFirstMatchWins() throws Exception
    {
        TEXTConfig config = new TEXTConfig("test-text.txt");
        assertEquals("first", config.getProperty("name"));
        assertEquals("a=b", config.getProperty("path"));
        assertNull(config.getProperty("none"));
        // getElements on the text reader returns four items, unlike the properties reader above,
        // which returns null.
        assertEquals(4, config.getElements("x").size());
    }
}
