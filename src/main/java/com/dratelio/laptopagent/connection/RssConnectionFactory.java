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
    private static volatile RssConnection xCONNECTION = null;

    /** Private constructor for the utility class. */
    private RssConnectionFactory() {
    }

    /**
     * Creates new instance of the connection.
     *
     * @return rss sevice connection
     */
    public static RssConnection getCurrentConnection() {

        if (xCONNECTION == null) {
            synchronized (LOGGER) {

                if (xCONNECTION == null) {
                    //New connection implementation; choose based on config property
					final String type = EntityFactory.getConfProperties().getRssConnectionType();
					if ("dds".equals(type)) {
                        xCONNECTION = new DdsRssConnection();
					} else if ("socket".equals(type)) {
						xCONNECTION = new SocketRssConnection();
					} else {
                        xCONNECTION = new WsRssConnection();
                    }
                }
            }
        }
        return xCONNECTION;
    }

}
