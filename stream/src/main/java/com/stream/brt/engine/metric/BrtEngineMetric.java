package com.stream.brt.engine.metric;

import java.util.Map;

/**
 * Hands metric records to the storage while metrics are on.
 */
public class BrtEngineMetric {
	private final boolean on;
	private final BrtMetricStorage storage;

	public BrtEngineMetric(boolean on, BrtMetricStorage storage) {
		this.on = on;
		this.storage = storage;
	}

	public void saveBrtMetric(Map<String, String> metric) {
		if (on && storage != null) {
			storage.save(metric);
		}
	}
}
