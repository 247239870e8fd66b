/*
 * Builds the proxy's reply to each player request, choosing by method alone while path and headers
 * go unused.
 */
package com.stream.brt.client.brtconn;

import com.stream.brt.engine.ValueProvider;
import com.stream.core.proxy.proxycommon.StreamConnectionFactory;
import com.stream.core.proxy.proxycommon.StreamResponse;

import java.io.IOException;
import java.util.Map;

public class BrtStreamConnectionFactory implements StreamConnectionFactory {
    private final ValueProvider provider;
    private final BrtStreamCreateCallback callback;

    public BrtStreamConnectionFactory(ValueProvider provider, BrtStreamCreateCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public StreamResponse createStreamResponse(String method, String path, Map<String, String> headers) throws IOException {
        // HEAD gets a BrtHeadResponse from the value provider. Every other method opens a
        // BrtConnection on the callback's next available account and streams the callback's data
        // input stream.
        if ("HEAD".equalsIgnoreCase(method)) return new BrtHeadResponse(provider);
        return new BrtStreamResponse(new BrtConnection(callback.getNextAvailableAccount(null)), provider,
                callback.getDataInputStream());
    }
}
