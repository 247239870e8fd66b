package com.stream.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for a UPnP internet gateway device (router), for runs and tests on this machine: answers SSDP
 * M-SEARCH on a 127.0.0.1 UDP port and serves its description and WANIPConnection control (AddPortMapping,
 * GetExternalIPAddress: 127.0.0.1) over HTTP on 127.0.0.1.
 */
public class UpnpGateway implements Closeable {
	private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	private static final String IP = "urn:schemas-upnp-org:service:WANIPConnection:1";
	private static final String DESC = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
			+ "<deviceType>" + IGD + "</deviceType><serviceList><service><serviceType>urn:schemas-upnp-org:service:"
			+ "WANCommonInterfaceConfig:1</serviceType><controlURL>/cif</controlURL></service><service><serviceType>" + IP
			+ "</serviceType><controlURL>/ctl</controlURL></service></serviceList></device></root>";
	private static final String ENV = "<?xml version=\"1.0\"?><s:Envelope"
			+ " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
	private final Map<String, String[]> mappings = new ConcurrentHashMap<>();
	private final DatagramSocket ssdp;
	private final HttpServer http;

	public UpnpGateway(int ssdpPort) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		http.createContext("/desc.xml", x -> reply(x, 200, DESC));
		http.createContext("/ctl", this::control);
		ssdp = new DatagramSocket(ssdpPort, lo);
		Thread t = new Thread(this::serve, "upnp-gateway");
		t.setDaemon(true);
		t.start();
	}

	private void serve() {
		http.start(); // here, so that its thread is a daemon too
		byte[] reply = ("HTTP/1.1 200 OK\r\nST: " + IGD + "\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort()
				+ "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				ssdp.receive(p);
				if (new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH")) {
					ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
		http.stop(0);
	}

	private void control(HttpExchange x) throws IOException {
		String action = String.valueOf(x.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		String body = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
		String result = "";
		// Stores the mapping without checking it and forwards no traffic, unlike a real gateway; a
		// repeated external port and protocol overwrites the earlier entry.
		if (action.equals("AddPortMapping")) {
			mappings.put(arg(body, "NewExternalPort") + "/" + arg(body, "NewProtocol"), new String[] {
					arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort"), arg(body, "NewPortMappingDescription") });
		} else if (action.equals("GetExternalIPAddress")) {
			// A fixed value here, not a real public address.
			result = "<NewExternalIPAddress>127.0.0.1</NewExternalIPAddress>";
		} else {
			reply(x, 500, ENV + "<s:Fault><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401"
					+ "</errorCode><errorDescription>Invalid Action</errorDescription></UPnPError></detail></s:Fault>"
					+ "</s:Body></s:Envelope>");
			return;
		}
		reply(x, 200, ENV + "<u:" + action + "Response xmlns:u=\"" + IP + "\">" + result + "</u:" + action
				+ "Response></s:Body></s:Envelope>");
	}

	private static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private static void reply(HttpExchange x, int code, String xml) throws IOException {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/xml");
		x.sendResponseHeaders(code, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	public int getSsdpPort() {
		return ssdp.getLocalPort();
	}

	/** The mapping of externalPort/protocol as "internal client:port", or null. */
	public String getMapping(int externalPort, String protocol) {
		String[] m = mappings.get(externalPort + "/" + protocol);
		return m == null ? null : m[0];
	}

	@Override
	public void close() {
		ssdp.close(); // serve() then stops the HTTP server
	}

	public static void main(String[] args) throws Exception {
		UpnpGateway gateway = new UpnpGateway(args.length > 0 ? Integer.parseInt(args[0]) : 1900);
		System.out.println("UPnP gateway, SSDP on 127.0.0.1:" + gateway.getSsdpPort());
		Thread.currentThread().join();
	}
}
