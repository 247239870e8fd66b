package com.stream.brt.engine;

import com.stream.brt.engine.base.BaseEngine;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.prt.NetworkState;
import com.stream.stubs.MediaPort;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the BRT network engine (a UDP transport with its own servers, logins, resends and
 * throttling), which can't be had here. It reads the stream plainly over TCP from the URL's host and
 * port (BrtEngineConfig.serverPort when the URL has none), hands it on for app-proxy mode and serves
 * it on a local HTTP media port for engine-proxy mode.
 */
public class BrtEngine extends BaseEngine {
	private static final Logger logger = LoggerFactory.getLogger(BrtEngine.class.getSimpleName());
	private static final AtomicInteger lastChannel = new AtomicInteger();

	private volatile Socket socket;
	private volatile MediaPort mediaPort;
	private volatile boolean isShutdown;

	public BrtEngine() {
	}

	@Override
	public void initModule(String did, String brtUrl, String platform, String appVer, final BaseEngineListener listener, ValueProvider provider, BrtMetricStorage brtMetricStorage) throws Exception {
		URI uri = new URI(brtUrl);
		final String server = uri.getHost() + ":" + (uri.getPort() < 0 ? BrtEngineConfig.serverPort : uri.getPort());
		new Thread(() -> {
			try {
				// BrtClient starts its proxy once initModule has returned
				Thread.sleep(200);
				listener.onStart();
				socket = MediaPort.connect(server);
			} catch (Exception e) {
				logger.warn("server [%s] unreachable: %s", server, e);
				listener.onAuthFailed(-1, String.valueOf(e));
				return;
			}
			try {
				listener.onAuthPassed();
				mediaPort = new MediaPort(server);
				if (isShutdown) {
					shutdown();
					return;
				}
				listener.onDataReceiveStart(socket.getInputStream());
				listener.onDataReady(lastChannel.incrementAndGet(), mediaPort.getPort());
			} catch (Exception e) {
				logger.error(e, "brt channel [%s] failed", server);
				listener.onDataReceiveStop(-1, String.valueOf(e));
			}
		}, "brt-engine").start();
	}

	@Override
	public void shutdown() {
		isShutdown = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception ignored) {
		}
		if (mediaPort != null) {
			mediaPort.close();
		}
	}

	@Override
	public boolean isRunning() {
		Socket s = socket;
		return s != null && !s.isClosed();
	}

	@Override
	public int setNetworkState(NetworkState state) {
		return 0;
	}

	@Override
	public int setTransMask(int trans_mask) {
		return 0;
	}

	@Override
	public void setLog(boolean enable, int level) {
	}

	@Override
	public int flushLog() {
		return 0;
	}

	@Override
	public void onAppEvent(int event, Map<String, Object> extra) {
	}
}
