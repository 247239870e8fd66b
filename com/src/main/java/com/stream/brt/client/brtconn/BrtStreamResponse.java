/*
 * Wraps a BrtConnection and an already-opened input stream as a 200 OK HTTP/1.1 response with
 * MPEG-TS content. The fixed headers are built once, in the constructor. The content length
 * follows the same provider flag as BrtHeadResponse. Closing the response closes the connection.
 */
package com.stream.brt.client.brtconn;

import com.stream.brt.engine.ValueProvider;
import com.stream.core.proxy.proxycommon.StreamResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrtStreamResponse implements StreamResponse {

    private BrtConnection connection;
    private InputStream inputStream;
    /**
     * Filled once in the constructor. getHeaders hands out this same mutable map, so a caller's
     * edits persist for later callers.
     */
    private Map<String, List<String>> header = new HashMap<>();
    private ValueProvider provider;

    public BrtStreamResponse(BrtConnection connection, ValueProvider provider, InputStream inputStream) {
        this.connection = connection;
        this.inputStream = inputStream;
        this.provider = provider;

        // Each value is a singletonList, which cannot be modified. A caller may replace an entry,
        // but cannot append to its list.
        header.put("Server", Collections.singletonList("Brt/1.0.1-1"));
        header.put("Content-Type", Collections.singletonList("video/mp2ts"));
        header.put("Cache-Control", Collections.singletonList("no-cache"));
        header.put("Access-Control-Allow-Origin", Collections.singletonList("*"));
        header.put("Connection", Collections.singletonList("Keep-Alive"));
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public long getContentLength() throws IOException {
        // With "proxy.use.max.content.length" set, Long.MAX_VALUE - 1 is reported. Otherwise the
        // result is -1.
        if (provider.val("proxy.use.max.content.length", false))
            return Long.MAX_VALUE - 1;
        else
            return -1;
    }

    @Override
    public int getCode() throws IOException {
        return 200;
    }

    @Override
    public String getMessage() throws IOException {
        return "OK";
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return header;
    }

    @Override
    public String getContentType() {
        return "video/mp2ts";
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public void close() throws IOException {
        // Only the connection is closed here. This method never calls close on inputStream itself.
        connection.close();
    }
}
