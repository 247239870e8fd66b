/*
 * Drives BrtClient end to end against a Seeder on a free local port that is given DATA. Each test
 * builds a client the way Main does and records every listener call into calls through a dynamic
 * proxy. It then polls with await until an expected call, file or value shows up or ten seconds
 * pass. startSeeder and stop bracket each test, so each one gets a fresh seeder and ends with any
 * client shut down. The tests cover both proxy play URLs, forked file output, HLS and brt URLs,
 * auth failures, host ranges, network state, app events, native reports, UPnP mapping, setting
 * refresh, the file engine and Main's stdin loop.
 */
package com.stream.brt.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.stream.brt.client.main.Main;
import com.stream.brt.client.main.Main.ArgEngineCallback;
import com.stream.brt.client.main.Main.ArgValueProvider;
import com.stream.brt.engine.BrtEngineConfig;
import com.stream.brt.engine.base.BaseEngineListener;
import com.stream.prt.NetworkState;
import com.stream.stubs.Seeder;
import com.stream.stubs.UpnpGateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What the client does, through BrtClient built as Main builds it, against the seeder stand-in.
 */
public class BrtClientTest {
    /**
     * 100000 random bytes from seed 7, the same on every run; they are handed to the seeder, and
     * what players read is compared against them.
     */
    private static final byte[] DATA = new byte[100000];

    static {
        new Random(7).nextBytes(DATA);
    }

    /**
     * Gives each test its own folder, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Every call to the listener, as {method name, arguments...}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Every map passed to the metrics callback, in arrival order.
     */
    private final List<Map<String, String>> metrics = new CopyOnWriteArrayList<>();
    private Seeder seeder;
    private ArgValueProvider values;
    private BrtClient client;

    @Before
    public void startSeeder() throws IOException {
        // Port 0 lets the seeder choose a free port, which prt reads back with getPort;
        // seederEndStopsTheChannel swaps in one built with false.
        seeder = new Seeder(0, DATA, true);
    }

    @After
    public void stop() throws IOException {
        // client stays null when a test fails before start, and
        // fileEngineReplaysTheFileExactlyThenStops never sets it.
        if (client != null) {
            client.shutdown();
        }
        seeder.close();
    }

