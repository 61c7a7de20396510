/*
 * A Jersey-based connection that posts encrypted XML messages and multipart log uploads to the
 * configured server, and probes the server with a connection-check POST. It keeps two clients: one
 * for messages and the check, and a multipart one for uploads. Both are rebuilt in update when
 * ProxyManager announces a new proxy. Each request URL is built fresh from configuration as
 * protocol plus server address plus a path for its purpose. checkServerConnection records the
 * outcome in AgentStatus and marks the job complete on every path it takes.
 */
package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.util.CryptoFunctions;
import com.dratelio.laptopagent.util.GlobalVariables;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandler;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;
import com.sun.jersey.client.urlconnection.HttpURLConnectionFactory;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;
import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;
import com.sun.jersey.multipart.impl.MultiPartWriter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;

/**
 * Connection holder for jersey client.
 *
 */
public class WsRssConnection extends AbstractRssConnection {

    /** Logger for this class. */
    private static final Logger LOGGER = Utility.getLogger(WsRssConnection.class);
    /**
     * The values are in milliseconds: 180000 is 3 minutes, 1800000 is 30 minutes and 5000 is 5
     * seconds; DOWNLOAD_INTERVAL is used only as the multipart client's read timeout.
     */
    private static final Integer READ_TIMEOUT = 180000;
    private static final Integer DOWNLOAD_INTERVAL = 1800000;
    private static final Integer CONNECT_TIMEOUT = 5000;

    /**
     * HTTP_ERROR is the status assumed when no response object comes back, so a null result counts
     * as a failure.
     */
    private static final int HTTP_ERROR = 500;
    private static final int HTTP_OK = 200;

    /**
     * The same config object is reused when initClient runs again after a proxy change, so the
     * cookie flag set in the constructor carries over.
     */
    private ApacheHttpClientConfig config = null;
    private Client client;
    private Client multiPartClient;

