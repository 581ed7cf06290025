/*
 * Fills a cache of capacity 10, reads k0 to k7 again, then puts one more. The unread k8 and k9
 * must go, which leaves 10 - 2 + 1 = 9 entries.
 */
package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LruCacheTest
{
	@Test
	public void evictsTheLeastRecentlyUsedTenthWhenFull() throws Exception
	{
		LruCache cache = new LruCache(10);
		for (int i = 0; i < 10; i++)
		{
			cache.put("k" + i, Integer.valueOf(i));
		}
		Thread.sleep(5);
		for (int i = 0; i < 8; i++)
		{
			assertEquals(Integer.valueOf(i), cache.get("k" + i));
		}
		cache.put("k10", Integer.valueOf(10));
		assertEquals(9, cache.getSize());
		assertNull(cache.get("k8"));
		assertNull(cache.get("k9"));
		assertNotNull(cache.get("k0"));
		assertNotNull(cache.get("k10"));
	}
}
