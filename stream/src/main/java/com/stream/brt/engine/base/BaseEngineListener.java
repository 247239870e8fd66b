package com.stream.brt.engine.base;

import java.io.InputStream;
import java.util.Map;

public interface BaseEngineListener {
	void onStart();

	void onAuthPassed();

	void onAuthFailed(int errorCode, String errorMsg);

	/**
	 * The engine's stream for app-proxy mode.
	 */
	void onDataReceiveStart(InputStream inputStream);

	void onDataOverflow();

	void onDataReceiveStop(int errorCode, String errorMsg);

	void onStop(boolean needRetry, int brtErrCode, int innerErrCode);

	void onInfo(boolean prerollVisible, int repeatCount, int category);

	void onInfo(int category, Map<String, Object> info);

	/**
	 * The engine's own media port for engine-proxy mode.
	 */
	void onDataReady(int chanid, int mediaRstPort);
}
