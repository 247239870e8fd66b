/*
 * Serves players that connect on a loopback port. One accept thread hands each socket to its own
 * Conn thread. That thread parses the request line and headers, asks the configured
 * StreamConnectionFactory for a StreamResponse and writes its status line and headers. For the
 * body, a separate reader thread copies the response stream in blocks into the connection's
 * bounded queue, dropping the oldest block when it is full, while the Conn thread drains the queue
 * to the socket and to an optional ForkedStream. The shared conns list links connections to
 * closeClientSockets, clearDataBuffer and shutdown.
 */
package com.stream.core.proxy.simpleproxy;

import com.stream.core.proxy.proxycommon.ForkedStream;
import com.stream.core.proxy.proxycommon.StreamProxyConfig;
import com.stream.core.proxy.proxycommon.StreamProxyUtils;
import com.stream.core.proxy.proxycommon.StreamResponse;
import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Local HTTP proxy: each player gets the factory's StreamResponse via a bounded block queue. */
public class SimpleStreamProxy {
    private static Logger logger = LoggerFactory.getLogger(SimpleStreamProxy.class.getSimpleName());

    private final StreamProxyConfig config;
    /**
     * Open connections in accept order, so the last entry is the newest; copy-on-write lets Conn
     * threads remove themselves while other threads iterate.
     */
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /**
     * Volatile so getPort and isRunning on other threads see the socket set by start.
     */
    private volatile ServerSocket serverSocket;

    public SimpleStreamProxy(StreamProxyConfig config) {
        this.config = config;
    }

    public synchronized void start(int port) throws IOException {
        // A proxy whose socket was closed by shutdown counts as not running and may be started
        // again.
        if (isRunning()) throw new IllegalStateException("already running");
        // Bound to loopback with a backlog of 50, so only local players can connect; port 0 picks
        // a free port that getPort reports.
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket = ss;
        daemon(() -> {
            // The loop ends once shutdown closes this socket, which makes accept throw.
            while (!ss.isClosed()) {
                try {
                    Conn c = new Conn(ss.accept());
                    // Added before the others are closed, so with allowOnlyOneConnection the new
                    // Conn is the last entry and survives closeClientSockets(true).
                    conns.add(c);
                    if (config.isAllowOnlyOneConnection()) closeClientSockets(true);
                    daemon(c, "proxy-conn").start();
                } catch (IOException e) {
                    // An accept error after close is the normal way out of the loop and is not
                    // logged.
                    if (!ss.isClosed()) logger.warn(e, "accept failed");
                }
            }
        }, "proxy-accept").start();
        logger.info("proxy listening on port %s", ss.getLocalPort());
    }

    public int getPort() {
        ServerSocket ss = serverSocket;
        // Returns -1 before start; after shutdown the closed socket still reports the port it was
        // bound to.
        return ss == null ? -1 : ss.getLocalPort();
    }

    public boolean isRunning() {
        ServerSocket ss = serverSocket;
        return ss != null && !ss.isClosed();
    }

    public void shutdown() {
        logger.info("proxy shutdown");
        // Closing the server socket first means no new player is accepted while the existing ones
        // are closed.
        StreamProxyUtils.closeQuietly(serverSocket);
        closeClientSockets(false);
    }

    /** Closes the open player connections; with onlyOlder all but the newest. */
    public void closeClientSockets(boolean onlyOlder) {
        // Works on a snapshot because closing Conns remove themselves concurrently. Example: with
        // three open players, onlyOlder closes the first two and keeps the third; with one player
        // it closes none.
        List<Conn> l = new ArrayList<>(conns);
        for (int i = 0; i < l.size() - (onlyOlder ? 1 : 0); i++) l.get(i).close();
    }

