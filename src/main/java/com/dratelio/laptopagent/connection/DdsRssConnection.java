package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.File;

/**
 * Implementation for DDS connection.
 *
 */
//New connection implementation point for DDS connection.
public class DdsRssConnection  extends AbstractRssConnection {

    public final boolean isConnected() {
        return false;
    }

    public final String sendMessage(String message) {
        return null;
    }

    public final String uploadLogFiles(XMLMessage cm, File logFile) {
        return null;
    }

}
