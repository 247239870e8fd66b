/*
 * Wraps the process-wide JniApi native library for a single streaming channel. The constructor
 * loads the library, sends the global PrtEngineConfig.prtParams once per loaded class, and runs
 * native init with the callback's work path and config file. initModule then builds a system
 * parameter string and a channel parameter string from the callback, starts the channel, keeps the
 * returned index and reports auth passed or failed to the listener. shutdown, notifyBuffering and
 * updateChannel act on that stored index, so they depend on initModule having run first. The
 * private helpers turn comma and dash separated server lists, including subnet ranges, into the
 * flat strings the native side receives.
 */
package com.stream.prt;

import com.stream.brt.engine.BrtConnectListener;
import com.stream.brt.engine.Performance;
import com.stream.brt.engine.PrtEngineConfig;
import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;

public class PrtConnect {
	/**
	 * PRT Key Config params
	 */
	public static final String KEY_TRANS_MASK = "trans_mask";
	/**
	 * Config keys looked up through getCfgValue; their values are sent to the native channel.
	 */
	private static final String KEY_OP_CFG_ADDI = "addi";
	private static final String KEY_OP_CFG_PRID = "prid";
	private static final String KEY_OP_CFG_TACKER_GROUP = "tracker_select_strategy";
	/**
	 * Static, so it is shared by every instance; it is set before setParam runs, so the global
	 * params are sent at most once even if later instances are created.
	 */
	private static boolean JNI_PARAM_SET = false;

	private static Logger logger = LoggerFactory.getLogger(PrtConnect.class.getSimpleName());

	private String workPath;
	private String cfgFile;
	private String logFile;
	private PrtEngineCallback prtEngineCallback;

	private JniPrtListener jniPrtListener;
	private BrtConnectListener connectListener;

	/**
	 * Stays 0 until initModule stores the startChannel result; a positive value means the channel
	 * started.
	 */
	private int currChannelIndex = 0;

	private boolean mConnected = false;
	/**
	 * Initialize prt connect
	 */
	public PrtConnect(String jniFullName, PrtEngineCallback callback, JniPrtListener tsDataListener) {
		// With a null callback the three paths stay null and go to init as null, and initModule
		// later does nothing beyond onStart.
		if (null != callback) {
			this.workPath = callback.getWorkPath();
	 		this.cfgFile = callback.getCfgFile();
	 		this.logFile = callback.getLogFile();
		}
		logger.info("spp PrtConnect");
		this.prtEngineCallback = callback;
		this.jniPrtListener = tsDataListener;
		// The library must be loaded before setParam and init call into it.
		JniApi.getInstance().loadlib(jniFullName);
		if(!JNI_PARAM_SET) {
            JNI_PARAM_SET = true;
            if(PrtEngineConfig.prtParams != null && PrtEngineConfig.prtParams.length() > 0) {
                JniApi.getInstance().setParam(PrtEngineConfig.prtParams, null);
            }
        }
		JniApi.getInstance().init(this.workPath, this.cfgFile, null);
	}
	
