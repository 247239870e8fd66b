/*
 * Describes a fixed HTTP/1.1 200 OK response with no body for MPEG-TS content. It has no headers
 * and no input stream. The only value that varies is the content length, which depends on a
 * provider flag, and close does nothing.
 */
package com.stream.brt.client.brtconn;

import com.stream.brt.engine.ValueProvider;
import com.stream.core.proxy.proxycommon.StreamResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrtHeadResponse implements StreamResponse {

    ValueProvider provider;

    public BrtHeadResponse(ValueProvider provider) {
        this.provider = provider;
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public long getContentLength() throws IOException {
        // If the flag is set, Long.MAX_VALUE - 1 is reported as the length. Otherwise the result
        // is -1.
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
        // No body stream exists, so null is returned.
        return null;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        // A new empty map is built on every call, so changes a caller makes never carry over.
        return new HashMap<>();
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

    }
}
