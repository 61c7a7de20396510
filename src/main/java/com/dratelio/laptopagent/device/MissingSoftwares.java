package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.resender.ReSender;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.usersession.AgentStatus;
import com.dratelio.laptopagent.xml.XMLMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Background task that replays each device-info file found under the mail directory through a
 * fresh server session.
 */
public class MissingSoftwares implements Runnable {
	/** Initialize Properties instance for future use*/
	private static Properties properties = Utility.getConfigProperties();
	/** List of Deviceinfo files which should downloaded by agent*/
	private static List<File> deviceInfoList = new ArrayList<File>();
	/** To get String property files*/
	private static Properties stringProperties = Utility.getStringProperties();
	/** thread sleep time*/
	private static long sleepInterval = 10;
	/** Creating Logger class Instance*/
	private static Logger logger = Utility.getLogger(MissingSoftwares.class);
	/** Path of the mail directory*/
	private static final String MAIL_DIRECTORY =  properties.getProperty("MAIL.DIRECTORY");


	@Override
	public final void run() {
		try {
			Thread.currentThread().setName("MissingSoftwareDownload");
			logger.info("Missing Software for the each device started to download");
			
			MessageService messageService = new MessageService();
			ReSender reSend = new ReSender();
			XMLMessage currentMsg = null;
			deviceInfoList.clear();
			if(MAIL_DIRECTORY!=null)
				listDeviceInfoFiles(MAIL_DIRECTORY);
			// The list is static and is cleared at the start of each run, so only files found by
			// this run are replayed.
			for(File currentFile:deviceInfoList){
				// Files are skipped unless the server is connected at that moment; the 10 ms pause
				// still applies.
				if(AgentStatus.getServerStatus().equals(AgentStatus.Server.connected.toString())){
					currentMsg = EntityFactory.getMessageProcesser().parseEncryptMessage(currentFile);
					String newSession = reSend.startNewSession(currentMsg);
					// A file whose session cannot be renewed is not stored; a later run takes it.
					if(newSession!=null){
						currentMsg.setSessionGuid(newSession);
				        // The parsed message is stored, so the stored copy carries newSession as its
				        // session GUID.
				        messageService.storeMessage(currentMsg);
				        reSend.logOffCloseSession(currentMsg,true);
					}
				}
				Thread.sleep(sleepInterval);
			}
		} catch (InterruptedException e) {
			logger.error("Thread interuppted");
		}
	}

	
    /**
     * Recurses into subdirectories and keeps only files whose name exactly equals
     * DEVICE.DEVICEINFO.FILE. If that property is unset, nothing matches.
     */
    public static void listDeviceInfoFiles(String dirName) {
        File root = new File(dirName);
        File[] list = root.listFiles();
        // missing or unreadable directory
        if (list == null) {
            return;
        }
        for ( File f : list ) {
            if ( f.isDirectory() ) {
            	listDeviceInfoFiles(f.getAbsolutePath());
            }
            else {
                if (f.isFile() && f.getName().equals(stringProperties.getProperty("DEVICE.DEVICEINFO.FILE"))){
               	 deviceInfoList.add(new File( f.getAbsolutePath()));
                }
            }
        }
    }
}
