package unnamed;

/**
 * This class manages garbage collection cycles and provides some logging
 * based on memory usage.
 */
public final class MemoryHelper {
	/** Object to use to log memory usage */
	private static Logger logger = null;
	/** True if logging of memory info is enabled */
	private static boolean debug = false;
	/** Lowest free memory seen before a collection */
	private static long lowestFreeMemory = -1;

	/**
	 * With dbg true, log must not be null: it is used here and on every later collection.
	 */
	public static void init(Logger log, boolean dbg) {
		logger = log;
		debug = dbg;
		if (debug) {
			long total = Runtime.getRuntime().totalMemory() / 1024;
			logger.log("GCHelper", "Total memory: " + total + " Kbytes");
		}
		collectGarbage();
	}

	public static void collectGarbage() {
		if (debug) {
			long memBefore = Runtime.getRuntime().freeMemory();
			System.gc();
			long memAfter = Runtime.getRuntime().freeMemory();
			long freed = memAfter - memBefore;
			// A negative value means no sample yet, so the first collection always records one.
			if (memBefore < lowestFreeMemory || lowestFreeMemory < 0)
				lowestFreeMemory = memBefore;
			StringBuffer out = new StringBuffer();
			out.append("Had ");
			out.append(memBefore / 1024);
			out.append(" Kbytes + ");
			out.append(freed);
			out.append(" bytes = ");
			out.append(memAfter / 1024);
			out.append(" Kbytes free. Lowest: ");
			out.append(lowestFreeMemory / 1024);
			out.append(" Kbytes");
			// The threshold is 150 * 1024 = 153600 bytes freed by a single collection.
			if (freed >= 150 * 1024)
				out.append(" === HEAVY UNLOAD");
			logger.log("GCHelper", out.toString());
		} else {
			System.gc();
		}
	}
}
