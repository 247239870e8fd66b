package com.stream.prt;

import java.util.Map;

/**
 * A metric object the native side may hand over.
 */
public class PrtMetric {
	private final Map<String, String> values;

	public PrtMetric(Map<String, String> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return String.valueOf(values);
	}
}
