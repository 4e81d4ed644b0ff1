/*
 * Builds the proxy for outgoing connections from a new SignBean: an HTTP proxy at its host and
 * port when getCheckProxy parses as true, ignoring case, otherwise Proxy.NO_PROXY.
 */
package bravivex.signnet.business;

import java.net.InetSocketAddress;
import java.net.Proxy;

import bravivex.signnet.beans.SignBean;

public class UtilizaProxy {

	public static Proxy getProxy(){
		
		SignBean sb = new SignBean();

		Proxy proxy = null;
		String host;
		int port;
		
		boolean requiereProxy = Boolean.parseBoolean(sb.getCheckProxy());
		
		if(requiereProxy){
			host = sb.getHost();
			port = Integer.parseInt(sb.getPort());
			
			// Configurar como nuestro servidor usa proxy
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		}else{
			proxy = Proxy.NO_PROXY;
		}
		
		return proxy;
	}
}
