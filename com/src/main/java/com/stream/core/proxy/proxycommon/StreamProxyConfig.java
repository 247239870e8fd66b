/*
 * Settings SimpleStreamProxy reads on each accepted player, so a change reaches later connections
 * but not ones already running.
 */
package com.stream.core.proxy.proxycommon;

public class StreamProxyConfig {
    /**
     * When true, every new player closes all the older ones.
     */
    private boolean allowOnlyOneConnection;
    private StreamConnectionFactory streamConnectionFactory;
    /**
     * Capacity of each player's block queue; the proxy raises values below 1 to 1.
     */
    private int cacheClientQueueSize = 1024;
    /**
     * Bytes per read from the response body, and so the largest queued block; also raised to at
     * least 1.
     */
    private int cacheOverflowBlockSize = 8192;
    /**
     * Optional; when null, no copy of the served bytes is made.
     */
    private ForkedStreamFactory streamFactory;

    public boolean isAllowOnlyOneConnection() {
        return allowOnlyOneConnection;
    }

    public void setAllowOnlyOneConnection(boolean v) {
        allowOnlyOneConnection = v;
    }

    public StreamConnectionFactory getStreamConnectionFactory() {
        return streamConnectionFactory;
    }

    public void setStreamConnectionFactory(StreamConnectionFactory v) {
        streamConnectionFactory = v;
    }

    public int getCacheClientQueueSize() {
        return cacheClientQueueSize;
    }

    public void setCacheClientQueueSize(int v) {
        cacheClientQueueSize = v;
    }

    public int getCacheOverflowBlockSize() {
        return cacheOverflowBlockSize;
    }

    public void setCacheOverflowBlockSize(int v) {
        cacheOverflowBlockSize = v;
    }

    public ForkedStreamFactory getStreamFactory() {
        return streamFactory;
    }

    public void setStreamFactory(ForkedStreamFactory v) {
        streamFactory = v;
    }
}
