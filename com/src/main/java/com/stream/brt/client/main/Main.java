/*
 * Runs a BrtClient from the command line: the first argument is the URL and the remaining
 * key=value arguments become settings in one ArgValueProvider. That provider is shared by the
 * client and by ArgEngineCallback, which answers the engine's queries from the URL's parts and
 * from the same settings. PrintingListener echoes each client event to standard output. main
 * builds the client, starts it on the port setting, blocks reading standard input until it ends,
 * then shuts the client down.
 */
package com.stream.brt.client.main;

import com.stream.brt.client.BrtClient;
import com.stream.brt.client.BrtClientListener;
import com.stream.brt.engine.ValueProvider;
import com.stream.brt.engine.metric.BrtMetricStorage;
import com.stream.brt.engine.metric.BrtMetricStorageDefault;
import com.stream.prt.NetworkState;
import com.stream.prt.PrtEngineCallback;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main URL [key=value ...]: starts a BrtClient for the URL, prints each listener callback, and runs
 * until its standard input ends, then shuts the client down. The pairs are the client's settings.
 */
public class Main {
    private static Logger logger = LoggerFactory.getLogger(Main.class.getSimpleName());

    /**
     * With no arguments it exits with status 2. The port setting defaults to 0 and is parsed as an
     * Integer, so port=abc fails with NumberFormatException before start is called.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Main <url> [key=value ...]");
            System.exit(2);
        }
        ArgValueProvider values = new ArgValueProvider(Arrays.copyOfRange(args, 1, args.length));
        BrtClient client = createClient(args[0], values, new ArgEngineCallback(args[0], values),
                new PrintingListener(), new BrtMetricStorageDefault());
        client.start(values.val("port", 0));
        // Reads and discards input bytes; read returns -1 only at end of stream, so the client
        // keeps running until standard input closes, and shutdown is reached only after that.
        while (System.in.read() >= 0) {
        }
        client.shutdown();
    }

    /**
     * The channel id comes from the callback, so it follows channel_id or the URL's first path
     * segment; did, platform and app_ver default to empty, "java" and "1.0".
     */
    public static BrtClient createClient(String url, ArgValueProvider values, PrtEngineCallback callback,
                                         BrtClientListener listener, BrtMetricStorage storage) {
        return new BrtClient(values.val("did", ""), callback.getChannelId(), url, values.val("platform", "java"),
                values.val("app_ver", "1.0"), values, listener, storage, callback);
    }

    /**
     * Settings from key=value pairs; each value is read as the type of its default.
     */
    public static class ArgValueProvider implements ValueProvider {
        /**
         * Keys map to raw text, and parsing happens on every val call, so a later put or refresh
         * changes what the next read returns.
         */
        private final Map<String, String> values = new ConcurrentHashMap<>();
        /**
         * Copy-on-write lets refresh iterate a snapshot while listeners are added concurrently; a
         * listener added during a refresh is not told of that refresh.
         */
        private final List<RefreshListener> listeners = new CopyOnWriteArrayList<>();

        public ArgValueProvider(String... pairs) {
            put(pairs);
        }

