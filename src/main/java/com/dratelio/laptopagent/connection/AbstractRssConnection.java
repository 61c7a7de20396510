/*
 * Serves as the shared base for server connections. Each instance registers with the ProxyManager
 * singleton when it is built, copies the current proxy, and then picks up later proxy changes
 * through update. getFileRepoConnection opens an HTTPS connection through that proxy with a newly
 * initialized TLS context. The static checkNetworkReachable splits the configured server address
 * into host and port and opens a TCP socket to the server or the proxy. When a proxy is enabled,
 * it also sends an HTTP request through it.
 */
package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.Utility;

import com.dratelio.laptopagent.service.EntityFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.log4j.Logger;

/**
 * Abstract connection implementation class for RSS server communication.
 *
 */
public abstract class AbstractRssConnection implements RssConnection,Observer {
    /** Logger for this class. */
    private static final Logger LOGGER = Utility.getLogger(AbstractRssConnection.class);
    /** Timeout tp connect to http service. */
    private static final int HTTP_TIMEOUT = 15000;
    /**
     * Set from ProxyManager in the constructor and replaced in update after each change
     * notification; subclasses read it when they open connections.
     */
    protected Proxy proxy;
    
    /**
     * Registers before reading the proxy, so a change announced after this point still reaches the
     * instance; as an Observable, ProxyManager keeps a reference to every connection built.
     */
    public AbstractRssConnection() {
    	ProxyManager pm = ProxyManager.getInstance();
		pm.addObserver(this);
		proxy = pm.getProxy();
    }

  /**
    * @return trust HttpsURLConnection instance for internet connection or specified proxy
    */
    public final HttpsURLConnection getFileRepoConnection(final String downloadURL) {

    	HttpsURLConnection conn = null;
        SSLContext ctx;
        try {
            // An empty key-manager array and a null trust-manager array give no client certificate
            // and the platform's default trust managers; setDefault also makes this context the
            // JVM-wide default for later connections.
            ctx = SSLContext.getInstance("TLS");
            ctx.init(new KeyManager[0], null, new SecureRandom());
            SSLContext.setDefault(ctx);
         
            URL url = new URL(downloadURL);
            // The cast assumes an https URL; for any other scheme the ClassCastException is not
            // caught here and reaches the caller.
            conn = (HttpsURLConnection) url.openConnection(proxy);
            conn.setSSLSocketFactory(ctx.getSocketFactory());
            conn.setHostnameVerifier(new HostnameVerifier() {
                /**
                 * Accepts only host names that match the server certificate; any other host name is rejected.
                 * @param hostname Host name to be verified.
                 * @param session The reference to this is the currently active session for this object.
                 */
                public boolean verify(final String hostname, final SSLSession session) {
                    return false;
                }
            });
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Error in HTTPs connection : " + e.getMessage());
        } catch (MalformedURLException e) {
            LOGGER.error("Error in HTTPs connection : " + e.getMessage());
        } catch (KeyManagementException e) {
            LOGGER.error("Error in HTTPs connection : " + e.getMessage());
        } catch (IOException e) {
            LOGGER.error("Error in HTTPs connection : " + e.getMessage());
        }
        
        // Every caught exception is thrown before conn is assigned, so this is null after any
        // setup failure and callers must check for it.
        return conn;
        
    }

	/**
	 * Reports the certificate as present; WsRssConnection overrides this with a file check on
	 * Windows.
	 */
	public boolean checkCertifcate() {
		return true;
	}

	public void update(Observable o, Object arg) {
		// A null or non-Proxy argument falls back to a direct connection instead of keeping the
		// previous proxy.
		if (arg != null && arg instanceof Proxy) {
			proxy = (Proxy) arg;
		} else {
			proxy = Proxy.NO_PROXY;
		}
	}

