/*
 * Keeps one process-wide Proxy in a single private instance; it starts as NO_PROXY, meaning direct
 * connections, until setProxy replaces it.
 */
package bravivex.signnet.business;

import java.net.Proxy;

public class ProxySetting {
	private static ProxySetting proxySetting = new ProxySetting();
	private Proxy proxy = Proxy.NO_PROXY;
	
	private ProxySetting(){}
	
	public static Proxy getProxy(){
		return proxySetting.proxy;
	}
	
	public static void setProxy(Proxy proxy){
		proxySetting.proxy = proxy;
	}
}
