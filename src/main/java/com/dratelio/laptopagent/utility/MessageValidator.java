package com.dratelio.laptopagent.utility;

import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.IXMLResponse;
import com.dratelio.laptopagent.xml.XMLNotification;

import java.util.List;

/**
 * Validates all incoming request and provides an API to validate message with
 * update request.
 */
public final class MessageValidator {

    /**
     * Does not create an instance of MessageValidator class for common use.
     */
    private MessageValidator() {
    }

    /**
     * Gets list of XMLNotification objects from message response.
     * 
     * @param updateMessageResponse
     *            Update Message response.
     * @return List of XMLNotification objects.
     */
    public static List<XMLNotification> getXMLNotificiation(IXMLMessage updateMessageResponse) {
        // This returns null for a null message, a missing response header, a "bad" type, no
        // notifications, or an empty component list in the first notification. Otherwise it
        // returns the list as received.
        if (updateMessageResponse != null
                    && updateMessageResponse.getHeaderResponse() != null) {
            // A response header must have a non-null type, or this throws.
            if (updateMessageResponse
                    .getHeaderResponse().getType().equals("bad")) {
                return null;
            }
            IXMLResponse messageResponse =
                    updateMessageResponse
                            .getHeaderResponse();

            if (messageResponse.getXmlNotification() == null
                            || messageResponse.getXmlNotification().size() == 0) {
                return null;
            }
            // Only the first notification is checked, and only for an empty list. A null body or
            // null list in it does not make the result null. Later notifications are returned
            // unchecked.
            List<XMLNotification> xmlNotifications =
                    messageResponse.getXmlNotification();

            // An empty software list in the first notification means nothing to process
            if (messageResponse.getXmlNotification().get(0) != null
                                && messageResponse.getXmlNotification()
                                .get(0).getBody() != null
                                && messageResponse.getXmlNotification()
                                .get(0).getBody().getXMLParamSoftwareList() != null
                                && messageResponse.getXmlNotification()
                                .get(0).getBody().getXMLParamSoftwareList().size() <= 0) {
                return null;
            }

            return xmlNotifications;
        }
        return null;

    }

    /**
     * Check software exist or not.
     * 
     * @param notification
     *            {@link XMLNotification}
     * @return True/ false according to software exist or not.
     */
    public static boolean checkSoftwareExist(XMLNotification notification) {
        // This is true only when the notification has a non-null body holding a non-empty
        // component list.
        if (notification != null
                    && notification.getBody() != null
                    && notification.getBody().getXMLParamSoftwareList() != null
                    && notification.getBody().getXMLParamSoftwareList().size() > 0) {
            return true;
        }
        return false;
    }
}
