package com.dratelio.laptopagent.log;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.mim.IManInMiddle;
import com.dratelio.laptopagent.mim.ManInMiddle;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.XMLGetHeaderMessage;
import com.dratelio.laptopagent.xml.XMLHeaderMessageProcesser;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.log.LogMessage;
import com.dratelio.laptopagent.xml.log.XMLLogMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class handles the Logging data from the XMLGetHeaderMessage and XMLMessage
 * 
 */
public final class LoggingService extends ManInMiddle implements IManInMiddle {

	private final Logger logger = Utility.getLogger(LoggingService.class);

	/**
	 * Each call parses the whole log file, appends one entry and rewrites the file, so the cost
	 * grows with the log.
	 */
	@Override
	public void loggingMessage(IXMLMessage vtsMessage) {
		
		/**
		 * If there is no header request then return
		 * from this method.
		 */
		if (vtsMessage.getHeaderRequest() == null)
			return;
		
		
		// No separator is inserted, so the configured current path must end with one.
		String filePath = EntityFactory.getConfProperties().getCurrentPath() + EntityFactory.getConfProperties().getAgentApiXml();
		
		/**
		 * Checks if the agent API log file exists.
		 * If yes, then parse it to LogMessage Object
		 * If no, or it cannot be parsed, then create a new LogMessage Object and
		 * Initialize the Message List
		 */
        LogMessage logParsedMsg =null;
		if(new File(filePath).exists())
			logParsedMsg = LoggingParser.parseMessage(new File(filePath));
		if(logParsedMsg == null){
			logParsedMsg = new LogMessage();
			logParsedMsg.setMessages(new ArrayList<XMLLogMessage>());		
		}
		
		XMLLogMessage msgLog = new XMLLogMessage();
		
		/**
		 * Build XMLLogMessage
		 */
		msgLog.setActionID(vtsMessage.getHeaderRequest().getXactionGuid());
		msgLog.setSessionID(vtsMessage.getSessionGuid());
		// Date.toString gives a fixed English layout without milliseconds, unlike the outbox index
		// dates.
		msgLog.setDateValue(new Date().toString());
		msgLog.setMessageType(vtsMessage.getHeaderRequest().getType());
		
		/**
		 * Get Request XML Message and set it to 
		 * CDATA of XMLLogMessage Object
		 */
		if(vtsMessage instanceof XMLMessage)
			msgLog.setCDATA("<![CDATA["+EntityFactory.getMessageProcesser().marshallToString((XMLMessage) vtsMessage)+"]]>");
		else if (vtsMessage instanceof XMLGetHeaderMessage)
			msgLog.setCDATA("<![CDATA["+XMLHeaderMessageProcesser.marshallToString((XMLGetHeaderMessage) vtsMessage)+"]]>");

		logParsedMsg.getMessages().add(msgLog);

		FileOutputStream out = null;
		try {
			// Opening the stream truncates the file before the full log is written back. writeXML
			// closes it, so the later closeQuietly has nothing to do.
			out = new FileOutputStream(new File(filePath));
			LoggingParser.writeXML(logParsedMsg, out);
		} catch (FileNotFoundException e) {
			logger.error("Unable to write to logger service : " + e.getMessage());
			return;
		} finally {
			IOUtils.closeQuietly(out);
		}

	}

}
