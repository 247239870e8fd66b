package com.stream.prt;

import com.stream.stubs.MediaPort;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the Java face of the native PRT transport library, which can't be had here. It does
 * the transport's work plainly over TCP on this machine: each channel reads the first seeder (or
 * tracker) named in its parameters, hands the bytes to the JniPrtListener in blocks, serves them on
 * a local HTTP media port, reports metrics and state about once a second, and reports the events
 * the engine acts on (4098: empty token, 4099: the seeder closed). The other calls are recorded in
 * the log.
 */
public class JniApi {
	public static final String seperator_and = "&";
	public static final String seperator_comma = ",";

	private static final Logger logger = LoggerFactory.getLogger(JniApi.class.getSimpleName());
	private static final JniApi instance = new JniApi();

	private final AtomicInteger lastIndex = new AtomicInteger();
	private final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

	public static JniApi getInstance() {
		return instance;
	}

	public void loadlib(String path) {
		logger.info("loadlib [%s]", path);
	}

	public int setParam(String params, String extra) {
		logger.info("setParam [%s]", params);
		return 0;
	}

	public int init(String workPath, String cfgFile, String logFile) {
		logger.info("init work path [%s], cfg file [%s]", workPath, cfgFile);
		return 0;
	}

	/**
	 * A new channel index above 0, or -1 when the seeder can't be reached.
	 */
	public int startChannel(String sysParams, String channelParams, JniPrtListener listener, String extra) {
		Map<String, String> params = parse(sysParams);
		params.putAll(parse(channelParams));
		String servers = StringUtils.isEmpty(params.get("ph")) ? params.get("th") : params.get("ph");
		String seeder = StringUtils.split(StringUtils.defaultString(servers), ",-")[0];
		Socket socket;
		try {
			socket = MediaPort.connect(seeder);
		} catch (Exception e) {
			logger.warn("startChannel: seeder [%s] unreachable: %s", seeder, e);
			return -1;
		}
		Channel channel = new Channel(lastIndex.incrementAndGet(), seeder, socket, params, listener);
		channels.put(channel.index, channel);
		Thread thread = new Thread(channel, "prt-channel-" + channel.index);
		thread.setDaemon(true);
		thread.start();
		return channel.index;
	}

	public int stopChannel(int index) {
		Channel channel = channels.remove(index);
		if (channel != null) {
			channel.stop();
		}
		return 0;
	}

	public String getVersion() {
		return "prt-stand-in-1.0";
	}

	public int setNetworkState(NetworkState state, String localIp) {
		logger.info("setNetworkState %s, %s", state, localIp);
		return 0;
	}

	public int setTransMask(int mask) {
		logger.info("setTransMask %d", mask);
		return 0;
	}

	public void setLog(boolean enable, int period) {
		logger.info("setLog %s, %d", enable, period);
	}

	public int flushLog() {
		logger.info("flushLog");
		return 0;
	}

	public void notifyBuffering(int index, int times, int duration) {
		logger.info("notifyBuffering channel %d: times %d, duration %d", index, times, duration);
	}

	public int updateChannel(int index, String keyValue) {
		logger.info("updateChannel %d: %s", index, keyValue);
		Channel channel = channels.get(index);
		if (channel != null) {
			channel.params.putAll(parse(keyValue));
		}
		return 0;
	}

	public int setUpnpResult(int index, String result) {
		logger.info("setUpnpResult %d: %s", index, result);
		return 0;
	}

	private static Map<String, String> parse(String pairs) {
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		for (String pair : StringUtils.split(StringUtils.defaultString(pairs), seperator_and)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return map;
	}

	private static class Channel implements Runnable {
		private final int index;
		private final String seeder;
		private final Socket socket;
		private final Map<String, String> params;
		private final JniPrtListener listener;
		private volatile MediaPort mediaPort;
		private volatile boolean stopped;

		Channel(int index, String seeder, Socket socket, Map<String, String> params, JniPrtListener listener) {
			this.index = index;
			this.seeder = seeder;
			this.socket = socket;
			this.params = params;
			this.listener = listener;
		}

		@Override
		public void run() {
			try {
				// the engine learns the index only once startChannel has returned
				Thread.sleep(200);
				if (StringUtils.isEmpty(params.get("tkn"))) {
					listener.onEvent(index, 4098, "", "empty token");
					return;
				}
				String tracker = StringUtils.split(StringUtils.defaultIfEmpty(params.get("th"), seeder), ",-")[0];
				listener.onNatReq(index, tracker.substring(0, tracker.lastIndexOf(':')), Integer.parseInt(params.get("port-b")));
				mediaPort = new MediaPort(seeder);
				if (stopped) {
					mediaPort.close();
					return;
				}
				listener.onDataReady(index, mediaPort.getPort());

				InputStream in = socket.getInputStream();
				byte[] buf = new byte[16384];
				long bytes = 0, blocks = 0, refused = 0, reported = System.currentTimeMillis();
				for (int n; (n = in.read(buf)) > 0; ) {
					bytes += n;
					if (listener.onDataAvail(index, (int) blocks++, buf, 0, n, 100) <= 0) {
						refused++;
					}
					if (System.currentTimeMillis() - reported >= 1000) {
						reported = System.currentTimeMillis();
						Map<String, String> metric = new HashMap<String, String>();
						metric.put("bytes", String.valueOf(bytes));
						metric.put("blocks", String.valueOf(blocks));
						metric.put("refused", String.valueOf(refused));
						listener.onState(1, new HashMap<String, String>(metric));
						listener.onMetric(index, metric);
					}
				}
				if (!stopped) {
					listener.onEvent(index, 4099, "", "seeder closed");
				}
			} catch (Exception e) {
				if (!stopped) {
					logger.warn("channel %d: %s", index, e);
					listener.onEvent(index, 4099, "", String.valueOf(e));
				}
			}
		}

		void stop() {
			stopped = true;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			if (mediaPort != null) {
				mediaPort.close();
			}
		}
	}
}
