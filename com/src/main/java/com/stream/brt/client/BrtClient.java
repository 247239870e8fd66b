/*
 * Wraps one streaming engine and, in app-proxy mode, a local stream proxy, and turns engine events
 * into listener calls that carry a local playback URL. The constructor picks PrtEngine when the
 * URL starts with "prt" and BrtEngine otherwise, and takes solution type, DRM type and proxy mode
 * from the optional callback. start() must follow construction: it initialises the engine with the
 * inner listener and, in app-proxy mode, starts the proxy. In app-proxy mode the engine's data
 * stream is kept in a field that the proxy's connection factory reads back, while in engine-proxy
 * mode the URL points at the port the engine reports. When enabled, forking copies proxied bytes
 * to a file on a background thread.
 */
package com.stream.brt.client;

import com.stream.brt.client.brtconn.BrtRuntime;
import com.stream.brt.client.brtconn.BrtStreamConnectionFactory;
import com.stream.brt.client.brtconn.BrtStreamCreateCallback;
import com.stream.brt.engine.BrtEngine;
import com.stream.brt.engine.PrtEngine;
import com.stream.brt.engine.ValueProvider;
import com.stream.brt.engine.base.BaseEngine;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.core.proxy.proxycommon.ForkedStream;
import com.stream.core.proxy.proxycommon.ForkedStreamFactory;
import com.stream.core.proxy.proxycommon.StreamConnectionFactory;
import com.stream.core.proxy.proxycommon.StreamProxyConfig;
import com.stream.core.proxy.proxycommon.StreamProxyUtils;
import com.stream.core.proxy.simpleproxy.SimpleStreamProxy;
import com.stream.prt.NetworkState;
import com.stream.prt.PrtEngineCallback;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;

public class BrtClient {
    private static Logger logger = LoggerFactory.getLogger(BrtClient.class.getSimpleName());

    /**
     * DRM type codes as returned by PrtEngineCallback.getDrmType(); the default is no DRM.
     */
    public static final int DRMTYPE_NODRM = 0;
    public static final int DRMTYPE_GOOSE = 1;
    public static final int DRMTYPE_IRDETO = 2;

    /**
     * Solution type codes; here only the two live HLS kinds change behaviour, giving a master.m3u8
     * URL instead of master.mpd in engine-proxy mode.
     */
    public static final int SOLUTION_TYPE_NONE = 0;
    public static final int SOLUTION_TYPE_MPT = 1;
    public static final int SOLUTION_TYPE_MPQ = 2;
    public static final int SOLUTION_TYPE_VALO_HLS = 3;
    public static final int SOLUTION_TYPE_DRM_HLS = 4;
    public static final int SOLUTION_TYPE_DRM_DASH = 5;
    public static final int SOLUTION_TYPE_VOD_PLAIN_RPD = 6;
    public static final int SOLUTION_TYPE_VOD_DRM_HLS = 7;
    public static final int SOLUTION_TYPE_VOD_DRM_DASH = 8;
    public static final int SOLUTION_TYPE_LIVE_PLAIN_DASH = 9;

    /**
     * Values compared with mProxyType: with "0" this class builds and runs its own
     * SimpleStreamProxy fed by the engine's input stream, with "1" no proxy is created and the
     * engine reports a channel and port in onDataReady.
     */
    public static final String USE_APP_PROXY = "0";
    public static final String USE_ENGINE_PROXY = "1";

    private String did;
    /**
     * Holds the URL with a leading "prt" rewritten to "brt"; the engine choice is made from the
     * constructor argument, not from this field.
     */
    private String brtUrl;
    private String channelId;
    private String platformInfo;
    private String appVer;

    private ValueProvider valueProvider;
    private BrtClientListener clientListener;
    private BrtMetricStorage brtMetricStorage;

    private BaseEngine baseEngine;
    private SimpleStreamProxy streamProxy;
    /**
     * Set by onDataReceiveStart and read back by the proxy connection factory through
     * getDataInputStream; null until the engine delivers data.
     */
    private InputStream playerInputStream;

