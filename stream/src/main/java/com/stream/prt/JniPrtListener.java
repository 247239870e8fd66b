package com.stream.prt;

import java.util.Map;

/**
 * What the native PRT side calls back, each with the channel index that startChannel returned.
 */
public interface JniPrtListener {
	int onDataAvail(int channId, int blockId, byte[] buf);

	int onDataAvail(int channId, int blockId, byte[] buf, int offset, int len);

	/**
	 * Waits up to wait_msec for room; the milliseconds left, or 0 or less when the block was refused.
	 */
	int onDataAvail(int channId, int blockId, byte[] buf, int offset, int len, long wait_msec);

	int onMetric(int channelId, PrtMetric metrics);

	int onMetric(int channId, Map<String, String> params);

	int onState(int state, Map<String, String> status);

	void onVersion(String ver);

	void onNatReq(int channId, String externHost, int port);

	void onEvent(int channelId, int event, String params, String desc);

	int getPlayerCacheTime(int channelId);

	/**
	 * The native side's own media port, for engine-proxy mode.
	 */
	void onDataReady(int channId, int mediaRstPort);
}
