package com.stream.prt.nat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitlet.weupnp.GatewayDevice;

import com.stream.tool.log.Logger;
import com.stream.tool.log.LoggerFactory;

/** How a PRT channel reaches out: route hops, a UPnP port mapping, the local address. */
public class NatUtils {
	private static final Logger logger = LoggerFactory.getLogger(NatUtils.class.getSimpleName());
	private static final String IGD = "urn:schemas-upnp-org:device:InternetGatewayDevice:1";
	private static final InetSocketAddress NONE = new InetSocketAddress("0.0.0.0", 0);
	private static final Pattern HOP = Pattern.compile("^\\s*\\d+\\s.*?(\\d{1,3}(?:\\.\\d{1,3}){3})");

	/** The hops (port 0) that {@code traceroute -n} reports on the way to host; empty when it can't run. */
	public static List<InetSocketAddress> checkTraceRoute(String host) {
		List<InetSocketAddress> list = new ArrayList<>();
		try {
			// One probe per hop, one-second waits and at most ten hops; stderr is merged into the
			// output, and a missing command makes start throw, which gives the empty list.
			Process p = new ProcessBuilder("traceroute", "-n", "-q", "1", "-w", "1", "-m", "10", host)
					.redirectErrorStream(true).start();
			// After 20 s the run is killed, and whatever it printed is still parsed.
			if (!p.waitFor(20, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.US_ASCII))) {
				for (String line; (line = in.readLine()) != null;) {
					Matcher m = HOP.matcher(line);
					if (m.find()) {
						list.add(new InetSocketAddress(m.group(1), 0));
					}
				}
			}
		} catch (Exception e) {
			logger.debug("no traceroute to %s: %s", host, e);
		}
		return list;
	}

	/** Maps externalPort on the UPnP gateway found via upnp.ssdp; its external address:port, or 0.0.0.0:0. */
	public static InetSocketAddress checkUPNP(String externHost, String description, String internalClient,
			int externalPort, int internalPort, int wait, String protocol) {
		// Defaults to the standard SSDP multicast address; the property lets tests aim the search
		// at a local port.
		String ssdp = System.getProperty("upnp.ssdp", "239.255.255.250:1900");
		try {
			GatewayDevice gd = discover(ssdp, wait);
			if (gd == null) {
				logger.info("no UPnP gateway at %s in %d s (for %s)", ssdp, wait, externHost);
				return NONE;
			}
			gd.loadDescription();
			// With no client given, the mapped client is the local address the search socket used
			// to reach the gateway.
			String client = internalClient == null ? gd.getLocalAddress().getHostAddress() : internalClient;
			String ip = gd.addPortMapping(externalPort, internalPort, client, protocol, description)
					? gd.getExternalIPAddress() : null;
			if (ip != null) {
				logger.info("UPnP %s %s:%d -> %s:%d", protocol, ip, externalPort, client, internalPort);
				return new InetSocketAddress(ip, externalPort);
			}
			logger.warn("UPnP %s refused %s %d", gd.getLocation(), protocol, externalPort);
		} catch (Exception e) {
			logger.warn(e, "UPnP mapping via %s (for %s) failed", ssdp, externHost);
		}
		return NONE;
	}

	private static GatewayDevice discover(String ssdp, int wait) throws IOException {
		// Host and port are split at the last colon; a value with no colon makes substring throw,
		// which checkUPNP turns into NONE.
		int colon = ssdp.lastIndexOf(':');
		try (DatagramSocket s = new DatagramSocket()) {
			// MX is at least 1 even when wait is 0.
			byte[] b = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ssdp + "\r\nST: " + IGD + "\r\nMAN: \"ssdp:discover\"\r\nMX: "
					+ Math.max(1, wait) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(b, b.length,
					new InetSocketAddress(ssdp.substring(0, colon), Integer.parseInt(ssdp.substring(colon + 1)))));
			// wait is in seconds; with 0 or less the loop never runs and null comes back.
			long end = System.currentTimeMillis() + wait * 1000L;
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				// Each receive waits only for the time left, which is always positive here, so the
				// timeout never becomes 0, the infinite setting.
				s.setSoTimeout((int) left);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					return null;
				}
				String reply = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				GatewayDevice gd = new GatewayDevice();
				gd.setLocation(header(reply, "LOCATION"));
				gd.setSt(header(reply, "ST"));
				// Replies without a LOCATION header are skipped and the search goes on until the
				// deadline.
				if (gd.getLocation() != null) {
					// Connecting to the responder makes getLocalAddress report the interface that
					// routes to it rather than the wildcard address.
					s.connect(p.getSocketAddress());
					gd.setLocalAddress(s.getLocalAddress());
					return gd;
				}
			}
		}
		return null;
	}

	private static String header(String reply, String name) {
		// Case-insensitive and per line; takes the first non-blank token after the colon, so "st:
		// abc def" gives abc.
		Matcher m = Pattern.compile("(?im)^" + name + ":[ \t]*(\\S+)").matcher(reply);
		return m.find() ? m.group(1) : null;
	}

	/** This machine's first non-loopback IPv4 address (port 0), or 0.0.0.0:0. */
	public static InetSocketAddress checkLocalIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					// The first match in the platform's interface order wins, with port 0.
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
						return new InetSocketAddress(a, 0);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e, "no local address");
		}
		return NONE;
	}
}
