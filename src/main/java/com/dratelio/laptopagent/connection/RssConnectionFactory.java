package com.dratelio.laptopagent.connection;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;

import org.apache.log4j.Logger;

/**
 * Connection factory for RSS service communication.
 *
 */
public final class RssConnectionFactory {

    /** Logger for this class. */
    private static final Logger LOGGER = Utility.getLogger(RssConnectionFactory.class);
    /** Instance of the current connection. */
    private static volatile RssConnection CONNECTION = null;

    /** Private constructor for the utility class. */
    private RssConnectionFactory() {
    }

    /**
     * Creates new instance of the connection.
     *
     * @return rss sevice connection
     */
    public static RssConnection getCurrentConnection() {

        if (CONNECTION == null) {
            synchronized (LOGGER) {

                if (CONNECTION == null) {
                    //New connection implementation; choose based on config property
					final String type = EntityFactory.getConfProperties().getRssConnectionType();
					if ("dds".equals(type)) {
                        CONNECTION = new DdsRssConnection();
					} else if ("socket".equals(type)) {
						CONNECTION = new SocketRssConnection();
					} else {
                        CONNECTION = new WsRssConnection();
                    }
                }
            }
        }
        return CONNECTION;
    }

}