        public void put(String... pairs) {
            for (String pair : pairs) {
                // Splits at the first '=': "a=b=c" stores key a with value "b=c", and "a=" stores
                // an empty value. Pairs with no '=' or an empty key (eq of -1 or 0) are dropped,
                // and a repeated key keeps its last value.
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }

        /**
         * Sets the pairs and announces the refresh to every listener.
         */
        public void refresh(String... pairs) {
            // The values are stored before any listener runs, so listeners read the new values
            // from this provider.
            put(pairs);
            for (RefreshListener listener : listeners) {
                listener.onValueRefresh(this);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T val(String key, T def) {
            // A missing key returns def before any parsing, so an unsupported default type fails
            // only when its key is set.
            String v = values.get(key);
            if (v == null || def == null || def instanceof String) {
                // With a null or String default the raw text is returned through an unchecked
                // cast.
                return v == null ? def : (T) v;
            } else if (def instanceof Integer) {
                // Example: port=8080 with default 0 gives Integer 8080; non-numeric text throws
                // NumberFormatException.
                return (T) Integer.valueOf(v);
            } else if (def instanceof Long) {
                return (T) Long.valueOf(v);
            } else if (def instanceof Short) {
                return (T) Short.valueOf(v);
            } else if (def instanceof Double) {
                return (T) Double.valueOf(v);
            } else if (def instanceof Boolean) {
                // Boolean.valueOf is true only for "true" in any letter case; "yes" or "1" read as
                // false.
                return (T) Boolean.valueOf(v);
            } else if (def instanceof Character) {
                // Takes the first character; an empty value throws
                // StringIndexOutOfBoundsException.
                return (T) (Character) v.charAt(0);
            }
            throw new IllegalArgumentException("unsupported type of " + key);
        }

        @Override
        public void addRefreshListener(RefreshListener listener) {
            listeners.add(listener);
        }
    }

    /**
     * The PRT parameters of URL (tracker and seeder: its host:port; channel and media code: its first
     * path segment; token: its token parameter), the rest from the settings.
     */
    public static class ArgEngineCallback implements PrtEngineCallback {
        private static final Pattern URL = Pattern.compile("^[^:]*://([^/?]*)/?([^/?]*)");
        /**
         * Needs ? or & directly before token, so mytoken=x is not matched; the value runs to the
         * next &, giving ab in the example above.
         */
        private static final Pattern TOKEN = Pattern.compile("[?&]token=([^&]*)");

        private final String url;
        private final ArgValueProvider values;

        public ArgEngineCallback(String url, ArgValueProvider values) {
            this.url = url;
            this.values = values;
        }

        private static String find(Pattern pattern, String url, int group) {
            Matcher m = pattern.matcher(url);
            // Only the first match counts; no match yields an empty string rather than null.
            return m.find() ? m.group(group) : "";
        }

        public int getSolutionType() {
            return values.val("solution_type", BrtClient.SOLUTION_TYPE_LIVE_PLAIN_DASH);
        }

        public int getDrmType() {
            return values.val("drm_type", BrtClient.DRMTYPE_NODRM);
        }

        public String getEproxy() {
            return values.val("eproxy", BrtClient.USE_ENGINE_PROXY);
        }

        public String getWorkPath() {
            // Defaults to the JVM's temporary directory.
            return values.val("work_path", System.getProperty("java.io.tmpdir"));
        }

        public String getCfgFile() {
            return values.val("cfg_file", "");
        }

        public String getLogFile() {
            return values.val("log_file", "");
        }

        public void onStateInfo(Map info) {
            logger.debug("state: %s", info);
        }

        public void onPrtVersion(String version) {
            logger.info("prt version: %s", version);
        }

        public long getConnectionId() {
            return values.val("connection_id", 0L);
        }

        public String getAccountId() {
            return values.val("account_id", "");
        }

        public String getDeviceId() {
            return values.val("did", "");
        }

        public String getTracker(String brtUrl) {
            return find(URL, brtUrl, 1);
        }

        /**
         * Tracker and seeder both resolve to the same host:port.
         */
        public String getSeeder(String brtUrl) {
            return find(URL, brtUrl, 1);
        }

        public String getChannel(String brtUrl) {
            return find(URL, brtUrl, 2);
        }

        public String getToken(String brtUrl) {
            return find(TOKEN, brtUrl, 1);
        }

        public String getLocalIP() {
            return values.val("local_ip", "");
        }

        public boolean isAdminMode() {
            return values.val("admin_mode", false);
        }

        public NetworkState getNetworkState() {
            // The text must be the exact name of a NetworkState constant, or Enum.valueOf throws
            // IllegalArgumentException.
            return NetworkState.valueOf(values.val("network_state", NetworkState.ETHERNET.name()));
        }

        public int getTransMask() {
            return values.val("trans_mask", 0);
        }

        public <T> T getCfgValue(String key, Class<T> c, T def) {
            // Parsing follows the type of def, so a Long default reads the text as a Long.
            return values.val(key, def);
        }

        public void setCfgValues(String pairs) {
            // Splits a query-style string such as a=1&b=2 into pairs; unlike refresh, it does not
            // notify refresh listeners.
            values.put(pairs.split("&"));
        }

        public String getChannelId() {
            // The URL's first path segment is computed even when channel_id is set, and is
            // returned only when it is not.
            return values.val("channel_id", getChannel(url));
        }

        public String getMediaCode(String brtUrl) {
            // The media code is the same first path segment as the channel.
            return getChannel(brtUrl);
        }

        public int getPlayerCacheTime() {
            return values.val("player_cache_time", 0);
        }
    }

    /**
     * Writes one line per callback to standard output, with codes and messages separated by
     * spaces.
     */
    private static class PrintingListener implements BrtClientListener {
        public void onStart() {
            System.out.println("onStart");
        }

        public void onAuthPassed() {
            System.out.println("onAuthPassed");
        }

        public void onAuthFailed(int errorCode, String errorMsg) {
            System.out.println("onAuthFailed " + errorCode + " " + errorMsg);
        }

        public void onReady(String localUrl, Map extraInfo) {
            // Only the local URL is printed; extraInfo is not shown.
            System.out.println("onReady " + localUrl);
        }

        public void onOverflow() {
            System.out.println("onOverflow");
        }

        public void onError(int errorCode, String errorMsg) {
            System.out.println("onError " + errorCode + " " + errorMsg);
        }

        public void onStop(int innerErrCode, String msg) {
            System.out.println("onStop " + innerErrCode + " " + msg);
        }

        public void onInfo(int innerErrCode, String msg) {
            System.out.println("onInfo " + innerErrCode + " " + msg);
        }

        public void onInfo(int category, Map<String, Object> info) {
            System.out.println("onInfo " + category + " " + info);
        }
    }
}