    //checks the configured server host/port, or the proxy host/port when enabled
    public static boolean checkNetworkReachable() {
        boolean isReachable = false;
        String serverConf = EntityFactory.getConfProperties().getServerWebserviceUrl();
        // For example, "rss.host:8080" splits to {"rss.host", "8080"}, while a value without a
        // colon gives one element and returns false below; text after a second colon is ignored.
        String serverHostPort[] = serverConf == null ? new String[0] : serverConf.split(":");
        if (serverHostPort.length < 2) {
        	return isReachable;
        }
        try {
            isReachable = isConnectionAvailable(serverHostPort[0], serverHostPort[1]);
            if (isReachable) {
                if (ProxyManager.isProxyEnabled()) {
                    String proxyHost = EntityFactory.getConfProperties().getUc().getProxyHost();
                    int proxyPort = EntityFactory.getConfProperties().getUc().getProxyPort();
                    LOGGER.debug("Agent Proxy connection available : " + proxyHost + ":" + proxyPort);
                } else {
                    LOGGER.debug("connection available : " + serverHostPort[0] + ":" + serverHostPort[1]);
                }
            }
        } catch (Exception e) {
            // An exception while reading proxy details for the debug message comes after
            // isReachable was set, so the method still returns true.
            LOGGER.error("Connection checker : " +  e.getMessage());
        }
        return isReachable;
    }


    /**
     * Check whether the RSS service connection is available.
     *
     * @param name Host name.
     * @param port Port number.
     * @return Return "true" if connection is available otherwise "false"
     */
    //extended interface to proxy connection test      
    private static boolean isConnectionAvailable(final String name, final String port) {

        InetSocketAddress inetSocketAddress = null;
        Socket socket = new Socket();
        String hostName = name;
        String portNumber = port;
        String type = "RSS";
        int pNumber = 0;
        try {
            // Stays null when proxies are disabled, which makes checkProxyConnection skip its HTTP
            // test.
            Proxy proxy = null;
            if (ProxyManager.isProxyEnabled()) {
                proxy = EntityFactory.getConfProperties().getProxy();
                type = "Proxy";
                // A reference comparison with the shared NO_PROXY constant; a direct proxy keeps
                // the server host and parses the given port.
                if (proxy != Proxy.NO_PROXY) {
                    hostName = EntityFactory.getConfProperties().getUc().getProxyHost();
                    pNumber = EntityFactory.getConfProperties().getUc().getProxyPort();
                } else {
                    // A non-numeric port throws NumberFormatException, which the last catch block
                    // logs with the proxy-credential message before returning false.
                    pNumber = Integer.parseInt(portNumber);
                }
            } else {
                pNumber = Integer.parseInt(portNumber);
            }
            inetSocketAddress = new InetSocketAddress(hostName, pNumber);
            socket.setKeepAlive(false);
            // Blocks for up to 15 seconds; a timeout throws SocketTimeoutException, an
            // IOException, so the method returns false.
            socket.connect(inetSocketAddress, HTTP_TIMEOUT);
            if (!socket.isConnected()) {
                return false;
            }
            //socket opened to configured host and port
            //+test HTTP connection to the internet through the proxy
            return checkProxyConnection(proxy);
        } catch (UnknownHostException e) {
            // Must come before the IOException handler because UnknownHostException is a subclass
            // of it; connect throws it for a name that cannot be resolved.
            LOGGER.error(type + " Hostname " + hostName + " not available ");
            return false;
        } catch (IOException e) {
            LOGGER.error("Unable to connect to the " + type + " " + hostName + " and port " + pNumber);
            return false;
        } catch (Exception e) {
            LOGGER.error("Cannot get User Credential for Proxy.", e);
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e)  {
                    LOGGER.error("Unable to connect to the " + type + " " + hostName + " and port " + pNumber);
                }
            }
        }
    }

    //if proxy disabled - just return true or...
    //check HTTP connection to the internet through proxy
    private static boolean checkProxyConnection(final Proxy proxy) {
        // Proxy.NO_PROXY passes this check, so when proxies are enabled but the configured proxy
        // is direct, the test request goes out without a proxy.
        if (ProxyManager.isProxyEnabled() && proxy != null) {
            try {
                URL url = new URL("http://www.medvendor.example/");
                HttpURLConnection con =
                    (HttpURLConnection) url.openConnection(proxy);
                con.setConnectTimeout(HTTP_TIMEOUT);
                con.setUseCaches(false);
                con.setDefaultUseCaches(false);
                con.addRequestProperty("Connection", "false");
                con.connect();
                // Any HTTP status, including 4xx and 5xx, counts as success; only exceptions such
                // as connect failures or timeouts make this check fail.
                con.getResponseCode();
                con.disconnect();
            } catch (Exception e) {
                LOGGER.error("Unable to connect to the internet throw proxy: ", e);
                return false;
            }
        }
        return true;
    }

}
