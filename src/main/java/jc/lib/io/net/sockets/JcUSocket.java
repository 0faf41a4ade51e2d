package jc.lib.io.net.sockets;

import java.net.InetSocketAddress;

/**
 * Socket helpers.
 */
public final class JcUSocket {
	private JcUSocket() {}

	/** @return true if the address is a loopback address (127.0.0.0/8, ::1); false for null or unresolved addresses */
	public static boolean isSocketLocal(final InetSocketAddress pAddress) {
		if (pAddress == null || pAddress.getAddress() == null) return false;
		return pAddress.getAddress().isLoopbackAddress();
	}
}