    private boolean isShutdown = false;

    private PrtEngineCallback prtEngineCallback;

    /**
     * Defaults used when no callback is given, so the short constructor runs in engine-proxy mode
     * and never creates a SimpleStreamProxy.
     */
    private int mSolutionType = SOLUTION_TYPE_LIVE_PLAIN_DASH;
    private int mDrmType = DRMTYPE_NODRM;
    private String mProxyType = USE_ENGINE_PROXY;

    /**
     * brtUrl must not be null, since replaceFirst is called on it. A non-null callback overrides
     * the three mode fields before they are used to choose the engine setup.
     */
    public BrtClient(String did, String channelId, String brtUrl, String platform,
                     String appVer, ValueProvider valueProvider, BrtClientListener clientListener,
                     BrtMetricStorage brtMetricStorage, PrtEngineCallback callback) {

        logger.info("BrtClient construct.");
        this.did = did;
        this.channelId = channelId;
        // Only the leading scheme is rewritten.
        this.brtUrl = brtUrl.replaceFirst("^prt", "brt");
        this.platformInfo = platform;
        this.valueProvider = valueProvider;
        this.clientListener = clientListener;
        this.appVer = appVer;
        this.brtMetricStorage = brtMetricStorage;

        if (callback != null) {
            mSolutionType = callback.getSolutionType();
            mDrmType = callback.getDrmType();
            mProxyType = callback.getEproxy();
        }

        // Tested on the argument because the field was already rewritten to "brt" and would never
        // match here.
        if (brtUrl.startsWith("prt")) {
            baseEngine = new PrtEngine(callback);
        } else {
            baseEngine = new BrtEngine();
        }

        // The proxy is only built here and started in start(); in engine-proxy mode streamProxy
        // stays null, which isRunning, shutdown and closeCurrentConnection check for.
        if (mProxyType.equals(USE_APP_PROXY)) {
            initStreamProxy();
        }
    }

    /**
     * Passes a null callback, so the defaults stay in force; a "prt" URL still gets a PrtEngine,
     * constructed with null.
     */
    public BrtClient(String did, String channelId, String brtUrl, String platform,
                     String appVer, ValueProvider valueProvider, BrtClientListener clientListener,
                     BrtMetricStorage brtMetricStorage) {
        this(did, channelId, brtUrl, platform, appVer, valueProvider, clientListener, brtMetricStorage, null);
    }

    /**
     * The connection factory's callback returns a fixed runtime carrying this client's URL and did
     * as its serial, and hands out whatever stream playerInputStream holds at call time.
     */
    private void initStreamProxy() {
        StreamConnectionFactory brtStreamConnectionFactory = new BrtStreamConnectionFactory(valueProvider, new BrtStreamCreateCallback() {
            @Override
            public BrtRuntime getNextAvailableAccount(String otherExcludeAccountUniqueId) {
                BrtRuntime runtime = new BrtRuntime();
                runtime.setId("xxxyyy");
                runtime.setProviderId("test1");
                runtime.setBrtUrl(brtUrl);
                runtime.setSn(did);
                return runtime;
            }

            @Override
            public InputStream getDataInputStream() {
                // Returns the field's current value, so a connection opened before
                // onDataReceiveStart receives null.
                return playerInputStream;
            }
        });

        StreamProxyConfig streamProxyConfig = new StreamProxyConfig();
        streamProxyConfig.setAllowOnlyOneConnection(true);
        streamProxyConfig.setStreamConnectionFactory(brtStreamConnectionFactory);
        streamProxyConfig.setCacheClientQueueSize(1024);
        streamProxyConfig.setCacheOverflowBlockSize(8192);

        // Must run before the SimpleStreamProxy is constructed from this config, or the fork
        // factory would not be part of it.
        setupForkedStreamForProxy(streamProxyConfig);

        streamProxy = new SimpleStreamProxy(streamProxyConfig);
    }

