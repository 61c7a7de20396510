/*
 * A placeholder connection that inherits proxy tracking and the HTTPS helper, reports itself as
 * not connected, and returns null for sends and uploads.
 */
package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.File;

//New connection implementation point for Socket connection.
public class SocketRssConnection  extends AbstractRssConnection {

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
