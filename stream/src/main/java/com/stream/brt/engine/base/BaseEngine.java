/*
 * Declares what an engine implementation supplies: initModule receives identifiers, the server
 * URL, the listener for its callbacks, a settings provider and a metric sink, and may fail with
 * any exception; the other methods shut it down, report whether it runs, and adjust network state,
 * transport mask, logging and app events.
 */
package com.stream.brt.engine.base;

import com.stream.brt.engine.ValueProvider;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.prt.NetworkState;

import java.util.Map;

/**
 * An engine that BrtClient drives: it starts on initModule and reports to the BaseEngineListener.
 */
public abstract class BaseEngine {
	public abstract void initModule(String did, String brtUrl, String platform, String appVer, BaseEngineListener playerReader, ValueProvider provider, BrtMetricStorage brtMetricStorage) throws Exception;

	public abstract void shutdown();

	public abstract boolean isRunning();

	public abstract int setNetworkState(NetworkState state);

	public abstract int setTransMask(int trans_mask);

	public abstract void setLog(boolean enable, int level);

	public abstract int flushLog();

	public abstract void onAppEvent(int event, Map<String, Object> extra);
}
