/*
 * Accumulates timings per tag: begin stamps the time under a name, end takes that stamp back and
 * adds one call, the count and the elapsed milliseconds to the tag's totals, and stop logs each
 * tag in sorted order, then empties both maps.
 */
package com.stream.brt.engine;

import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Times each begin to its end and counts per tag; stop() logs the totals. Does nothing when off.
 */
public class Performance {
	private static final Logger logger = LoggerFactory.getLogger(Performance.class.getSimpleName());

	public enum Level {
		NORMAL, IMPORTANT
	}

	private final boolean on;
	/**
	 * Pending start time per name; a second begin with the same name overwrites the first.
	 */
	private final Map<String, Long> begins = new HashMap<String, Long>();
	// per tag: calls, summed count, summed milliseconds
	private final Map<String, long[]> totals = new TreeMap<String, long[]>();

	public Performance(boolean on) {
		this.on = on;
	}

	public synchronized void begin(String name, Level level) {
		if (on) {
			begins.put(name, System.currentTimeMillis());
		}
	}

	public void end(String name, String tag, int count) {
		end(name, Level.NORMAL, tag, count);
	}

	public synchronized void end(String name, Level level, String tag, int count) {
		if (!on) {
			return;
		}
		Long begin = begins.remove(name);
		long[] total = totals.get(tag);
		if (total == null) {
			total = new long[3];
			totals.put(tag, total);
		}
		total[0]++;
		total[1] += count;
		// An end without a pending begin still counts the call but adds 0 ms; begin at 1000 and
		// end at 1250 adds 250.
		total[2] += begin == null ? 0 : System.currentTimeMillis() - begin;
	}

	public synchronized void stop() {
		for (Map.Entry<String, long[]> e : totals.entrySet()) {
			long[] t = e.getValue();
			logger.info("%s: calls %d, count %d, %d ms", e.getKey(), t[0], t[1], t[2]);
		}
		totals.clear();
		begins.clear();
	}
}
