package com.stream.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the stand-ins for the native PRT library and the BRT engine: the engine's own media port
 * of engine-proxy mode. A local HTTP port whose every GET streams the bytes of a new TCP connection
 * to the server (the seeder).
 */
public class MediaPort {
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "media-port");
		t.setDaemon(true);
		return t;
	});
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	public MediaPort(final String server) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(executor);
		http.createContext("/", exchange -> {
			try (Socket socket = connect(server)) {
				sockets.add(socket);
				try {
					exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : 0);
					InputStream in = socket.getInputStream();
					OutputStream out = exchange.getResponseBody();
					byte[] buf = new byte[16384];
					for (int n; !"HEAD".equals(exchange.getRequestMethod()) && (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
				} finally {
					sockets.remove(socket);
				}
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void close() {
		for (Socket socket : sockets) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		http.stop(0);
		executor.shutdownNow();
	}

	/**
	 * A TCP connection to "host:port".
	 */
	public static Socket connect(String server) throws IOException {
		int colon = server.lastIndexOf(':');
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 3000);
		return socket;
	}
}
