/*
 * Observer that finishes the work after a download. It takes the URL string passed to
 * notifyObservers and looks up its model in the download manager's map. For each recorded message
 * path, it decrypts and parses the message, fills in local paths through Upload and writes the
 * message to the inbox. It then removes the entry under a lock on the shared message object. If no
 * entries remain it deletes the temp index file; otherwise it rewrites the file encrypted.
 */
package com.dratelio.laptopagent.download;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * <p>
 * A class that updating other File body once a downloading is ended
 */
public class MessageUpdator implements Observer {

	private static Logger logger = Utility.getLogger(MessageUpdator.class);
	/**
	 * Read once per instance, when the instance is constructed.
	 */
	private String tempCacheConfig = EntityFactory.getConfProperties()
			.getTempIndexFile();
	
	@Override
	public final void update(final Observable o, final Object arg) {
		// Notifications whose argument is not a String are ignored.
		if (arg instanceof String) {
			DownloadModel downloadModel = EntityFactory.getDownloadManager()
					.getDownloadMessage().getDownloadMessage().get(arg);
			Upload upload = new Upload();
			if (downloadModel.getMessageList() != null) {
				for (String messagePath: downloadModel.getMessageList()) {
					logger.debug("messagePath = " + messagePath);
					XMLMessage message = EntityFactory.getMessageProcesser()
							.parseEncryptMessage(new File(messagePath));
					upload.updateResponseHeader(message);
					EntityFactory.getInboxMessageService().writeInboxMessage(
							message, new File(messagePath));
				}
			}
			// Removal and the index rewrite happen inside one lock on the shared message object,
			// so other code that locks the same object never sees them half done.
			synchronized (EntityFactory.getDownloadManager()
							.getDownloadMessage()) {
				logger.debug("Finished downloading: " + arg);
				EntityFactory.getDownloadManager().getDownloadMessage()
						.getDownloadMessage().remove(arg);
				if (EntityFactory.getDownloadManager().getDownloadMessage()
							.getDownloadMessage() == null || EntityFactory
								.getDownloadManager().getDownloadMessage()
								.getDownloadMessage().size() == 0) {
					// With nothing pending, the temp index file is removed instead of being
					// written empty.
					new File(tempCacheConfig).delete();
				} else {
					EntityFactory.getTempIndexRW().writeEncrypted(EntityFactory
							.getDownloadManager().getDownloadMessage());
				}
			}
		}
	}
}