    private <T> T listener(Class<T> type) {
        // Each call returns null, which suits void methods; a listener method returning a
        // primitive would throw NullPointerException here.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Example: onAuthFailed(1001, "invalid_token2") is stored as {"onAuthFailed", 1001,
            // "invalid_token2"}; a call with no arguments becomes a one-element array.
            Object[] call = new Object[args == null ? 1 : args.length + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return null;
        }));
    }

    private static <T> T await(Callable<T> found) throws Exception {
        // Polls every 20 ms for up to 10 seconds and returns the first non-null result; an
        // exception thrown by found ends the wait at once.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T t = found.call();
            if (t != null) {
                return t;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The first call that begins with head. */
    private Object[] call(Object... head) {
        for (Object[] call : calls) {
            // Elements are compared with equals, so a boxed number in head must match the recorded
            // type: 4099 as Integer does not match a Long argument.
            if (call.length >= head.length && Arrays.equals(head, Arrays.copyOf(call, head.length))) {
                return call;
            }
        }
        return null;
    }

    private Object[] awaitCall(Object... head) throws Exception {
        try {
            return await(() -> call(head));
        } catch (AssertionError e) {
            // Rethrown with the head and every recorded call, so a timeout shows what did arrive.
            throw new AssertionError("no " + Arrays.toString(head) + " in " + calls);
        }
    }

    private String awaitPlayUrl() throws Exception {
        // The play URL is the first argument of the first onReady call.
        return (String) awaitCall("onReady")[1];
    }

    private String prt(String channel) {
        // A prt URL on the local seeder with token t1; tests that need another host, port or token
        // write the URL out in full.
        return "prt://127.0.0.1:" + seeder.getPort() + "/" + channel + "?token=t1";
    }

    private BrtClient start(String url, String... pairs) throws Exception {
        // Kept in values so tests can put or refresh settings on the running client.
        values = new ArgValueProvider(pairs);
        client = Main.createClient(url, values, new ArgEngineCallback(url, values), listener(BrtClientListener.class), metrics::add);
        client.start();
        return client;
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        // readFully blocks until n bytes arrive and throws EOFException if the stream ends first.
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return read(in, DATA.length);
        }
    }

    private static int closedPort() throws IOException {
        // Binds and then frees a port at once, so nothing is expected to listen on it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void appProxyServesTheSeederBytesAndEndsOnCloseCurrentConnection() throws Exception {
        // With eproxy=0 the play URL is expected to be an http .ts URL on 127.0.0.1.
        start(prt("c1"), "eproxy=0");
        awaitCall("onStart");
        awaitCall("onAuthPassed");
        String url = awaitPlayUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/\\w+\\.ts"));

        // A raw socket sends HEAD so the whole reply can be read until close; it must be a 200
        // status line and headers ending in a blank line, with no body.
        try (Socket head = new Socket("127.0.0.1", new URL(url).getPort())) {
            head.getOutputStream().write("HEAD /x.ts HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b; (b = head.getInputStream().read()) >= 0; ) {
                reply.write(b);
            }
            assertTrue(reply.toString("US-ASCII"), reply.toString("US-ASCII").matches("(?s)HTTP/1.1 200 OK\r\n.*\r\n\r\n"));
        }

        InputStream player = new URL(url).openStream();
        assertArrayEquals(DATA, read(player, DATA.length));
        // After closeCurrentConnection the player must see end of stream or an error within the
        // await window.
        client.closeCurrentConnection();
        await(() -> {
            try {
                // Returning null keeps polling while data still arrives; end of stream or an
                // IOException counts as closed.
                return player.read(new byte[65536]) < 0 ? true : null;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void forkProxyWritesTheServedBytesToAFile() throws Exception {
        File dir = tmp.newFolder();
        // With fork_proxy=true and fork_dir set, the served bytes are expected in exactly one file
        // named c4, digits and .ts.
        start(prt("c4"), "eproxy=0", "fork_proxy=true", "fork_dir=" + dir);
        try (InputStream player = new URL(awaitPlayUrl()).openStream()) {
            read(player, DATA.length);
        }
        await(() -> {
            File[] files = dir.listFiles((d, name) -> name.matches("c4\\d+\\.ts"));
            // The file may hold more than DATA, so only its first DATA.length bytes are compared.
            return files.length == 1 && files[0].length() >= DATA.length
                    && Arrays.equals(DATA, Arrays.copyOf(Files.readAllBytes(files[0].toPath()), DATA.length)) ? true : null;
        });
    }

    @Test
    public void engineProxyServesTheSeederBytesFromTheMediaPortWhileRunning() throws Exception {
        start(prt("c2"));
        String url = awaitPlayUrl();
        // Without eproxy the play URL is expected to have a numeric path segment and end in
        // master.mpd.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/\\d+/master\\.mpd"));
        assertArrayEquals(DATA, get(url));
        assertTrue(client.isRunning());
        // isRunning must turn false as soon as shutdown returns.
        client.shutdown();
        assertFalse(client.isRunning());
    }

    @Test
    public void hlsSolutionTypesGetAnM3u8PlayUrl() throws Exception {
        // An HLS solution type is expected to end the play URL in master.m3u8.
        start(prt("c3"), "solution_type=" + BrtClient.SOLUTION_TYPE_VALO_HLS);
        assertTrue(awaitPlayUrl().endsWith("/master.m3u8"));
    }

    @Test
    public void brtUrlStreamsThroughTheBrtEngineInBothModes() throws Exception {
        String url = "brt://127.0.0.1:" + seeder.getPort() + "/c5";
        // Built directly rather than through Main and with no settings, so the play URL is
        // expected to end in master.mpd.
        client = new BrtClient("d1", "c5", url, "java", "1.0", new ArgValueProvider(), listener(BrtClientListener.class), metrics::add);
        client.start();
        String playUrl = awaitPlayUrl();
        assertTrue(playUrl, playUrl.endsWith("/master.mpd"));
        assertArrayEquals(DATA, get(playUrl));
        assertTrue(client.isRunning());
        client.shutdown();

        // Cleared so the second awaitPlayUrl finds the new client's onReady, not the first
        // client's.
        calls.clear();
        start(url, "eproxy=0");
        playUrl = awaitPlayUrl();
        assertTrue(playUrl, playUrl.endsWith(".ts"));
        assertArrayEquals(DATA, get(playUrl));
    }

    @Test
    public void unreachableSeederFailsAuth() throws Exception {
        // A port with nothing listening must give onAuthFailed and leave the client stopped.
        start("prt://127.0.0.1:" + closedPort() + "/c6?token=t1");
        awaitCall("onAuthFailed");
        assertFalse(client.isRunning());
    }

    @Test
    public void seederEndStopsTheChannel() throws Exception {
        // Replaces the shared seeder with one built with false, which is expected to end the
        // channel with onStop code 4099.
        seeder.close();
        seeder = new Seeder(0, DATA, false);
        start(prt("c7"));
        awaitCall("onStop", 4099);
    }

    @Test
    public void emptyTokenFailsAuth() throws Exception {
        start("prt://127.0.0.1:" + seeder.getPort() + "/c8?token=");
        // An empty token must fail auth with code 1001 and reason invalid_token2.
        awaitCall("onAuthFailed", 1001, "invalid_token2");
    }

    @Test
    public void seederRangesAreExpandedAndNeedAPort() throws Exception {
        // A host written with * must still reach the local seeder and stream DATA; the same host
        // without a port must make start throw "Invalid host format".
        start("prt://127.0.0.0*30:" + seeder.getPort() + "/c9?token=t1");
        assertArrayEquals(DATA, get(awaitPlayUrl()));
        client.shutdown();
        try {
            start("prt://127.0.0.0*30/c9?token=t1");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid host format"));
        }
    }

    @Test
    public void networkStateNeedsALocalIp() throws Exception {
        start(prt("c10"));
        awaitCall("onAuthPassed");
        // Without local_ip, setNetworkState returns -1; once values.put adds it, the call returns
        // 0.
        assertEquals(-1, client.setNetworkState(NetworkState.WIFI));
        values.put("local_ip=127.0.0.1");
        assertEquals(0, client.setNetworkState(NetworkState.WIFI));
    }

    @Test
    public void event999ReplaysEvent4100OnlyForThisChannel() throws Exception {
        start(prt("c11"));
        awaitPlayUrl();
        client.onAppEvent(999, Collections.singletonMap("channel_id", "other"));
        // Waits 1.5 s so a wrongly replayed 4100 would have time to be recorded before its absence
        // is asserted.
        Thread.sleep(1500);
        assertEquals(null, call("onInfo", 4100));
        client.onAppEvent(999, Collections.singletonMap("channel_id", "c11"));
        // The matching channel_id must replay onInfo 4100.
        awaitCall("onInfo", 4100);
    }

    @Test
    public void nativeReportsReachStorageCallbackAndListener() throws Exception {
        List<Map> states = new CopyOnWriteArrayList<>();
        String url = prt("c12");
        values = new ArgValueProvider("eng_key_chn=r1", "eng_key_prid=p1", "prt_npfe=true");
        // The subclass keeps ArgEngineCallback's behaviour and also records each onStateInfo map.
        client = Main.createClient(url, values, new ArgEngineCallback(url, values) {
            @Override
            public void onStateInfo(Map info) {
                states.add(info);
            }
        }, listener(BrtClientListener.class), metrics::add);
        client.start();
        // nobody reads the engine's pipe in engine-proxy mode: once it is full, pushes are refused
        awaitCall("onInfo", 801);
        // The first metrics map must carry the channel, the prid from eng_key_prid, the release id
        // from eng_key_chn, and a bytes entry.
        Map<String, String> metric = await(() -> metrics.isEmpty() ? null : metrics.get(0));
        assertEquals("c12", metric.get("channel_id"));
        assertEquals("p1", metric.get("prid"));
        assertEquals("r1", metric.get("release_id"));
        assertTrue(metric.containsKey("bytes"));
        assertFalse(states.isEmpty());
    }

    @Test
    public void natProbeMapsThePortAtTheGatewayAndHandsTheResultOn() throws Exception {
        List<String> log = new CopyOnWriteArrayList<>();
        // Collects messages logged to the java.util.logging logger named JniApi, where the probe
        // result is expected.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Saved so the finally block can put the property back.
        String ssdp = System.getProperty("upnp.ssdp");
        Logger.getLogger("JniApi").addHandler(handler);
        try (UpnpGateway gateway = new UpnpGateway(0)) {
            // Set before start so the client sees the gateway's SSDP port.
            System.setProperty("upnp.ssdp", "127.0.0.1:" + gateway.getSsdpPort());
            start(prt("c13"));
            await(() -> log.stream().filter(m -> m.matches("setUpnpResult \\d+: upnp=.*127\\.0\\.0\\.1:41000,.*")).findAny().orElse(null));
            assertEquals("127.0.0.1:41000", gateway.getMapping(41000, "UDP"));
        } finally {
            System.setProperty("upnp.ssdp", ssdp);
            Logger.getLogger("JniApi").removeHandler(handler);
        }
    }

    @Test
    public void refreshMakesInitCfgReReadTheSettings() throws Exception {
        start(prt("c14"));
        // After refresh the fields do not simply echo the input: eng_login_timeout 1500 gives
        // 9000, eng_rcv_udp_timeout 4000 gives 19000, eng_auth_max_rtt 9000 gives 2000, and
        // eng_drop_test true leaves brtDropTest false.
        values.refresh("eng_login_timeout=1500", "eng_rcv_udp_timeout=4000", "eng_auth_max_rtt=9000", "eng_drop_test=true",
                "eng_is_perf_stat=true", "eng_perf_stat_dur=500", "e3s=x", "brt_ver=3", "eng_srv_port=22000");
        // These are static fields, so values set here persist into later tests in the same JVM.
        assertEquals(9000, BrtEngineConfig.loginTimeout);
        assertEquals(19000, BrtEngineConfig.receiveUdpTimeout);
        assertEquals(2000, BrtEngineConfig.authMaxRTT);
        assertFalse(BrtEngineConfig.brtDropTest);
        assertFalse(BrtEngineConfig.isPerformanceStat);
        assertEquals("x", BrtEngineConfig.brtSelServerStrategy);
        assertEquals(3, BrtEngineConfig.brtVer);
        assertEquals(22000, BrtEngineConfig.serverPort);
        // The second refresh omits eng_drop_test, yet brtDropTest becomes true, and eng_drop_ratio
        // 150 gives brtDropRatio 100.
        values.refresh("eng_login_timeout=3000", "eng_drop_ratio=150");
        assertEquals(3000, BrtEngineConfig.loginTimeout);
        assertEquals(100, BrtEngineConfig.brtDropRatio);
        assertTrue(BrtEngineConfig.brtDropTest);
    }

    @Test
    public void fileEngineReplaysTheFileExactlyThenStops() throws Exception {
        File file = new File("/sdcard/ts/group-167958665.ts");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), DATA);
        new FileBrtEngine().initModule("d1", "file://x", "java", "1.0", listener(BaseEngineListener.class), new ArgValueProvider());
        awaitCall("onStart");
        awaitCall("onAuthPassed");
        // onDataReceiveStart hands over the body stream as its first argument; reading it to the
        // end must give exactly DATA, and onStop must be recorded by then.
        InputStream in = (InputStream) awaitCall("onDataReceiveStart")[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        assertArrayEquals(DATA, out.toByteArray());
        assertTrue(call("onStop") != null);
    }

    @Test
    public void mainPrintsThePlayUrlAndRunsUntilStdinEnds() throws Exception {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        PipedOutputStream input = new PipedOutputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Swaps stdin and stdout so the test can feed and read Main; the finally block restores
        // both.
        System.setIn(new PipedInputStream(input));
        System.setOut(new PrintStream(output, true));
        // Main.main blocks, so it runs on its own thread; closing input ends its stdin, and Main
        // must then return within 10 seconds.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[]{prt("c15")});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            main.start();
            Matcher ready = await(() -> {
                // Main is expected to print onReady followed by the play URL.
                Matcher m = Pattern.compile("onReady (\\S+)").matcher(output.toString());
                return m.find() ? m : null;
            });
            assertArrayEquals(DATA, get(ready.group(1)));
            input.close();
            main.join(10000);
            assertFalse(main.isAlive());
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
    }
}
