/*
 * Host-side contract that PrtConnect reads from. It supplies the paths used at native init, the
 * per-URL tracker, seeder, channel, token and media code that go into channel parameters, typed
 * config lookups with defaults, and receives the native version and the stored config string.
 */
package com.stream.prt;

import java.util.Map;

public interface PrtEngineCallback {
	// Config
	String getWorkPath();

	String getCfgFile();

	String getLogFile();
	
	// Listener
	void onStateInfo(Map info);
	
	void onPrtVersion(String version);

	// Params
	long getConnectionId();
	String getAccountId();
	String getDeviceId();
	String getTracker(String brtUrl);
	String getSeeder(String brtUrl);
	String getChannel(String brtUrl);
	String getToken(String brtUrl);
	String getLocalIP();
	boolean isAdminMode();
	NetworkState getNetworkState();
	int getTransMask();
	<T> T getCfgValue(String key, Class<T> c, T def);
	/**
	 * Receives the separator-prefixed mask, addi and thn string built in initModule.
	 */
	void setCfgValues(String values);
	String getChannelId();
	String getMediaCode(String url);
	int getPlayerCacheTime();

	// Play URL: BrtClient.SOLUTION_TYPE_*, BrtClient.DRMTYPE_*, and BrtClient.USE_APP_PROXY ("0") or USE_ENGINE_PROXY ("1")
	int getSolutionType();
	int getDrmType();
	String getEproxy();
}
