/*
 * Static wrappers over array copying, the current thread, Object wait and notify, and map get and
 * put.
 */
package DaldaBex;

import java.util.Map;

class SystemUtil {
	
	public static void copyBytes(byte src[], int position, byte[] dest, int index, int size) {
		System.arraycopy(src, position, dest, index, size);
	}
	
	public static Thread currentThread() {
		return Thread.currentThread();
	}
	
	public static void notifyAllWaiters(Object obj) {
		obj.notifyAll();
	}
	
	/**
	 * The caller must hold the object's monitor; an interrupt ends the wait early and the
	 * interrupted flag is set again so callers can still see it.
	 */
	public static void waitFor(Object obj, int timeout) {
		try {
			obj.wait(timeout);
		} catch (InterruptedException any) {
			Thread.currentThread().interrupt();
		}
	}
	
	public static Object mapGet(Map map, Object key) {
		return map.get(key);
	}
	
	public static void mapPut(Map map, Object key, Object value) {
		map.put(key, value);
	}
}
