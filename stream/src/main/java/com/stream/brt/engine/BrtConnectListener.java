/*
 * Callbacks for one BRT connection: start, the auth outcome, the begin, completion or drop of each
 * LiveSliceGroup, info events, and a disconnect with its cause.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.LiveSliceGroup;

import java.util.Map;

public interface BrtConnectListener {
	void onStart();

	void onAuthPassed(Map info);

	void onAuthFailed(int code, String reason);

	void onDataBegin(LiveSliceGroup sliceGroup);

	void onDataCompleted(LiveSliceGroup sliceGroup);

	void onDataDropped(LiveSliceGroup sliceGroup, String reason);

	void onInfo(int type, String info, Map param);

	void onDisconnected(boolean serverReason, int lastMsgReceived, int innerErrorCode);
}
