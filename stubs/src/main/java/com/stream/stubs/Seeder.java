package com.stream.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for a stream seeder (a server that can't be had here), for runs by hand and for the
 * tests: sends a file's bytes to every TCP connection on a port of 127.0.0.1, over and over as a
 * live channel does, or once and then closes.
 */
public class Seeder {
	private final ServerSocket server;

	public Seeder(int port, final byte[] data, final boolean loop) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					final Socket socket = server.accept();
					Thread send = new Thread(() -> {
						try (Socket s = socket; OutputStream out = s.getOutputStream()) {
							do {
								out.write(data);
							} while (loop);
						} catch (IOException ignored) {
						}
					});
					send.setDaemon(true);
					send.start();
				} catch (IOException ignored) {
				}
			}
		}, "seeder");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/**
	 * Seeder FILE PORT [once]
	 */
	public static void main(String[] args) throws Exception {
		Seeder seeder = new Seeder(Integer.parseInt(args[1]), Files.readAllBytes(Paths.get(args[0])), !(args.length > 2 && "once".equals(args[2])));
		System.out.println("seeder on 127.0.0.1:" + seeder.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
