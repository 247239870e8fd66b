package com.stream.brt.engine;

/**
 * The round-trip time the BRT transport last measured, in milliseconds.
 */
public class ResendStat {
	private static volatile long rtt;

	public static long getRtt() {
		return rtt;
	}
}
