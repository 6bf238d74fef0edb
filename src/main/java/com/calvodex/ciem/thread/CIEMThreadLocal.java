/*
 * Keeps a per-thread string map so values can travel along one thread's calls without being passed
 * as parameters. The map is created lazily on the first element write and read back by key. Either
 * clear method drops it.
 */
package com.calvodex.ciem.thread;

import java.util.HashMap;

public class CIEMThreadLocal
{
	private static ThreadLocal<HashMap<String, String>> threadLocalMap = new ThreadLocal<HashMap<String, String>>();

	public static void setThreadLocalMap(HashMap<String, String> threadLocalMapTemp)
	{
			// Replaces this thread's whole map; after setting null, element reads return null.
			threadLocalMap.set(threadLocalMapTemp);
	}
	
	public static HashMap<String, String> getThreadLocalMap()
	{
		return threadLocalMap.get();
	}
	
	public static void setThreadLocalMapElement(String key, String value)
	{
		// Creating the map here means callers need no setup. Writing it back matters only for a
		// newly created map, because an existing one is changed in place.
		HashMap<String, String> threadLocalMapTemp = threadLocalMap.get();
		if (threadLocalMapTemp == null)
		{
			threadLocalMapTemp = new HashMap<String, String>();
		}
		threadLocalMapTemp.put(key, value);
		
		setThreadLocalMap(threadLocalMapTemp);
	}
	
	public static String getThreadLocalMapElement(String key)
	{
		HashMap<String, String> map = getThreadLocalMap();
		// Returns null both for a missing key and when this thread has no map.
		return map != null ? map.get(key) : null;
	}

	public static void removeThreadLocalMapElement(String key)
	{
		HashMap<String, String> threadLocalMapTemp = threadLocalMap.get();
		if (threadLocalMapTemp != null)
		{
			threadLocalMapTemp.remove(key);
		}
	}

	public static void clearThreadLocalMapSettings()
	{
		// Drops the thread's map entirely, exactly as clearThreadLocalMapElementFromThread does.
		threadLocalMap.remove();
	}

	//In case of Thread pool usage, we need to remove the threadLocal map from the thread
	public static void clearThreadLocalMapElementFromThread()
	{
		threadLocalMap.remove();
	}
	
	
}