    /**
     * Passes port 0 through to the proxy; getLocalPlayUrl later reads the port actually used
     * through getPort().
     */
    public void start() throws Exception {
        this.start(0);
    }

    /**
     * The engine is initialised before the proxy starts. If the engine delivers data before the
     * proxy is running, getLocalPlayUrl throws inside onDataReceiveStart, which logs it and sends
     * no onReady.
     */
    public void start(int localProxyPort) throws Exception {
        baseEngine.initModule(did, brtUrl, platformInfo, appVer,
                new HUdpPlayerReader(), valueProvider, brtMetricStorage);

        if (mProxyType.equals(USE_APP_PROXY)) {
            streamProxy.start(localProxyPort);
        }
    }

    /**
     * Stops the proxy first and then the engine, each in its own try so a failure in one does not
     * skip the other; null and stopped parts are skipped, so repeated calls only reach
     * baseEngine.shutdown again.
     */
    public void shutdown() {
        try {
            if (streamProxy != null && streamProxy.isRunning()) {
                streamProxy.shutdown();
            }
        } catch (Exception e) {
            logger.error(e, "shutdown stream proxy error");
        }
        try {
            if (baseEngine != null) baseEngine.shutdown();
        } catch (Exception e) {
            logger.error(e, "shutdown baseEngine error");
        }
    }

    public boolean isRunning() {
        // Without a stream proxy (engine-proxy mode) it follows the engine alone.
        if (streamProxy == null) {
            return baseEngine != null && baseEngine.isRunning();
        }
        // With a proxy, both the proxy and the engine must be running.
        if (streamProxy != null && streamProxy.isRunning() &&
                baseEngine != null && baseEngine.isRunning()) {
            return true;
        }
        return false;
    }

    public void closeCurrentConnection(){
        // Does nothing in engine-proxy mode, where no proxy exists.
        if (streamProxy != null){
            streamProxy.closeClientSockets(false);
        }
    }

    /**
     * These delegate straight to the engine, which the constructor always assigns, and return its
     * codes unchanged.
     */
    public int setNetworkState(NetworkState state) {
        return baseEngine.setNetworkState(state);
    }

    public int setTransMask(int mask) {
        return baseEngine.setTransMask(mask);
    }

    public void setLog(boolean debug_on, int log_off) {
        baseEngine.setLog(debug_on, log_off);
    }

    public int flushLog() {
        return baseEngine.flushLog();
    }

    /**
     * Only called from onDataReceiveStart, which returns early unless in app-proxy mode, so the
     * two state checks always apply there.
     */
    private String getLocalPlayUrl() throws Exception {
        if (mProxyType.equals(USE_APP_PROXY)) {
            if (streamProxy == null) {
                throw new IllegalStateException("StreamProxy is not init");
            }
            if (!streamProxy.isRunning()) {
                throw new IllegalStateException("StreamProxy is not started yet");
            }
        }

        // random path plus url hash, with "mpd" and "dash" masked out
        String url = RandomStringUtils.randomAlphanumeric(20) + Math.abs(brtUrl.hashCode());
        url = url.replace("mpd", "aaa").replace("dash", "d");
        int localProxyPort = streamProxy.getPort();

        String playUrl = String.format("http://127.0.0.1:%s/%s.ts", localProxyPort, url);
        return playUrl;
    }

    private String getLocalPlayUrl(int chanid, int mediaRstPort) throws Exception {
        String playUrl = "";
        if (mSolutionType == SOLUTION_TYPE_DRM_HLS || mSolutionType == SOLUTION_TYPE_VALO_HLS) {
            playUrl = String.format("http://127.0.0.1:%s/%s/master.m3u8", mediaRstPort, chanid);
        } else {
            playUrl = String.format("http://127.0.0.1:%s/%s/master.mpd", mediaRstPort, chanid);
        }
        return playUrl;
    }

