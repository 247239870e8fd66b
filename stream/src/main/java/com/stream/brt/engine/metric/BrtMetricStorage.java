package com.stream.brt.engine.metric;

import java.util.Map;

/**
 * Where the engine's metric records go; the library's caller may hand in its own.
 */
public interface BrtMetricStorage {
	void save(Map<String, String> metric);
}
