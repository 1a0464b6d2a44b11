/*
 * Checks the expiry rules of Cache: a default lifetime from the constructor, a lifetime per entry
 * (-1 never expires), refreshing on read, and a cleanup timer that removes expired entries without
 * any read. Both tests use real sleeps, so the margins between lifetimes and sleeps keep them
 * stable.
 */
package com.elsatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheTest {

	@Test
	public void elementsExpireUnlessRefreshed() throws Exception {
		Cache<String, String> cache = new Cache<String, String>(200);
		cache.put("a", "1");
		cache.put("b", "2");
		// Calls made after about 120 and 320 ms of sleep check the 200 ms default lifetime.
		cache.put("forever", "3", -1);
		Thread.sleep(120);
		// Refreshing b with 400 ms at about 120 ms moves its expiry to about 520 ms, past the next
		// check at about 320 ms.
		assertEquals("2", cache.getAndRefresh("b", 400));
		Thread.sleep(200);
		assertNull(cache.getAndRefresh("a"));
		assertNull(cache.get("a"));
		assertEquals("2", cache.get("b"));
		assertEquals("3", cache.get("forever"));
		// Only b and forever remain, so reading the expired "a" also removed it from the map.
		assertEquals(2, cache.cacheMap.size());
		assertFalse(cache.refresh("a"));
	}

	@Test
	public void cleanupTimerDropsExpiredElements() throws Exception {
		long nonDaemons = Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).count();
		Cache<String, String> cache = new Cache<String, String>(50, 50);
		try {
			// the timer does not keep the JVM alive
			assertEquals(nonDaemons, Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).count());
			cache.put("a", "1");
			cache.put("b", "2", 5000);
			Thread.sleep(300);
			// After 300 ms, "a" (50 ms default) was removed by the timer without being read, while
			// "b" (5000 ms) remains.
			assertEquals(1, cache.cacheMap.size());
			assertEquals("2", cache.get("b"));
		} finally {
			cache.stopCleanupTimer();
		}
	}
}
