/*
 * Keeps one process-wide proxy and pushes each change to registered observers through
 * java.util.Observable. The enabled flag is computed once, when the single instance is built, from
 * PROXY.TYPE being exactly "https" (default "direct"). setProxy replaces the proxy but never
 * changes that flag.
 */
package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;

import java.net.Proxy;
import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * Holds the current proxy and notifies observers when it changes.
 */
public final class ProxyManager extends Observable {

    private static final Logger LOGGER = Utility.getLogger(ProxyManager.class);
    
    /**
     * Built during class initialization after LOGGER, so the constructor can log; the constructor
     * also assigns the static flag below.
     */
    private static final ProxyManager INSTANCE = new ProxyManager();
    
    // no initializer: it would reset the value set by the constructor of INSTANCE
    private static boolean proxyEnabled;
    
    private java.net.Proxy proxy = null;
    
    private ProxyManager() {
    	LOGGER.info("initializing Proxy Manager instance done.");
    	proxyEnabled = "https".equals(Utility.getConfigProperties().getProperty("PROXY.TYPE", "direct"));
    	if (proxyEnabled) {
    		proxy = EntityFactory.getConfProperties().getProxy();
    	}else {
    		proxy = java.net.Proxy.NO_PROXY;
    	}
    }

	public static ProxyManager getInstance() {
		return INSTANCE;
	}

	public java.net.Proxy getProxy() {
		return proxy;
	}
	
	public void setProxy(java.net.Proxy currentProxy) {
		LOGGER.info("proxy changed, notify all connections to swith proxy settings.");
		this.proxy = currentProxy;
		// Without setChanged, notifyObservers returns without calling any observer.
		this.setChanged();
		notifyObservers(currentProxy);
	}

	public static boolean isProxyEnabled() {
		return proxyEnabled;
	}
}
