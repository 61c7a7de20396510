/*
 * Builds the two Jersey HTTP clients this agent uses to reach its web service and hands out web
 * resources bound to them. The static initializer first narrows HTTPS host name checks, then
 * creates both clients, so every later HTTPS call is subject to that check. getClient and
 * getMultiPartClient choose between a direct Apache HTTP client and a URL-connection client routed
 * through the configured proxy, and each stores its result in a static field. getWebResource and
 * getUploadResource build resources lazily from those clients and rebuild them when the
 * configuration reports a proxy change.
 */
package com.dratelio.laptopagent.message;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 *Class WebService provides all the methods required for us to interact with
 *the webservice.
 */
public class WebService {
    private static ApacheHttpClientConfig config = null;
    private static Client client;
    private static Client multiPartClient;
    private static WebResource resource;
    private static WebResource uploadResource;
    /**
     * Read timeouts in milliseconds: 180000 is three minutes for ordinary calls, and 1800000 is
     * thirty minutes for the multipart client.
     */
    private final static Integer INTERVAL = 180000;
    private final static Integer DOWNLOAD_INTERVAL = 1800000;

    // HTTPS connections only accept host names in the vendor's domain
    static {
        // The platform's own verifier is captured before it is replaced, so a host must pass both
        // the domain test below and the normal certificate check.
        final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                // Only the one fixed domain or a subdomain of it is accepted, and the dot prefix
                // stops a look-alike name that merely ends with the same text.
                return (hostname.equals("devicemaker.example") || hostname.endsWith(".devicemaker.example"))
                        && platformVerifier.verify(hostname, session);
            }
        });
        // These calls come after the verifier is installed, and they also assign the static fields
        // themselves; the assignments here repeat that.
        client = getClient();
        multiPartClient = getMultiPartClient();
        resource = null;
        uploadResource = null;

    }

    private static ApacheHttpClientConfig getHttpClientConfig() {
        // The config is created once and shared, so each call to getClient reuses the same object
        // with cookie handling on.
        if (config == null) {
            config = new DefaultApacheHttpClientConfig();
            config.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", true);
        }
        return config;
    }

    public static final Client getClient() {
        String confFilePath = Utility.getConfigProperties().getProperty("PROXY.TYPE", "direct");
        // Any proxy type other than the default "direct" selects the proxy path.
        if (!confFilePath.equals("direct")) {
            ClientHandler ch = new URLConnectionClientHandler(
                    new HttpURLConnectionFactory() {
                        public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                            // The proxy is read again each time a connection opens, so a changed
                            // proxy setting applies to new connections without rebuilding the
                            // client.
                            Proxy proxy = EntityFactory.getConfProperties().getProxy();
                            return (HttpURLConnection) url.openConnection(proxy);
                        }
                    });
            client = new Client(ch, getHttpClientConfig());
            client.getProperties().put("com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", true);
        } else {
            // Each call replaces the static client, but resources built earlier stay bound to the
            // old client until they are rebuilt.
            client = ApacheHttpClient.create(getHttpClientConfig());
        }
        client.setReadTimeout(INTERVAL);
        return client;
    }

    public static final Client getMultiPartClient() {
        String confFilePath = Utility.getConfigProperties().getProperty("PROXY.TYPE", "direct");
        ClientConfig cc = new DefaultClientConfig();
        // MultiPartWriter is registered so that this client can send multipart request bodies,
        // which the log upload resource needs.
        cc.getClasses().add(MultiPartWriter.class);
        cc.getProperties().put(
                "com.sun.jersey.impl.client.httpclient.handleCookies",
                true);
        if (!confFilePath.equals("direct")) {
            ClientHandler ch = new URLConnectionClientHandler(
                    new HttpURLConnectionFactory() {
                        public HttpURLConnection getHttpURLConnection(URL url) throws IOException {
                            Proxy proxy = EntityFactory.getConfProperties().getProxy();
                            return (HttpURLConnection) url.openConnection(proxy);
                        }
                    });
            multiPartClient = new Client(ch, cc);
            multiPartClient.getProperties().put("com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", true);
        } else {
            multiPartClient = ApacheHttpClient.create(cc);
        }
        multiPartClient.setReadTimeout(DOWNLOAD_INTERVAL);
        return multiPartClient;
    }

    public final WebResource getWebResource() {
        if (resource == null) {
            resource = client.resource(EntityFactory.getStringProperties().getProtocol() 
                    + EntityFactory.getConfProperties().getServerWebserviceUrl()
                    + EntityFactory.getStringProperties().getMessageProcessorURL());
        }
        // A proxy change rebuilds the resource from the current configuration, even if one was
        // already built.
        if (EntityFactory.getConfProperties().isProxyChanged()) {
            resource = client.resource(EntityFactory.getStringProperties().getProtocol() 
                    + EntityFactory.getConfProperties().getServerWebserviceUrl()
                    + EntityFactory.getStringProperties().getMessageProcessorURL());
        }
        return resource;
    }

    public final WebResource getUploadResource() {
        if (uploadResource == null) {
            // Same pattern as getWebResource, but bound to the multipart client and the log upload
            // path, so uploads get the longer timeout.
            uploadResource = multiPartClient.resource(EntityFactory.getStringProperties().getProtocol() 
                    + EntityFactory.getConfProperties().getServerWebserviceUrl() 
                    + EntityFactory.getStringProperties().getLogUploadURL());
        }
        if (EntityFactory.getConfProperties().isProxyChanged()) {
            uploadResource = multiPartClient.resource(EntityFactory.getStringProperties().getProtocol() 
                    + EntityFactory.getConfProperties().getServerWebserviceUrl() 
                    + EntityFactory.getStringProperties().getLogUploadURL());
        }
        return uploadResource;
    }

}
