package com.stream.brt.engine;

import com.stream.brt.engine.model.LiveSliceGroup;

import java.util.Map;
import java.util.TreeMap;

/**
 * The groups of one channel, kept in exSeq order.
 */
public class BrtEngineChannelData {
	private final TreeMap<Long, LiveSliceGroup> groups = new TreeMap<Long, LiveSliceGroup>();

	/**
	 * False when a group with that exSeq is already held.
	 */
	public synchronized boolean addGroup(LiveSliceGroup group) {
		if (groups.containsKey(group.getExSeq())) {
			return false;
		}
		groups.put(group.getExSeq(), group);
		return true;
	}

	public synchronized LiveSliceGroup getFirstGroup() {
		Map.Entry<Long, LiveSliceGroup> first = groups.firstEntry();
		return first == null ? null : first.getValue();
	}

	public synchronized void removeGroup(LiveSliceGroup group) {
		groups.remove(group.getExSeq());
	}

	public synchronized int getGroupCount() {
		return groups.size();
	}
}
