/*
 * Fills in local file paths in a message's header response. For each notification's software
 * component that has a URI, it encodes the URI with URIUtil.encodeQuery and asks Caching for the
 * cached file of that URL. It stores the result as the component's local path.
 */
package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLParamComponent;

import java.util.List;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.log4j.Logger;

/**
 * <p>
 * Class that updates the Response header based on local path
 *
 */
public class Upload {

	private static Logger logger = Utility.getLogger(Upload.class);		


	public final void updateResponseHeader(final IXMLMessage xmlMessage) {
		Caching caching = new Caching();
		String url = null;
		if (xmlMessage != null && xmlMessage.getHeaderResponse() != null
				&& xmlMessage.getHeaderResponse().getXmlNotification() != null) {
			List<XMLNotification> notificationList = xmlMessage
					.getHeaderResponse().getXmlNotification();
			if (notificationList != null) {
				for (XMLNotification notification : notificationList) {
					List<XMLParamComponent> softwareList = notification.getBody()
							.getXMLParamSoftwareList();
					if (softwareList != null) {
						for (XMLParamComponent software : softwareList) {
							try {
								// Components without a URI are skipped, and their local path is
								// left unchanged.
								if (software.getUri() == null) {
									continue;
								}
								url = (URIUtil.encodeQuery(software.getUri()));
							} catch (URIException e) {
								logger.error("Error in url" + e.getMessage());
							}
							// This uses the same Boolean.FALSE lookup flag that DownloadRunnable
							// uses to decide whether to notify observers.
							String downloadFilePath = caching
									.getCachedFilePath(url, Boolean.FALSE);
							software.setLocalPath(downloadFilePath);
						}
					}
				}
			}
		}
	}
}
