package com.stream.brt.engine;

import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers the engine's start-ups and logs each step of one with its time.
 */
public class BrtStat {
	private static final Logger logger = LoggerFactory.getLogger(BrtStat.class.getSimpleName());
	private static final AtomicInteger seq = new AtomicInteger();

	public static int getSeq() {
		return seq.incrementAndGet();
	}

	public static void put(int seq, String step) {
		logger.info("stat %d: %s at %d", seq, step, System.currentTimeMillis());
	}
}
