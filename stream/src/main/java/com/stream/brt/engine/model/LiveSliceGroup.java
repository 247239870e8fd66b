package com.stream.brt.engine.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TreeMap;

/**
 * One group of the BRT stream: count slices, kept by their index.
 */
public class LiveSliceGroup {
	private final long exSeq;
	private final int count;
	private final TreeMap<Integer, byte[]> slices = new TreeMap<Integer, byte[]>();
	private long rtt;

	public LiveSliceGroup(long exSeq, int count) {
		this.exSeq = exSeq;
		this.count = count;
	}

	public long getExSeq() {
		return exSeq;
	}

	public int getCount() {
		return count;
	}

	public synchronized boolean isCompleted() {
		return slices.size() >= count;
	}

	public void setRtt(long rtt) {
		this.rtt = rtt;
	}

	/**
	 * Writes the slices in index order.
	 */
	public synchronized void readSliceTreeMap(String mediaCode, OutputStream out) throws IOException {
		for (byte[] slice : slices.values()) {
			out.write(slice);
		}
	}
}
