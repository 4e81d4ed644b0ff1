/*
 * Looks only at local interfaces and contacts no remote host. It returns true at the first
 * interface that is up and not loopback. A SocketException while listing is logged and yields
 * false, as does a null enumeration or no matching interface.
 */
package bravivex.signnet.business;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Indica si este equipo tiene una interfaz de red activa aparte de loopback.
 */
public class VerifyInternet {
	private static Logger log = Logger.getLogger(VerifyInternet.class);

	public static boolean isInternetReachable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			log.error("Error al leer las interfaces de red", e);
		}
		return false;
	}
}