    /**
     * Engine listener that forwards each event to clientListener. Each forwarding callback
     * tolerates a null listener and catches exceptions so a throwing client does not propagate
     * back into the engine.
     */
    private class HUdpPlayerReader implements BaseEngineListener {
        @Override
        public void onStart() {
            try {
                logger.info("onStart");
                if (clientListener != null) {
                    clientListener.onStart();
                }
            } catch (Exception e) {
                logger.info(e, "Error in onStart");
            }
        }

        @Override
        public void onAuthPassed() {
            try {
                logger.info("onAuthPassed");
                if (clientListener != null) {
                    clientListener.onAuthPassed();
                }
            } catch (Exception e) {
                logger.info(e, "Error in onAuthPassed");
            }
        }

        @Override
        public void onAuthFailed(int errorCode, String errorMsg) {
            try {
                logger.info("onAuthFailed:%s, %s", errorCode, errorMsg);
                if (clientListener != null) {
                    clientListener.onAuthFailed(errorCode, errorMsg);
                }
            } catch (Exception e) {
                logger.info(e, "Error in onAuthFailed");
            }
        }

        @Override
        public void onDataReceiveStart(InputStream inputStream) {
            // Ignored in engine-proxy mode; in app-proxy mode the stream becomes the proxy's data
            // source before the play URL is built.
            if (!mProxyType.equals(USE_APP_PROXY)) return;

            playerInputStream = inputStream;

            logger.info("onDataReceiveStart");
            try {
                String playUrl = getLocalPlayUrl();
                if (clientListener != null) {
                    // The extra-info map is always empty.
                    clientListener.onReady(playUrl, new HashMap(0));
                }
            } catch (Exception e) {
                logger.info(e, "Error in onDataReceiveStart");
            }
        }

        @Override
        public void onDataOverflow() {
            try {
                logger.info("onDataOverflow");
                if (clientListener != null) {
                    clientListener.onOverflow();
                }
            } catch (Exception e) {
                logger.info(e, "Error in onDataOverflow");
            }
        }

        @Override
        public void onDataReceiveStop(int errorCode, String errorMsg) {
            try {
                logger.info("onDataReceiveStop:%s, %s", errorCode, errorMsg);
                if (clientListener != null) {
                    clientListener.onError(errorCode, errorMsg);
                }
            } catch (Exception e) {
                logger.info(e, "Error in onDataReceiveStop");
            }
        }

        @Override
        public void onStop(boolean needRetry, int brtErrCode, int innerErrCode) {
            try {
                // The message text carries needRetry and brtErrCode, while the listener gets
                // innerErrCode as its code.
                String msg = String.format("onStop:%s, %s", needRetry, brtErrCode);
                logger.info(msg);
                if (clientListener != null) {
                    clientListener.onStop(innerErrCode, msg);
                }

            } catch (Exception e) {
                logger.info(e, "Error in onStop");
            }
        }

        @Override
        public void onInfo(boolean prerollVisible,
                           int repeatCount,
                           int category) {
            try {
                if (streamProxy != null) {
                    // Buffered proxy data is cleared before the listener hears of the event.
                    streamProxy.clearDataBuffer();
                }
                String msg = String.format("onInfor:%s, %s", prerollVisible, repeatCount);
                logger.info(msg);
                if (clientListener != null) {
                    clientListener.onInfo(category, msg);
                }
            } catch (Exception e) {
                logger.info(e, "Error in onInfo");
            }
        }

        @Override
        public void onInfo(int category, Map<String, Object> info) {
            try {
                if (clientListener != null) {
                    clientListener.onInfo(category, info);
                }
            } catch (Exception e) {
                logger.info(e, "Error in onInfo");
            }
        }

        @Override
        public void onDataReady(int chanid, int mediaRstPort) {
            // Only engine-proxy mode uses the reported channel and port; app-proxy mode gets its
            // URL from onDataReceiveStart.
            if (!mProxyType.equals(USE_ENGINE_PROXY)) return;

            try {
                String playUrl = getLocalPlayUrl(chanid, mediaRstPort);
                if (clientListener != null) {
                    clientListener.onReady(playUrl, new HashMap(0));
                }
            } catch (Exception e) {
                logger.info(e, "Error in onReady");
            }
        }
    }

