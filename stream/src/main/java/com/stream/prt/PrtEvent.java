package com.stream.prt;

/**
 * An event from the native side, queued for PrtEngine's work thread.
 */
public class PrtEvent {
	private final int channelId;
	private final int event;
	private final String params;
	private final String desc;

	public PrtEvent(int channelId, int event, String params, String desc) {
		this.channelId = channelId;
		this.event = event;
		this.params = params;
		this.desc = desc;
	}

	public int getEvent() {
		return event;
	}
}