	/**
	 * Builds the system and channel params and starts the prt channel
	 */
	public void initModule(String did, String brtUrl, String platform, String appVer, BrtConnectListener connectListener, Performance performance, BrtEngineMetric engineMetric) throws Exception {
		this.connectListener = connectListener;
		// onStart always fires, but with a null callback no auth result follows it.
		connectListener.onStart();
		if(null != prtEngineCallback){
			// System
			StringBuilder sysParamsBuilder = new StringBuilder();
			sysParamsBuilder.append(String.format("aid=%s", prtEngineCallback.getAccountId()));
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "cid=%s", String.valueOf(prtEngineCallback.getConnectionId())));
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "tkn=%s", prtEngineCallback.getToken(brtUrl)));
			sysParamsBuilder.append(JniApi.seperator_and + "vlc=1");
			sysParamsBuilder.append(JniApi.seperator_and + "prt=1");
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "localip=%s", prtEngineCallback.getLocalIP()));
			// The tracker group strategy is read as a Character that defaults to 's'.
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "tacker_group=%s", prtEngineCallback.getCfgValue(PrtConnect.KEY_OP_CFG_TACKER_GROUP, Character.class, 's')));
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "fecOn=%d", prtEngineCallback.getCfgValue("prt_fec_on", Integer.class, 1)));

			PrtEngineConfig.sscType = prtEngineCallback.getCfgValue("prt_ssctype", Integer.class, 0);
			int sscType2prt = PrtEngineConfig.sscType;
			// Example: prt_ssctype 2 leaves PrtEngineConfig.sscType at 2 for the engine but sends
			// ssctype=0 to the native side; 0 or 1 pass through unchanged.
			if (sscType2prt == 2) { //ssctype 2 is only used in the engine, prt gets 0
				sscType2prt = 0;
			}
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "ssctype=%d", sscType2prt));
			
			sysParamsBuilder.append(String.format(JniApi.seperator_and + "tkbt=%d", prtEngineCallback.getCfgValue("prt_heartbeat", Integer.class, 5000)));

			// StartChannel: Params: TRACKER CHANNEL CHANTYPE PH PORT-B PORT-R MASK ADDI
			// Tracker
			StringBuilder channParamnsBuilder = new StringBuilder();
			// Tracker groups keep their "-" borders, and each group's servers are expanded and
			// comma-joined by parsetacker.
			channParamnsBuilder.append(String.format("th=%s", parsetacker(prtEngineCallback.getTracker(brtUrl))));
			// Content Id
			channParamnsBuilder.append(String.format(JniApi.seperator_and + "chan=%s", prtEngineCallback.getChannel(brtUrl)));
			channParamnsBuilder.append(JniApi.seperator_and + "chantype=1");

			// Seeders
			channParamnsBuilder.append(String.format(JniApi.seperator_and + "ph=%s", servers2str(parseServers(prtEngineCallback.getSeeder(brtUrl)))));
			// Connection Port Begin
			channParamnsBuilder.append(JniApi.seperator_and + "port-b=41000");
			// Connection Port Count
			channParamnsBuilder.append(JniApi.seperator_and + "port-r=1000");
			// Trans Mask
			int mask = prtEngineCallback.getTransMask();
			// The channel mask comes from the trans_mask config key (default 0); addi defaults to
			// 20971520.
			channParamnsBuilder.append(JniApi.seperator_and + String.format("mask=%d", prtEngineCallback.getCfgValue(KEY_TRANS_MASK, Integer.class, 0)));
			channParamnsBuilder.append(JniApi.seperator_and + String.format("addi=%d", prtEngineCallback.getCfgValue(KEY_OP_CFG_ADDI, Integer.class, 20971520)));
			// Extra URL params following the token
			int tokenIndex = brtUrl.indexOf("?token=");
			if (tokenIndex >= 0) {
				String otherParam = brtUrl.substring(tokenIndex + 7);
				int spiltIndex = otherParam.indexOf('&');
				if (spiltIndex >= 0) {
					channParamnsBuilder.append(JniApi.seperator_and).append(otherParam.substring(spiltIndex + 1));
				}
			}
			logger.info("spp org mask ="+mask + "sysParamsBuilder string is" + channParamnsBuilder.toString());
			
			//build startChannel param save to prtEngineCallback
			StringBuilder cfgParamnsBuilder = new StringBuilder();
			// Each part is preceded by the separator, so the stored string also begins with one;
			// it repeats mask and addi and adds the media code as thn.
			cfgParamnsBuilder.append(JniApi.seperator_and + String.format("mask=%d", prtEngineCallback.getCfgValue(KEY_TRANS_MASK, Integer.class, 0)));
			cfgParamnsBuilder.append(JniApi.seperator_and + String.format("addi=%d", prtEngineCallback.getCfgValue(KEY_OP_CFG_ADDI, Integer.class, 20971520)));
			cfgParamnsBuilder.append(String.format(JniApi.seperator_and + "thn=%s", prtEngineCallback.getMediaCode(brtUrl)));

			prtEngineCallback.setCfgValues(cfgParamnsBuilder.toString());
			
			// Start Prt Engine
			this.currChannelIndex = JniApi.getInstance().startChannel(sysParamsBuilder.toString(), channParamnsBuilder.toString(), this.jniPrtListener, null);
			// Fire BrtConnectListener
			if (0 < this.currChannelIndex) {
				connectListener.onAuthPassed(Collections.EMPTY_MAP);
				mConnected = true;
			} else {
				connectListener.onAuthFailed(this.currChannelIndex, "onAuthFailed.");
				mConnected = false;
			}
			// The native version is reported whether or not the channel started.
			prtEngineCallback.onPrtVersion(JniApi.getInstance().getVersion());
		}
	}

	/**
	 * On BrtEngine Shutdown
	 */
	public void shutdown() {
		logger.debug("shutdown");
		// Uses the stored index, which is still 0 if initModule never started a channel.
		JniApi.getInstance().stopChannel(this.currChannelIndex);
		this.mConnected = false;
	}

	public boolean isConnected(){
		return this.mConnected;
	}
	
	/**
	 * Splits a comma separated server list; entries containing '*' are
	 * subnet ranges (address*bits:port) expanded to every address.
	 */
	private List<String> parseServers(String string) throws Exception {
		// Null or empty input returns an empty list, which servers2str turns into "".
		List<String> servers = new ArrayList<>();
		if (StringUtils.isEmpty(string)) {
			return servers;
		}
		
		String[] serversArr = string.split(",");
		for (String server : serversArr) {
			if(server.contains("*")){
				// The first ':' marks the port; the kept suffix includes the colon. Swapping '*'
				// for '/' keeps the length, so portPos stays valid for the CIDR text.
				int portPos = server.indexOf(":");
				if (portPos < 0) {
					// A range without a port aborts parsing, and the exception propagates out of
					// initModule.
					throw new Exception("Invalid host format:" + server);
				}
				String port = server.substring(portPos);
				String real = server.replace("*", "/").substring(0, portPos);
				SubnetUtils subnetUtils = new SubnetUtils(real);
				for (String host : subnetUtils.getInfo().getAllAddresses()) {
					servers.add(host + port);
				}
			}else{
				servers.add(server);
			}
		}
		return servers;
	}
	
	/**
	 * Joins servers with commas
	 */
	private String servers2str(List<String> servers){
		// Entries are joined with JniApi.seperator_comma; a null or empty list yields "".
		String output = "";
		if(null != servers && servers.size() > 0){
			for(String server : servers){
				if(StringUtils.isEmpty(output)){
					output = output + server;
				}else{
					output = output + JniApi.seperator_comma + server;
				}
			}
		}
		return output;
	}
	
	/**
	 * Parses the tracker groups separated by "-"
	 */
	private String parsetacker(String string) throws Exception {
		String servers = "";
		if (StringUtils.isEmpty(string)) {
			return servers;
		}
		
		// Example: "a:1-b:2,c:3" gives "a:1" and "b:2,c:3" joined as "a:1-b:2,c:3", with any
		// ranges expanded per group.
		String[] serversArr = string.split("-");
		for (String server : serversArr) {
			// PRT Use "-" For Border Tracker Link Split
			if(servers.length() != 0){
				servers = servers + "-";
			}
			servers = servers + servers2str(parseServers(server));
		}
		// Fall back to parsing the whole string when nothing was produced
		if(StringUtils.isEmpty(servers)) {
			servers = servers2str(parseServers(string));
		}
		return servers;
	}
	
	public int setNetworkState(NetworkState state) {
		String localIp = null;
		if (null != prtEngineCallback) {
			localIp = prtEngineCallback.getLocalIP();
		}
		// Returns -1 without calling native code when there is no callback or the local IP is
		// empty; otherwise it returns the native result.
		if (StringUtils.isEmpty(localIp)) {
			logger.warn("localIp is empty");
			return -1;
		}
		return JniApi.getInstance().setNetworkState(state, localIp);
	}

	/**
	 * This and the next two wrappers act on the whole library and take no channel index.
	 */
	public int setTransMask(int mask){
		return JniApi.getInstance().setTransMask(mask);
	}

	public void setLog(boolean enable, int period){
		JniApi.getInstance().setLog(enable, period);
	}

	public int flushLog(){
		return JniApi.getInstance().flushLog();
	}

	public void notifyBuffering(int times, int duration){
		// Needs the channel index from initModule; before that it passes 0.
		JniApi.getInstance().notifyBuffering(this.currChannelIndex, times, duration);
	}

	public void updateChannel(String key, String val){
		// Sends a single "key=val" pair to the current channel.
		JniApi.getInstance().updateChannel(currChannelIndex, String.format("%s=%s", key, val));
	}

	public int getEngineChannelId(){
		return currChannelIndex;
	}
}