    public void onAppEvent(int event, Map<String, Object> context) {
        // Silently ignored if no engine exists.
        if (baseEngine != null) {
            baseEngine.onAppEvent(event, context);
        }
    }

    /**
     * Enabled only when the value provider returns true for "fork_proxy". Each forked stream the
     * proxy creates gets its own writer thread and queue, writing to channelId plus the current
     * millisecond time plus ".ts" in the "fork_dir" directory.
     */
    private void setupForkedStreamForProxy(StreamProxyConfig streamProxyConfig) {
        if (valueProvider != null &&
                valueProvider.val("fork_proxy", false)) {
            final String savePath = valueProvider.val("fork_dir", "");
            streamProxyConfig.setStreamFactory(
                    new ForkedStreamFactory() {
                        public ForkedStream createForkedStream(Properties properties) {
                            // Atomic, so a close or abort from the proxy thread reaches the
                            // writer thread's loop.
                            final AtomicBoolean isForkedStreamClosed = new AtomicBoolean(false);
                            // Fair queue of up to 1000 chunks; write() offers without waiting, so
                            // a full queue drops the chunk and logs instead of blocking the proxy.
                            final ArrayBlockingQueue<Triple<byte[], Integer, Integer>> dataBufferQ =
                                    new ArrayBlockingQueue<>(1000, true);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    FileOutputStream fos = null;
                                    try {
                                        logger.info("start forked stream thread");
                                        File dir = new File(savePath);
                                        // The thread ends here without reading the queue, so later
                                        // writes fill it to 1000 chunks and then are dropped.
                                        if (!dir.exists() || !dir.isDirectory()) {
                                            logger.error("forked dir invalid");
                                            return;
                                        }
                                        fos = new FileOutputStream(new File(dir, channelId + System.currentTimeMillis() + ".ts"));
                                        while (!isForkedStreamClosed.get()) {
                                            // The five-second timeout lets the loop recheck the
                                            // closed flag even when no data arrives.
                                            Triple<byte[], Integer, Integer> t = dataBufferQ.poll(5, TimeUnit.SECONDS);
                                            if (t != null) {
                                                fos.write(t.getLeft(), t.getMiddle(), t.getRight());
                                            }
                                        }

                                        // drain what is still queued after close
                                        while (dataBufferQ.size() > 0) {
                                            Triple<byte[], Integer, Integer> t = dataBufferQ.poll(5, TimeUnit.SECONDS);
                                            if (t != null) {
                                                fos.write(t.getLeft(), t.getMiddle(), t.getRight());
                                            }
                                        }

                                        logger.warn("forked stream exit");
                                    } catch (Exception e) {
                                        logger.error(e, "forked stream thread error");
                                    } finally {
                                        // fos is still null when the directory check failed.
                                        StreamProxyUtils.closeQuietly(fos);
                                    }
                                }
                            }).start();
                            // refresh and flush do nothing; abort and close both only set the
                            // flag, so in either case the thread writes out what is still queued
                            // before exiting.
                            return new ForkedStream() {
                                @Override
                                public void refresh() {
                                }

                                @Override
                                public void abort() {
                                    isForkedStreamClosed.set(true);
                                }

                                @Override
                                public void write(byte[] bytes, int offset, int len) throws IOException {
                                    // The array is queued by reference, so the bytes written are
                                    // those the array holds when the writer thread reaches the
                                    // chunk.
                                    if (!dataBufferQ.offer(new ImmutableTriple<>(bytes, offset, len))) {
                                        logger.error("forked stream data buffer Q lose data");
                                    }
                                }

                                @Override
                                public void close() throws IOException {
                                    isForkedStreamClosed.set(true);
                                }

                                @Override
                                public void flush() throws IOException {
                                }
                            };
                        }
                    }
            );
        }
    }
}
