/*
 * Puts a value into the cache named COM_STATIC_COLLECT, reads it back through getValue and removes
 * it; after that the key gives null, and so does an unknown cache name.
 */
package com.ralsarex.appframework.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest
{
    @Test
    public void putGetRemove() throws Exception
    {
        ICache cache = EHCacheManager.getInstance().getCache("COM_STATIC_COLLECT");
        cache.put("cache-test", "value");
        assertEquals("value", cache.get("cache-test").getValue());
        assertTrue(cache.remove("cache-test"));
        assertNull(cache.get("cache-test"));
        assertNull(EHCacheManager.getInstance().getCache("NO_SUCH_CACHE"));
    }
}
