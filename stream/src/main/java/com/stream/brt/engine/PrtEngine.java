/*
 * Bridges a native PRT connection to a media player. The connection's native callbacks write media
 * bytes into a 1 MiB pipeline stream and hand its input side to the player on the first data.
 * Native events go into a queue that a worker thread turns into listener calls. App events from
 * the player set volatile flags that the next data callback acts on. Calls go in order:
 * constructor, initModule (loads static config, builds the connection, starts the worker), then
 * shutdown. initCfg runs again whenever the value provider refreshes.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.base.BaseEngine;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtEngineMetric;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.brt.engine.metric.BrtMetricStorageDefault;
import com.stream.brt.engine.model.LiveSliceGroup;
import com.stream.brt.tool.io.PipelineOutputStream;
import com.stream.prt.JniApi;
import com.stream.prt.JniPrtListener;
import com.stream.prt.NetworkState;
import com.stream.prt.PrtConnect;
import com.stream.prt.PrtEngineCallback;
import com.stream.prt.PrtEvent;
import com.stream.prt.PrtMetric;
import com.stream.prt.nat.NatUtils;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;

/**
 * Also keeps a slice-group cache, filled through ClientConnectListener and drained in order into a
 * separate player stream by runPlayerTask.
 */
public class PrtEngine extends BaseEngine implements ValueProvider.RefreshListener {
	private static final Logger logger = LoggerFactory.getLogger(PrtEngine.class.getSimpleName());

	private String mediaCode;


	private BaseEngineListener engineListener;

	private BrtEngineChannelData channelData;


	/**
	 * Shared by the native data callbacks, the slice path and onAuthPassed; whichever path sees
	 * true first clears it and hands a stream to the listener.
	 */
	private boolean isFirstData = true;

	/**
	 * Set each time a completed slice group is flushed; only used to report elapsed time when
	 * overflow drops groups.
	 */
	private long lastWriteClientTime = 0;

	private PrtEngineCallback prtEngineCallback;

	private PrtConnect connect;


	private Performance performance;
	private BrtEngineMetric engineMetric;

	/**
	 * 1048576-byte pipe written by the native callbacks; the player reads it through
	 * getInputStream().
	 */
	private PipelineOutputStream outputStream;


	/**
	 * Native onEvent only enqueues here, so listener work runs on the worker thread rather than
	 * the native caller's thread.
	 */
	private ConcurrentLinkedQueue<PrtEvent> prtEventQueue = new ConcurrentLinkedQueue<PrtEvent>();
	private Thread workThread;
	/**
	 * Loop condition of the worker; shutdown clears it and then interrupts and joins the thread.
	 */
	private boolean isWorking;

	private String channelID;
	private String pridID;
	private String releaseID;
	private String jniFullName;

	/**
	 * Copied from the connection after its initModule; data, ready and cache-time callbacks for
	 * any other id are rejected.
	 */
	private int nativeChannelId;

	/**
	 * From provider key prt_npfe; when true, write failures reach engineListener.onInfo with code
	 * 801 or 802.
	 */
	private boolean notifyPushFailedEvent = false;

	/**
	 * Set by app event 101 and consumed by the next data callback, which clears the buffer and
	 * returns -2 instead of writing.
	 */
	private volatile boolean pendingBufferClearFlag = false;

	/**
	 * Set by native event 4100 when sscType is 0; the timed data callback then refuses data until
	 * a buffer clear is requested or 7000 ms pass from the start time below.
	 */
	private volatile boolean waitPendingBufferClearFlag = false;
	private volatile long waitPendingBufferClearFlagStartTime = 0;

	/**
	 * Set by app event 999; the next timed data callback feeds a synthetic event 4100 into
	 * onEvent.
	 */
	private volatile boolean pendingTestRestartPlayer = false;

	/**
	 * A null callback is only logged and leaves the field null; the output pipe is always created
	 * so shutdown has a stream to close.
	 */
	public PrtEngine(PrtEngineCallback callback){
		if (null != callback) {
			this.prtEngineCallback = callback;
		} else {
			logger.error("The PrtEnvBuild is null.");
		}
		this.outputStream = new PipelineOutputStream(1048576);
	}

