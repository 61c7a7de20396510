package com.dratelio.util;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.util.Properties;

import org.apache.log4j.Logger;

public class ConnectionChecker implements Runnable {

    //get the configuration Properties instance
    private static Properties properties = Utility.getConfigProperties();
    //Default sleeping time is 180 seconds for default
    private static long sleepInterval = 180000;
    
    private static Logger logger = Utility.getLogger(ConnectionChecker.class);

    static {
        // Replaces the 180000 ms default; if CONNECTION_CHECK_SLEEP_TIME is missing or not a
        // number, parseLong throws and class initialization fails.
        sleepInterval = Long.parseLong(properties.getProperty("CONNECTION_CHECK_SLEEP_TIME"));
    }

    /**
     * loop and call the checkServerConnection method. If the server is returning
     * something we are setting the status to connect else disconnected. Put the
     * thread to sleep for some time
     *
     */
    @Override
    public final void run() {
        // Only an interrupt is caught and it ends the loop; any other exception from a check also
        // ends the thread.
        try {
            Thread.currentThread().setName("ConnectionChecker");
            //infinite loop to be aware of the server connection status
            while (true) {
                logger.info("Checking Server Connection ..");
                checkServerConnection();
                // Sleeps after each check, so the first check runs straight away.
                Thread.sleep(sleepInterval);
            }
        } catch (final InterruptedException e) {

            logger.error("Thread interuppted");
        }
    }

    /**
     * Create an http client and do a request to server to check if we have the
     * connection. If the server is returning something we are setting the status
     * to connect else disconnected
     */
    private void checkServerConnection() {
        final ApacheHttpClientConfig config = new DefaultApacheHttpClientConfig();
        config.getProperties().put(ApacheHttpClientConfig.PROPERTY_HANDLE_COOKIES, true);

        // A new client is built for every check.
        final Client client = ApacheHttpClient.create(config);

        // Target is the base service URL followed by the connection-test path.
        final WebResource resource = client
                .resource(
                properties.getProperty("SERVER.WEBSERVICE.URL")
                + properties.getProperty("SERVER.WEBSERVICE.URL.CONNECTTEST"));

        try {
            // Any reply without an error status counts as connected; a handler failure or an error
            // status counts as disconnected.
            resource.type("text/xml").post();

            // connection into server is Alive, keep it.
            AgentStatus.setServerStatus(AgentStatus.Server.connected);

        } catch (final ClientHandlerException ex) {
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
        } catch (final UniformInterfaceException ex) {
            AgentStatus.setServerStatus(AgentStatus.Server.disconnected);
        } finally {
            client.destroy();
        }

    }
}
