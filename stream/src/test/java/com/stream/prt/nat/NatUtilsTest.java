/*
 * Checks checkUPNP against a gateway stub on a local port and against a port where nothing
 * answers.
 */
package com.stream.prt.nat;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.stream.stubs.UpnpGateway;

public class NatUtilsTest {
	private final String ssdp = System.getProperty("upnp.ssdp");

	@After
	public void restoreProperty() {
		if (ssdp == null) {
			System.clearProperty("upnp.ssdp");
		} else {
			System.setProperty("upnp.ssdp", ssdp);
		}
	}

	private static String checkUPNP(int wait) {
		// internalClient is null, so the mapped client is the address the gateway was reached
		// from.
		InetSocketAddress a = NatUtils.checkUPNP("127.0.0.1", "Valoroso UPNP2 ", null, 41000, 41000, wait, "UDP");
		return a.getHostString() + ":" + a.getPort();
	}

	@Test(timeout = 20000)
	public void mapsPortOnGateway() throws Exception {
		try (UpnpGateway gateway = new UpnpGateway(0)) {
			System.setProperty("upnp.ssdp", "127.0.0.1:" + gateway.getSsdpPort());
			assertEquals("127.0.0.1:41000", checkUPNP(3));
			assertEquals("127.0.0.1:41000", gateway.getMapping(41000, "UDP"));
		}
	}

	@Test(timeout = 10000)
	public void noGatewayGivesZeroAddress() throws Exception {
		int port;
		// Binding and then closing a socket yields a free port where nothing answers, so the 1 s
		// search times out and NONE comes back.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		System.setProperty("upnp.ssdp", "127.0.0.1:" + port);
		assertEquals("0.0.0.0:0", checkUPNP(1));
	}
}