    public void clearDataBuffer() {
        // Drops queued blocks not yet written to players; each reader keeps filling its queue
        // afterwards.
        for (Conn c : conns) c.queue.clear();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private class Conn implements Runnable {
        final Socket socket;
        /**
         * The capacity is read when the Conn is built, and a configured 0 or negative size becomes
         * 1.
         */
        final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(Math.max(1, config.getCacheClientQueueSize()));
        /**
         * Null until the body starts, and never set for HEAD, so close interrupts only a running
         * reader.
         */
        volatile Thread reader;
        /**
         * Set by the reader when its stream ends or fails; the writer stops only once this is set
         * and the queue is empty.
         */
        volatile boolean eof;

        Conn(Socket socket) {
            this.socket = socket;
        }

        /**
         * Closing the socket ends the writer loop, and the interrupt stops the reader at its next
         * loop check.
         */
        void close() { // the response's stream stays open
            StreamProxyUtils.closeQuietly(socket);
            Thread r = reader;
            if (r != null) r.interrupt();
        }

        @Override
        public void run() {
            Object who = socket.getRemoteSocketAddress();
            StreamResponse resp = null;
            ForkedStream fork = null;
            long sent = 0;
            try {
                // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
                BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String line = r.readLine();
                // Example: "GET /x.ts HTTP/1.1" gives method and path in the first two parts; an
                // empty line, a single word or end of input is rejected.
                String[] req = line == null ? new String[0] : line.split(" ");
                if (req.length < 2) throw new IOException("bad request: " + line);
                Map<String, String> headers = new HashMap<>();
                // Headers end at the first empty line or at end of input; lines with no colon, or
                // starting with one, are skipped, and a repeated name keeps its last value.
                for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) {
                    int i = h.indexOf(':');
                    if (i > 0) headers.put(h.substring(0, i).trim(), h.substring(i + 1).trim());
                }
                logger.info("player %s connected: %s %s", who, req[0], req[1]);
                resp = config.getStreamConnectionFactory().createStreamResponse(req[0], req[1], headers);
                if (resp == null) throw new IOException("no response");

                StringBuilder sb = new StringBuilder(resp.getProtocol()).append(' ')
                        .append(resp.getCode()).append(' ').append(resp.getMessage()).append("\r\n");
                String type = resp.getContentType();
                Map<String, List<String>> hs = resp.getHeaders();
                if (hs != null) for (Map.Entry<String, List<String>> e : hs.entrySet()) {
                    // Entries with a null key or value are skipped, and when getContentType is set
                    // any Content-Type header is dropped so it is written once below.
                    if (e.getKey() == null || e.getValue() == null
                            || type != null && e.getKey().equalsIgnoreCase("Content-Type")) continue;
                    for (String v : e.getValue()) sb.append(e.getKey()).append(": ").append(v).append("\r\n");
                }
                if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
                long len = resp.getContentLength();
                // A negative length means unknown, so no Content-Length is sent and the player
                // reads until this connection is closed.
                if (len >= 0) sb.append("Content-Length: ").append(len).append("\r\n");
                OutputStream out = socket.getOutputStream();
                out.write(sb.append("\r\n").toString().getBytes("ISO-8859-1"));
                out.flush();

                InputStream in = "HEAD".equalsIgnoreCase(req[0]) ? null : resp.getInputStream();
                if (in == null) return;
                if (config.getStreamFactory() != null) {
                    Properties p = new Properties();
                    p.setProperty("path", req[1]);
                    // A null fork means only the player receives the bytes.
                    fork = config.getStreamFactory().createForkedStream(p);
                }
                int blockSize = Math.max(1, config.getCacheOverflowBlockSize());
                reader = daemon(() -> {
                    byte[] buf = new byte[blockSize];
                    try {
                        // Each block copies exactly n bytes because buf is reused. When the queue
                        // is full, the oldest block is discarded so a slow player loses old data
                        // instead of stalling the reader. Example: with capacity 1024 and
                        // 8192-byte blocks, at most 8 MiB waits per player.
                        for (int n; !Thread.currentThread().isInterrupted() && (n = in.read(buf)) >= 0; ) {
                            byte[] block = Arrays.copyOf(buf, n);
                            while (!queue.offer(block)) queue.poll();
                        }
                    } catch (IOException e) {
                        // Stream errors end the reader quietly; setting eof in finally lets the
                        // writer drain what is left.
                        logger.debug("reader of %s stopped: %s", who, e);
                    } finally {
                        eof = true;
                    }
                }, "proxy-reader");
                reader.start();
                while (!socket.isClosed()) {
                    // The 100 ms poll lets the loop notice a closed socket or eof even when no
                    // block arrives.
                    byte[] b = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (b == null) {
                        // Stops only when the reader is done and nothing is queued, so the last
                        // blocks are still written.
                        if (eof && queue.isEmpty()) break;
                        continue;
                    }
                    out.write(b);
                    sent += b.length;
                    // The fork gets each block after the player, and a fork write error ends this
                    // player too.
                    if (fork != null) fork.write(b, 0, b.length);
                }
            } catch (Exception e) {
                // A socket already closed by close, closeClientSockets or shutdown is an expected
                // end and is not logged; the finally block still runs.
                if (socket.isClosed()) return;
                if (e instanceof IOException) logger.info("player %s: %s", who, e);
                else logger.warn(e, "player %s failed", who);
            } finally {
                // Cleanup closes the socket and interrupts the reader, leaves conns, then closes
                // the response and the fork, swallowing any close failure.
                close();
                conns.remove(this);
                if (resp != null) StreamProxyUtils.closeQuietly(resp::close);
                if (fork != null) StreamProxyUtils.closeQuietly(fork::close);
                logger.info("player %s closed, %s bytes sent", who, sent);
            }
        }
    }
}
