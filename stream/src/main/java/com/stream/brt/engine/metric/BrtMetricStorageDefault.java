/*
 * Default metric sink that keeps nothing and writes the map form of each record to the info log.
 */
package com.stream.brt.engine.metric;

import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.util.Map;

/**
 * Logs each metric record.
 */
public class BrtMetricStorageDefault implements BrtMetricStorage {
	private static final Logger logger = LoggerFactory.getLogger(BrtMetricStorageDefault.class.getSimpleName());

	@Override
	public void save(Map<String, String> metric) {
		// Formatted only when info logging is on.
		logger.info("metric: %s", metric);
	}
}
