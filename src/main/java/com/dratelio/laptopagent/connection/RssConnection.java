package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.File;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connection interface for all RSS connection implementations.
 *
 */
public interface RssConnection {

    /**
     * This method returns the connection status to the RSS service.
     */
    boolean isConnected();

    /**
     * This method send xml message to the RSS service.
     */
    String sendMessage(String xmlMessage);

    /**
     * @param cm message sent along with the log file
     * @param logFile log file to be sent to the server
     */
    String uploadLogFiles(XMLMessage cm, File logFile);

    HttpsURLConnection getFileRepoConnection(String fileRepoUrl);
    
    boolean checkCertifcate();
    
}