    static {
        // Wraps the JVM-wide default HostnameVerifier once, at class initialization: a host passes
        // only if it ends with a fixed domain suffix and the previously installed verifier also
        // accepts it. This applies to every HttpsURLConnection in the process that keeps the
        // default verifier.
        final HostnameVerifier previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            public boolean verify(final String hostname, final SSLSession sslSession) {
                return hostname.endsWith("medvendor.example") && previousVerifier.verify(hostname, sslSession);
            }
        });
    }

    /**
     * The parent constructor has already set proxy, so the first clients are built with the
     * current proxy; config must exist before initClient passes it to the new Client.
     */
    public WsRssConnection() {

        config = new DefaultApacheHttpClientConfig();
        config.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", true);
    	initClient();
        initMultiPartClient();
    }

    public final boolean isConnected() {
       return checkServerConnection();
    }

    public final String sendMessage(final String xmlMessage) {
        // Only the request body is encrypted, and the reply is returned as the raw response
        // string; a non-2xx reply makes post throw UniformInterfaceException, which reaches the
        // caller.
        WebResource.Builder formData = getWebResource().type("text/xml").accept("text/xml");
        //send message encrypted to prevent intercept of critical data 
        formData.entity(CryptoFunctions.encrypt(xmlMessage));
        return formData.post(String.class);

    }

    public final String uploadLogFiles(final XMLMessage cm, final File logFile) {
        FormDataMultiPart data = new FormDataMultiPart();
        //send message encrypted to prevent intercept of critical data
        data.field("xmlMessage", CryptoFunctions.encrypt(EntityFactory.getMessageProcesser().marshallToString(cm)));
        
        // The encrypted copy goes to the mail directory, then the encrypted directory, then the
        // post-notify logs directory, under the original name; for example, agent.log ends up as
        // agent.log in that folder.
        String encryptFilePath = EntityFactory.getConfProperties().getMailDirectory() + File.separator
                + EntityFactory.getConfProperties().getEncryptedDir() + File.separator + EntityFactory.getConfProperties().getPostNotifyLogs() + File.separator
                + logFile.getName();
        try {

            // Only an IOException from encryption or file handling is caught; Jersey runtime
            // exceptions from post reach the caller.
            data.bodyPart(new FileDataBodyPart("content", CryptoFunctions.encryptFile(logFile, encryptFilePath)));
            WebResource.Builder builder = getUploadResource().type(MediaType.MULTIPART_FORM_DATA_TYPE).accept("text/xml");
            return builder.post(String.class, data);
        } catch (IOException ex) {
            LOGGER.error("Unable to encrypt the log file: " + logFile.getAbsolutePath());
            LOGGER.error(ex);
            // The multipart is closed only on this failure path, and the method then returns null
            // to signal a failed upload.
            try {
                data.close();
            } catch (IOException ex1) {
               LOGGER.error(ex1);
            }
        }
        return null;
    }

    /**
     * This static field is computed once when the class initializes, so later changes to the
     * current path or JRE location in configuration are not seen.
     */
    private static String jreLocation = EntityFactory.getConfProperties().getCurrentPath() + File.separator
            + EntityFactory.getStringProperties().getJreLocation();

    public final boolean checkCertifcate() {

        // On non-Windows systems, or once a certificate has been found, the method returns true
        // without checking the file system.
        if (System.getProperty("os.name").contains("Windows") && !GlobalVariables.isValidCertificate()) {
            String certLoc = jreLocation + File.separator + "lib" + File.separator + "security" + File.separator
                    + "jssecacerts";
            // Finding the jssecacerts file latches the global flag to true, so later calls skip
            // the file check.
            if (new File(certLoc).exists()) {
                GlobalVariables.setValidCertificate(true);
            } else if (!GlobalVariables.isValidCertificate()) {
                LOGGER.debug("Certificate is not yet added");
                return false;
            }
        }

        return true;
    }

	@Override
	public final void update(Observable o, Object arg) {
		// super.update runs first so the rebuilt clients' connection factories, which read the
		// proxy field, start from the new value.
		super.update(o, arg);
		// update client
		initClient();
        initMultiPartClient();
	}

    private void initClient() {
        ClientHandler handler = null;
        // With proxies enabled, each new HTTP connection reads the proxy field when it opens;
        // otherwise openConnection uses the JVM's default proxy selection.
        if (ProxyManager.isProxyEnabled()) {
	        handler = new URLConnectionClientHandler(
	                new HttpURLConnectionFactory() {
	                    public HttpURLConnection getHttpURLConnection(
	                            final URL url) throws IOException {
	                        return (HttpURLConnection) url.openConnection(proxy);
	                    }
	                });
        } else {
	        handler = new URLConnectionClientHandler(
	                new HttpURLConnectionFactory() {
	                    public HttpURLConnection getHttpURLConnection(
	                            final URL url) throws IOException {
	                        return (HttpURLConnection) url.openConnection();
	                    }
	                });
        }
        client = new Client(handler, config);
        client.getProperties().put("com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", true);
        client.setConnectTimeout(CONNECT_TIMEOUT);
        client.setReadTimeout(READ_TIMEOUT);
        LOGGER.info("initialized a HTTP client!");
    }

    private WebResource getWebResource() {
        WebResource resource = client.resource(EntityFactory.getStringProperties().getProtocol()
                + EntityFactory.getConfProperties().getServerWebserviceUrl()
                + EntityFactory.getStringProperties().getMessageProcessorURL());
        return resource;
    }

    /**
     * Uses the same URL scheme as getWebResource but with the connection-check path; only
     * checkServerConnection calls it.
     */
    private WebResource getTestResource() {
        WebResource resource = client.resource(EntityFactory.getStringProperties().getProtocol()
                + EntityFactory.getConfProperties().getServerWebserviceUrl()
                + EntityFactory.getStringProperties().getConnectionCheckURL());
        return resource;
    }

    private void initMultiPartClient()  {
        ClientConfig cc = new DefaultClientConfig();
        
        // Registering MultiPartWriter lets this client serialize the FormDataMultiPart built in
        // uploadLogFiles.
        cc.getClasses().add(MultiPartWriter.class);
        cc.getProperties().put("com.sun.jersey.impl.client.httpclient.handleCookies", true);
        ClientHandler handler = null;
        if (ProxyManager.isProxyEnabled()) {
        	handler = new URLConnectionClientHandler(
    	        new HttpURLConnectionFactory() {
    	            public HttpURLConnection getHttpURLConnection(
    	                    final URL url) throws IOException {
    	                return (HttpURLConnection) url.openConnection(proxy);
    	            }
    	        });
        } else {
        	handler = new URLConnectionClientHandler(
	            new HttpURLConnectionFactory() {
	                public HttpURLConnection getHttpURLConnection(
	                        final URL url) throws IOException {
	                    return (HttpURLConnection) url.openConnection();
	                }
	            });
        }

        multiPartClient = new Client(handler, cc);
        multiPartClient.getProperties().put("com.sun.jersey.impl.client.httpclient.preemptiveAuthentication", true);
        multiPartClient.setConnectTimeout(CONNECT_TIMEOUT);
        // The 30-minute read timeout, ten times the message client's, applies to each upload
        // reply.
        multiPartClient.setReadTimeout(DOWNLOAD_INTERVAL);
        LOGGER.info("initialized a HTTP multipart client!");
    }

    /**
     * Built on multiPartClient, the client that registers the multipart writer, with the
     * log-upload path.
     */
    private WebResource getUploadResource() {
        WebResource resource = multiPartClient.resource(EntityFactory.getStringProperties().getProtocol()
                + EntityFactory.getConfProperties().getServerWebserviceUrl()
                + EntityFactory.getStringProperties().getLogUploadURL());
        return resource;
    }

    private boolean checkServerConnection() {

        // When the user has closed the client, no network check is made and the result is false.
        if (AgentStatus.isClientClosed()) {
            // client already closed by user, return.
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
            AgentStatus.setJobStatus(AgentStatus.Job.complete);
            return false;
        }

        // Runs the TCP and proxy probe first; the HTTP POST below is sent only when that succeeds.
        if (!checkNetworkReachable()) {
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
            AgentStatus.setJobStatus(AgentStatus.Job.complete);
            return false;
        }

        try {
		    // POST to the connection check URL
            WebResource.Builder formData = getTestResource().type("text/xml").accept("text/plain");
            ClientResponse result = formData.post(ClientResponse.class);
            // Starts at 500 so a null response is treated like a server error.
            int status = HTTP_ERROR;
            if (result != null) {
                status = result.getStatus();
                // Closing the response right after reading its status releases its entity stream;
                // the body is never read.
                result.close();
            }
            // Only exactly 200 counts as connected; for example, a 204 No Content reply marks the
            // server disconnected.
            if (status == HTTP_OK) {
                AgentStatus.setServerStatus(AgentStatus.Server.connected);
            } else {
                AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
                AgentStatus.setJobStatus(AgentStatus.Job.complete);
                return false;
            }
            AgentStatus.setJobStatus(AgentStatus.Job.complete);
        } catch (ClientHandlerException ex) {
            // Jersey reports failures such as an unreachable host or an I/O error as
            // ClientHandlerException; all three handlers record the same disconnected state.
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
            AgentStatus.setJobStatus(AgentStatus.Job.complete);
            return false;
        } catch (UniformInterfaceException ex) {
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
            AgentStatus.setJobStatus(AgentStatus.Job.complete);
            return false;
        } catch (Exception ex) {
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
            AgentStatus.setJobStatus(AgentStatus.Job.complete);
            return false;
        } finally {
            // Runs on every exit from the try, so each check logs the status it just recorded.
            if (ProxyManager.isProxyEnabled()) {
                LOGGER.info("Current connection status : " + AgentStatus.getServerStatus() + " via Proxy");
            } else {
                LOGGER.info("Current connection status : " + AgentStatus.getServerStatus());
            }
        }
        return true;
    }

}
