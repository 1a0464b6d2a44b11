package com.elsatix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * A simple cache mapping keys to values.
 * 
 *
 * @param <T> - the key type
 * @param <K> - the cache element type 
 */
public class Cache<T, K> {
	
	/**
	 * LOGGER
	 */
	private static final Logger logger = Logger.getLogger(Cache.class);

	// cache entry
	protected static class CacheElement<T> {
		long expiresOn;
		T element;
		
		public CacheElement(T element, long expireTime) {
			this.element = element;
			this.expiresOn = expireTime;
		}
	}
	
	// individual data
	HashMap<T, CacheElement<K>> cacheMap = new HashMap<T, CacheElement<K>>();
	long defaultTimeout = -1;
	Timer cleanupTimer;
	
	/**
	 * Default CTOR without cleanup - the cache elements must be 
	 * explicitly removed (via remove).
	 */
	public Cache() {
		super();
	}
	
	/**
	 * CTOR with default timeout setting for cache element
	 * @param defaultTimeout in ms
	 */
	public Cache(long defaultTimeout) {
		super();
		this.defaultTimeout = defaultTimeout;
	}
	
	/**
	 * CTOR with default timeout setting for cache element and
	 * implicit (asynchronous) cleanup (lookup + remove) in the 
	 * specified interval cleanupDelay. Note that this is especially 
	 * important to avoid memory leak (i.e. cache was stored but 
	 * never dropped).
	 * @param defaultTimeout in ms
	 * @param cleanupDelay in ms
	 */
	public Cache(long defaultTimeout, long cleanupDelay) {
		super();
		this.defaultTimeout = defaultTimeout;
		startCleanupTimer(cleanupDelay);
	}
	
	/**
	 * Add element to cache
	 * @param key
	 * @param element
	 * @param timeout in ms
	 */
	public void put(T key, K element, long timeout) {
		long expireTime = System.currentTimeMillis() + timeout;
		if (timeout < 0)
			expireTime = -1;
		synchronized (cacheMap) {
			cacheMap.put(key, new CacheElement<K>(element, expireTime));
		}
	}
	
	/**
	 * Add element to cache using the default timeout
	 * @param key
	 * @param element
	 */
	public void put(T key, K element) {
		put(key, element, defaultTimeout);
	}
	
	/**
	 * Explicitly remove element from cache
	 * @param key
	 */
	public void remove(T key) {
		synchronized (cacheMap) {
			cacheMap.remove(key);
		}
	}
	
	public void removeAll() {
		synchronized (cacheMap) {
			cacheMap.clear();
		}
	}
	
	/**
	 * Refresh element in cache
	 * @param key
	 * @param timeout in ms
	 * @return false if element is not in cache
	 */
	public boolean refresh(T key, long timeout) {
		CacheElement<K> res = null;
		synchronized (cacheMap) {
			res = cacheMap.get(key);
			// an expired element counts as gone, so it is not revived
			if (res == null || (res.expiresOn >= 0 && System.currentTimeMillis() >= res.expiresOn))
				return false;
			else
			if (timeout < 0)
				res.expiresOn = -1;
			else
				res.expiresOn = System.currentTimeMillis() + timeout;
			return true;
		}
	}
	
	/**
	 * Refresh element in cache
	 * @param key
	 * @return false if element is not in cache
	 */
	public boolean refresh(T key) {
		return refresh(key, defaultTimeout);
	}
	
	/**
	 * return element associated with key without
	 * adjusting the expire time (see getAndRefresh)
	 * @param key
	 * @return null if element is not in cache
	 */
	public K get(T key) {
		
		CacheElement<K> res = null;
		synchronized (cacheMap) {
			res = cacheMap.get(key);
			if (res == null)
				return null;
		}
		
		// valid if it never expires (negative expiry) or has not expired yet
		if (res.expiresOn < 0 || System.currentTimeMillis() < res.expiresOn)
			return res.element;
		
		logger.debug("Element " + key + " expired and gets removed from cache.");
		
		// element is cached, but not valid any more - move on and remove it, unless it was replaced meanwhile
		synchronized (cacheMap) {
			cacheMap.remove(key, res);
		}
		return null;
	}
	
	/**
	 * Get and refresh element in one step
	 * @param key
	 * @param timeout - timeout in ms
	 * @return null if element was not in cache
	 */
	public K getAndRefresh(T key, long timeout) {
		refresh(key, timeout);
		return get(key);
	}
	
	/**
	 * Get and refresh element in one step using the default timeout
	 * @param key
	 * @return null if element was not in cache
	 */
	public K getAndRefresh(T key) {
		return getAndRefresh(key, defaultTimeout);
	}
	
	/**
	 * @return the available elements - implicitly this will clean the cache from outdated elements
	 */
	public List<K> getAllElements() {
		List<K> res = new ArrayList<K>();
		List<T> keys = null;
		synchronized (cacheMap) {
			keys = new ArrayList<T>(cacheMap.keySet());
		}
		for (T key : keys) {
			K elm = get(key);
			if (elm != null)
				res.add(elm);
		}
		return res;
	}
	
	public List<T> getAllKeys() {
		List<T> res = new ArrayList<T>();
		List<T> keys = null;
		synchronized (cacheMap) {
			keys = new ArrayList<T>(cacheMap.keySet());
		}
		for (T key : keys) {
			K elm = get(key);
			if (elm != null)
				res.add(key);
		}
		return res;
	}
	
	public boolean isCached(T key) {
		return get(key) != null;
	}
	
	/**
	 * Starts a background task that removes expired cache elements 
	 * every delay ms from the cache map. A call 
	 * to this method when the timer is active replaces the 
	 * current cleanup timer.
	 * @param delay
	 */
	synchronized void startCleanupTimer(long delay) {
		stopCleanupTimer();
		// a daemon thread, so the timer does not keep the JVM alive
		cleanupTimer = new Timer(true);
		cleanupTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				logger.debug("Cleaning up cached elements.");
				getAllElements();
			}
		}, delay, delay);
		logger.debug("Started cleanup timer to clean up elements every " + delay + "ms.");
	}
	
	/**
	 * Stops the background task that clean cached elements
	 * Afterwards the objects in a cache are not removed 
	 * automatically any more.
	 */
	public synchronized void stopCleanupTimer() {
		if (cleanupTimer != null)
			cleanupTimer.cancel();
		cleanupTimer = null;
		logger.debug("Stopped cleanup timer.");
	}
}