	/**
	 * Same as the full overload, using BrtMetricStorageDefault for metrics.
	 */
	public void initModule(String did, String brtUrl, String platform, String appVer, BaseEngineListener playerReader, ValueProvider provider) throws Exception {
		initModule(did, brtUrl, platform, appVer, playerReader, provider, new BrtMetricStorageDefault());
	}

	@Override
	public void initModule(String did, String brtUrl, String platform, String appVer, BaseEngineListener playerReader, ValueProvider provider, BrtMetricStorage brtMetricStorage) throws Exception {
		int statSeq = BrtStat.getSeq();
		BrtStat.put(statSeq, "initBrt");
		provider.addRefreshListener(this);
		initCfg(provider);
		this.performance = new Performance(BrtEngineConfig.isPerformanceStat);
		this.engineMetric = new BrtEngineMetric(BrtEngineConfig.isMetricOn, brtMetricStorage);
		this.engineListener = playerReader;
		this.channelData = new BrtEngineChannelData();

		channelID = this.prtEngineCallback.getChannelId();
		releaseID = provider.val("eng_key_chn", "");
		pridID = provider.val("eng_key_prid", "");

		this.notifyPushFailedEvent = provider.val("prt_npfe", false);
		logger.warn("channel_id is " + channelID);

		// The JNI library path is kept only if it names an existing regular file; otherwise an
		// empty string goes to PrtConnect.
		jniFullName = provider.val("eng_key_prtjniso", "");
		if (jniFullName.length() > 0) {
			File jniFile = new File(jniFullName);
			if (!jniFile.exists() || !jniFile.isFile()) {
				// invalid jniPath
				jniFullName = "";
			}
		} else {
			jniFullName = "";
		}
		logger.warn("jni full name is " + jniFullName);

		PrtEngineConfig.prtParams = provider.val("prt_params", "");

		// These callbacks are invoked from the native layer; the channel check, the first-data
		// handoff and the clear-flag handling are repeated in each data variant.
		this.connect = new PrtConnect(jniFullName, this.prtEngineCallback, new JniPrtListener() {
			@Override
			public int onDataAvail(int channId, int blockId, byte[] buf) {
				if (channId != nativeChannelId) {
					logger.error("onDataAvail invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
					return -1;
				}

				// Runs before the clear check, so even a callback whose data is then dropped
				// triggers the one-time stream handoff.
				if (isFirstData) {
					isFirstData = false;
					engineListener.onDataReceiveStart(outputStream.getInputStream());
				}
				try {
					if (pendingBufferClearFlag) {
						pendingBufferClearFlag = false;
						outputStream.clearBuffer();
						return -2;
					}

					outputStream.write(buf);
				} catch (IOException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					notifyWriteFailed(802, e.getMessage());
					return -1;
				}
				return 0;
			}

			@Override
			public int onDataAvail(int channId, int blockId, byte[] buf, int offset, int len) {
				if (channId != nativeChannelId) {
					logger.error("onDataAvail invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
					return -1;
				}

				if (isFirstData) {
					isFirstData = false;
					engineListener.onDataReceiveStart(outputStream.getInputStream());
				}

				try {
					if (pendingBufferClearFlag) {
						pendingBufferClearFlag = false;
						outputStream.clearBuffer();
						return -2;
					}


					int ret = outputStream.writeNonBlock(buf, offset, len);

					if (ret < 0) {
						notifyWriteFailed(801, "");
					}


					return ret;
				} catch (IOException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					notifyWriteFailed(802, e.getMessage());
					return -1;
				}
			}


			@Override
			public int onDataAvail(int channId, int blockId, byte[] buf, int offset, int len, long wait_msec) {
				if (channId != nativeChannelId) {
					logger.error("onDataAvail invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
					return -1;
				}

				if (isFirstData) {
					isFirstData = false;
					engineListener.onDataReceiveStart(outputStream.getInputStream());
				}


				try {
					// Test hook from app event 999; it goes through onEvent, so it also arms the
					// wait flag when sscType is 0.
					if (pendingTestRestartPlayer) {
						this.onEvent(channId, 4100, "", "");
						pendingTestRestartPlayer = false;
					}

					// data is refused until the player asks for a buffer clear, or 7s have passed
					if (waitPendingBufferClearFlag && !pendingBufferClearFlag) {
						if (System.currentTimeMillis() - waitPendingBufferClearFlagStartTime >= 7000) {
							logger.info("waitPendingBufferClearFlag timeout");
							waitPendingBufferClearFlag = false;
						}

						return -2;
					}

					// skipNextRead comes before clearBuffer, and both wait flags are reset, so the
					// next call writes normally.
					if (pendingBufferClearFlag) {
						logger.info("pendingBufferClearFlag is true");
						waitPendingBufferClearFlag = false;
						pendingBufferClearFlag = false;
						outputStream.skipNextRead();
						outputStream.clearBuffer();
						return -2;
					}

					int retMsec = outputStream.write(buf, offset, len, (int) wait_msec);

					if (retMsec <= 0) {
						logger.error("prt engine push data fail");
						notifyWriteFailed(801, "");
					}

					return retMsec;
				} catch (IOException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					notifyWriteFailed(802, e.getMessage());
					return -1;
				}
			}


			@Override
			public int onMetric(int channelId, PrtMetric metrics) {
				if (null != metrics) {
					logger.debug("id:%d metric:%s", channelId, metrics.toString());
				} else {
					logger.debug("id:%d metric is null", channelId);
				}
				return 0;
			}

			@Override
			public int onMetric(int channId, Map<String, String> params) {
				params.put("channel_id", channelID);
				params.put("prid", pridID);
				params.put("release_id", releaseID);
				engineMetric.saveBrtMetric(params);
				return 0;
			}

			@Override
			public int onState(int state, Map<String, String> status) {
				if (null != prtEngineCallback) {
					prtEngineCallback.onStateInfo(status);
				}
				return 0;
			}


			@Override
			public void onDataReady(int channId, int mediaRstPort) {
				if (channId != nativeChannelId) {
					logger.error("onDataReady invalid channel id: [%d] vs [%d]", nativeChannelId, channId);
					return;
				}
				engineListener.onDataReady(channId, mediaRstPort);
			}

			@Override
			public void onVersion(String ver) {
				logger.debug("version: %s", ver);
			}


			// The NAT probes run on a new thread, so the native caller returns at once; the result
			// is sent back later through JniApi.setUpnpResult.
			public void onNatReq(final int channId, final String externHost, final int port) {
				logger.debug("channId: %d externHost:%s port:%d", channId, externHost, port);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						List<InetSocketAddress> list = NatUtils.checkTraceRoute(externHost);
						InetSocketAddress upnpIpInfo = NatUtils.checkUPNP(externHost, "Valoroso UPNP2 ", null, port, port, 10, "UDP");
						list.add(upnpIpInfo);
						InetSocketAddress localIpInfo = NatUtils.checkLocalIp();
						list.add(localIpInfo);
						// result starts null, and isEmpty(null) is true, so only later entries get
						// a comma: entries hostA:1 and hostB:2 give "upnp=hostA:1,hostB:2".
						String result = null;
						for (InetSocketAddress s : list) {
							if (!StringUtils.isEmpty(result)) {
								result += "," + s.getHostString() + ":" + s.getPort();
							} else {
								result = s.getHostString() + ":" + s.getPort();
							}

						}
						result = "upnp=" + result;
						JniApi.getInstance().setUpnpResult(channId, result);
					}
				});
				thread.start();
			}

			// Every event is queued; only event 4100 with sscType 0 also arms the buffer-clear
			// wait right here on the callback thread.
			public void onEvent(int channelId, int event, String params, String desc) {
				logger.debug("onEvent event:%d params:%s desc:%s", event, params, desc);

				if (event == 4100 && PrtEngineConfig.sscType == 0) {
					waitPendingBufferClearFlag = true;
					waitPendingBufferClearFlagStartTime = System.currentTimeMillis();
				}

				prtEventQueue.add(new PrtEvent(channelId, event, params, desc));

			}

			// Asks the engine callback for the player's cache time; -1 for a channel that is not
			// this engine's.
			public int getPlayerCacheTime(int channelId) {
				if (channelId != nativeChannelId) {
					logger.error("getPlayerCacheTime invalid channel id: [%d] vs [%d]", nativeChannelId, channelId);
					return -1;
				}
				return prtEngineCallback.getPlayerCacheTime();
			}

			// Any Throwable from the listener is swallowed so a failing listener cannot escape
			// into the native data callback.
			private void notifyWriteFailed(int errorCode, String reason) {
				try {
					if (notifyPushFailedEvent && engineListener != null) {
						Map<String, Object> info = new HashMap<String, Object>();
						info.put("reason", reason);
						info.put("channel_id", channelID);
						info.put("channel_id_engine", nativeChannelId);
						engineListener.onInfo(errorCode, info);
					}
				} catch (Throwable e) {
				}
			}

		});

		connect.initModule(did, brtUrl, platform, appVer, new ClientConnectListener(), performance, engineMetric);

		nativeChannelId = connect.getEngineChannelId();
		// Polls the queue and sleeps 500 ms when it is empty, so an event can wait up to about
		// half a second before the listener sees it.
		this.isWorking = true;
		this.workThread = new Thread(new Runnable(){
			public void run() {
				while(isWorking){
					try {
						PrtEvent poll = prtEventQueue.poll();
						if(null != poll){
							int event_ID = poll.getEvent();
							switch(event_ID){
								// Events 4097 and 4099 both shut the connection and report
								// onStop(true, -1, event); 4098 becomes onAuthFailed(1001,
								// "invalid_token2").
								case 4097:
								case 4099:
									connect.shutdown();
									engineListener.onStop(true, -1, event_ID);
									break;
								case 4098:
									engineListener.onAuthFailed(1001,"invalid_token2");
									break;
								case 4100:
									// Checked again at dispatch time, so an sscType change from a
									// refresh between enqueue and dispatch decides whether onInfo
									// fires.
									if (PrtEngineConfig.sscType == 0) {
										engineListener.onInfo(true, -1, event_ID);
									}
									break;
								default:
									logger.error("onEvent event:%d not support", poll.getEvent());
									break;
							}
						}else{
							Thread.sleep(500);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		workThread.start();
	}

	/**
	 * Writes provider values into static BrtEngineConfig fields and corrects some out-of-range
	 * values: login timeout 1500 becomes 9000, a UDP timeout of 4000 becomes 19000 (not the 30000
	 * default), and an auth RTT outside 500 to 8999 becomes 2000.
	 */
	public void initCfg(ValueProvider provider){
		BrtEngineConfig.serverTimeout = provider.val("eng_srv_timeout", 30 * 1000);

		BrtEngineConfig.receiveGroupTimeout = provider.val("eng_rcv_grp_timeout", 30 * 1000);

		BrtEngineConfig.loginTimeout = provider.val("eng_login_timeout", 9 * 1000);
		if (BrtEngineConfig.loginTimeout <= 2000) {
			BrtEngineConfig.loginTimeout = 9 * 1000;
		}

		BrtEngineConfig.pingTimeout = provider.val("eng_ping_timeout", 3 * 1000);

		BrtEngineConfig.pingInterval = provider.val("eng_ping_interval", 60 * 60 * 1000);

		BrtEngineConfig.groupResendDuration = provider.val("eng_grp_resend_dur", 800);
		if (BrtEngineConfig.groupResendDuration <= 100) {
			BrtEngineConfig.groupResendDuration = 800;
		}


		BrtEngineConfig.isPerformanceStat = provider.val("eng_is_perf_stat", false);

		BrtEngineConfig.performanceStatDur = provider.val("eng_perf_stat_dur", 10 * 60 * 1000);
		// A stat duration under one second turns performance stats off entirely, even if
		// eng_is_perf_stat was true.
		if (BrtEngineConfig.performanceStatDur < 1000) {
			BrtEngineConfig.performanceStatDur = 0;
			BrtEngineConfig.isPerformanceStat = false;
		}

		BrtEngineConfig.receiveUdpTimeout = provider.val("eng_rcv_udp_timeout", 30 * 1000);
		if (BrtEngineConfig.receiveUdpTimeout < 5 * 1000) {
			BrtEngineConfig.receiveUdpTimeout = 19 * 1000;
		}

		BrtEngineConfig.groupCacheCount = provider.val("eng_grp_cache_cnt", 10);

		BrtEngineConfig.serverPort = provider.val("eng_srv_port", 21000);

		BrtEngineConfig.resendOneByOneRatio = provider.val("eng_rsd_1b1_ratio", 10);

		// Reads the same key as groupResendDuration but without its floor, so a configured 50
		// yields 800 there and 50 here.
		BrtEngineConfig.groupChkResendDuration = provider.val("eng_grp_resend_dur", 800);

		BrtEngineConfig.maxRTO = provider.val("eng_max_rto", 6400);

		BrtEngineConfig.minRTO = provider.val("eng_min_rto", 500);

		BrtEngineConfig.rtoMultiFactor = provider.val("eng_multi_factor", 1.0d);

		BrtEngineConfig.authMaxRTT = provider.val("eng_auth_max_rtt", 2000);
		if (BrtEngineConfig.authMaxRTT < 500 || BrtEngineConfig.authMaxRTT >= 9000) {
			BrtEngineConfig.authMaxRTT = 2000;
		}

		BrtEngineConfig.maxThrottleSendBwLevel = provider.val("eng_max_thrt_sbl", 8);

		BrtEngineConfig.minThrottleSendBwLevel = provider.val("eng_min_thrt_sbl", 2);

		BrtEngineConfig.initRtoMultiFactor = provider.val("eng_init_multi_factor", 0.8d);

		BrtEngineConfig.brtCheckResendStrategy = provider.val("eng_chk_resend_strategy", "v1");

		BrtEngineConfig.brtResendStrategy = provider.val("eng_resend_strategy", "i");

		BrtEngineConfig.brtThrottleDuration = provider.val("eng_throttle_dur", 8);
		if (BrtEngineConfig.brtThrottleDuration <= 0) {
			BrtEngineConfig.brtThrottleDuration = 8;
		}

		BrtEngineConfig.brtDropTest = provider.val("eng_drop_test", false);
		BrtEngineConfig.brtDropRatio = provider.val("eng_drop_ratio", 0);

		// The drop ratio is clamped to 0..100; a ratio of 0 also forces the drop test off.
		if (BrtEngineConfig.brtDropRatio < 0) {
			BrtEngineConfig.brtDropRatio = 0;
		} else if (BrtEngineConfig.brtDropRatio > 100) {
			BrtEngineConfig.brtDropRatio = 100;
		}

		if (BrtEngineConfig.brtDropRatio == 0) {
			BrtEngineConfig.brtDropTest = false;
		}


		BrtEngineConfig.brtResendStrategyGroupCnt = provider.val("eng_chk_resend_sgc", 1000);

		BrtEngineConfig.brtSelServerStrategy = provider.val("eng_sel_srv_strategy", "s");
		// e3s overrides the strategy when present; otherwise the value just read is kept.
		BrtEngineConfig.brtSelServerStrategy = provider.val("e3s", BrtEngineConfig.brtSelServerStrategy);

		BrtEngineConfig.brtSoTimeout = provider.val("sot", 500);

		BrtEngineConfig.isMetricOn = provider.val("eng_metric_stat", true);


		BrtEngineConfig.brtKeepOverdueSize = provider.val("eng_keep_overdue_size", 20);

		BrtEngineConfig.brtHBInterval = provider.val("eng_hb_interval", 500);

		// The provider value is narrowed to short.
		BrtEngineConfig.brtVer = provider.val("brt_ver", BrtEngineConfig.DFT_BRT_VER).shortValue();
	}

	@Override
	public void shutdown() {
		if(connect != null){
			connect.shutdown();
		}
		try {
			outputStream.close();
		} catch (Exception e) {
			logger.error(e,"Error in close playerOutputStream, ignore it");
		}

		performance.stop();
		this.isWorking = false;
		this.workThread.interrupt();
		try {
			this.workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isRunning() {
		PrtConnect cnn = connect;
		if (cnn != null) {
			return connect.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public int setNetworkState(NetworkState state) {
		PrtConnect cnn = connect;
		if (cnn != null) {
			return cnn.setNetworkState(state);
		} else {
			logger.warn("connect is null");
		}

		return -1;
	}

	@Override
	public int setTransMask(int trans_mask) {
		PrtConnect cnn = connect;
		if (cnn != null) {
			return cnn.setTransMask(trans_mask);
		} else {
			logger.warn("connect is null");
		}

		return -1;
	}

	@Override
	public void setLog(boolean enable, int level) {
		PrtConnect cnn = connect;
		if (cnn != null) {
			cnn.setLog(enable, level);
		} else {
			logger.warn("connect is null");
		}
	}

	@Override
	public int flushLog() {
		PrtConnect cnn = connect;
		if (cnn != null) {
			return cnn.flushLog();
		} else {
			logger.warn("connect is null");
		}

		return -1;
	}

	@Override
	public void onAppEvent(int event, Map<String, Object> extra) {
		PrtConnect cnn = connect;
		// ignore events addressed to another channel
		if (extra != null && extra.containsKey("channel_id")) {
			String channelId = String.valueOf(extra.get("channel_id"));
			if (!StringUtils.equals(channelId, channelID)) {
				return;
			}
		}
		switch (event) {
			case 101: {
				logger.info("set pendingBufferClearFlag true");
				// The buffer is cleared at once, and the flag makes the next native data callback
				// clear it again and drop its data with -2.
				pendingBufferClearFlag = true;
				outputStream.clearBuffer();
				break;
			}
			case 102: {
				String newToken = (String) extra.get("token");
				String channelId = (String) extra.get("channel_id");
				// The token reaches the connection only for a matching channel and a non-empty
				// token.
				if (StringUtils.equals(channelId, channelID) && StringUtils.isNotEmpty(newToken)) {
					cnn.updateChannel("tkn", newToken);
				}
				break;
			}
			case 701:
			case 702: {
				if (cnn != null) {
					// The duration is narrowed to int, and a negative result becomes
					// Integer.MAX_VALUE; for example, 3000000000L casts to -1294967296 and is sent
					// as 2147483647.
					int times = (Integer) extra.get("times");
					long duration = (Long) extra.get("duration");
					int i = (int) duration;
					if (i < 0) {
						i = Integer.MAX_VALUE;
					}
					cnn.notifyBuffering(times, i);
				}
				break;
			}
			case 999: {
				pendingTestRestartPlayer = true;
				break;
			}
		}
	}


	/**
	 * Uses its own 1 MiB pipe: while connected it drains every completed head group, then sleeps 5
	 * ms; an IOException "Pipe closed" is logged as a normal stop.
	 */
	private void runPlayerTask() throws IOException {
		PipelineOutputStream playerOutputStream = new PipelineOutputStream(1048576);
		InputStream playerInputStream = playerOutputStream.getInputStream();
		Runnable onDataReceivedAction = () -> this.engineListener.onDataReceiveStart(playerInputStream);
		while (this.connect.isConnected()) {

			try {
				while (this.connect.isConnected() && processAvailableSliceData(playerOutputStream, onDataReceivedAction)) {
				}
				Thread.sleep(5);
			} catch (Exception e) {
				if (e instanceof IOException && e.getMessage().equalsIgnoreCase("Pipe closed")) {
					logger.info("[%s] Stopped runPlayerTask() by engine closed", this.mediaCode);
				} else {
					logger.error(e,"[%s] Error in runPlayerTask for channel", this.mediaCode);
				}
			}
		}
		try {
			playerOutputStream.close();
		} catch (Exception e) {
			logger.error(e,"Error in close playerOutputStream, ignore it");
		}

		logger.info("[%s] Ended runPlayerTask()", this.mediaCode);
	}

	/**
	 * Returns true only when the head group was completed, written and removed; an incomplete head
	 * returns false, so later groups wait and output stays in order.
	 */
	private boolean processAvailableSliceData(OutputStream playerOutputStream, Runnable onDataReceivedAction) throws IOException, InterruptedException {
		LiveSliceGroup sliceGroup = this.channelData.getFirstGroup();
		if (sliceGroup == null) {
			return false;
		}

		if (logger.isDebug()) {
			logger.debug("[%s] Player: check top group. group[%s], count %s, completed[%s]", this.mediaCode, sliceGroup.getExSeq(), sliceGroup.getCount(), sliceGroup.isCompleted());
		}

		if (!sliceGroup.isCompleted()) {
			return false;
		}

		sliceGroup.setRtt(ResendStat.getRtt());

		if (this.isFirstData && onDataReceivedAction != null) {
			this.isFirstData = false;
			onDataReceivedAction.run();
		}

		try {
			// A write failure is only logged; the group is still removed and the write time
			// updated, so a bad group cannot block the queue.
			sliceGroup.readSliceTreeMap(this.mediaCode, playerOutputStream);
		} catch (Exception e) {
			logger.error("processAvailableSliceData [%s] Error in flushing data group", this.mediaCode);
		}

		this.channelData.removeGroup(sliceGroup);
		this.lastWriteClientTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Runs on each completed group; above groupCacheCount (default 10) it signals onDataOverflow
	 * once and drops the oldest groups, so 13 groups become 10 after three removals.
	 */
	private void handleGroupCacheOverflow() {
		int curGroupCount = this.channelData.getGroupCount();
		this.performance.begin("GroupCache", Performance.Level.IMPORTANT);
		if (curGroupCount > BrtEngineConfig.groupCacheCount) {
			this.performance.end("GroupCache", Performance.Level.IMPORTANT, "GroupCache.Overflow", curGroupCount);
			this.engineListener.onDataOverflow();
			do {
				LiveSliceGroup sliceGroup = this.channelData.getFirstGroup();
				if (sliceGroup == null) {
					break;
				}

				this.channelData.removeGroup(sliceGroup);
				curGroupCount = this.channelData.getGroupCount();

				if (logger.isInfo()) {
					logger.info("[%s] Current group count[%s] is morn than limit %s, drop older group seq[%s], lastWriteClient:%dms ago", this.mediaCode, curGroupCount, BrtEngineConfig.groupCacheCount, sliceGroup.getExSeq(),
							System.currentTimeMillis() - lastWriteClientTime);
				}
			} while (curGroupCount > BrtEngineConfig.groupCacheCount);
		} else {
			this.performance.end("GroupCache", "GroupCache.normal", curGroupCount);
		}
	}

	@Override
	public void onValueRefresh(ValueProvider provider) {
		initCfg(provider);
	}

	/**
	 * Receives connection callbacks for the slice-group path and forwards lifecycle events to the
	 * engine listener.
	 */
	private class ClientConnectListener implements BrtConnectListener {
		@Override
		public void onStart() {
			PrtEngine.this.engineListener.onStart();
		}

		@Override
		public void onAuthPassed(Map info) {
			// Re-arms the first-data handoff, so after each successful auth the listener gets a
			// stream again.
			PrtEngine.this.isFirstData = true;
			PrtEngine.this.engineListener.onAuthPassed();
		}

		@Override
		public void onAuthFailed(int code, String reason) {
			PrtEngine.this.engineListener.onAuthFailed(code, reason);
		}

		@Override
		public void onDataBegin(LiveSliceGroup sliceGroup) {
			// addGroup returning false marks a duplicate, which is only logged when debug is on.
			boolean added = PrtEngine.this.channelData.addGroup(sliceGroup);
			if (!added && logger.isDebug()) {
				logger.debug("[%s] duplicated slice group %s, ignore it", PrtEngine.this.mediaCode, sliceGroup.getExSeq());
			}
		}

		@Override
		public void onDataCompleted(LiveSliceGroup sliceGroup) {
			handleGroupCacheOverflow();
		}

		@Override
		public void onDataDropped(LiveSliceGroup sliceGroup, String reason) {
			PrtEngine.this.channelData.removeGroup(sliceGroup);
		}

		@Override
		public void onInfo(int type, String info, Map param) {

		}

		@Override
		public void onDisconnected(boolean serverReason, int lastMsgReceived, int innerErrorCode) {
			// Passes the disconnect details through unchanged as a stop notice.
			PrtEngine.this.engineListener.onStop(serverReason, lastMsgReceived, innerErrorCode);
		}
	}
}
