/*
 * Keeps one lazily created instance of each agent service, such as sessions, device handling,
 * notifications, downloads, inbox/outbox storage, the rule engine and properties. Each getter
 * creates its object on its first call, stores it in a static field and returns that same object
 * from then on. LaptopAgentAPI reaches its handlers only through these getters, so all requests
 * share the instances. Some getters are synchronized on the class and others take no lock. Nothing
 * here resets or replaces an instance once created.
 */
package com.dratelio.laptopagent.service;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.AgentDisconnect;
import com.dratelio.laptopagent.agent.DeviceTypeComponents;
import com.dratelio.laptopagent.device.DeviceEmbargo;
import com.dratelio.laptopagent.device.GetHeaders;
import com.dratelio.laptopagent.device.GetNotification;
import com.dratelio.laptopagent.device.Identification;
import com.dratelio.laptopagent.device.NamedConfiguration;
import com.dratelio.laptopagent.device.Notification;
import com.dratelio.laptopagent.device.PostNotification;
import com.dratelio.laptopagent.device.PrepStep;
import com.dratelio.laptopagent.device.SoftwareAck;
import com.dratelio.laptopagent.device.StatDevice;
import com.dratelio.laptopagent.device.XMLDeviceParser;
import com.dratelio.laptopagent.download.DownloadManager;
import com.dratelio.laptopagent.download.Upload;
import com.dratelio.laptopagent.files.CacheReadWrite;
import com.dratelio.laptopagent.files.InboxIndexReadWrite;
import com.dratelio.laptopagent.files.InboxMessageReadWrite;
import com.dratelio.laptopagent.files.OutboxIndexReadWrite;
import com.dratelio.laptopagent.files.OutboxMessageReadWrite;
import com.dratelio.laptopagent.files.TempCacheReadWrite;
import com.dratelio.laptopagent.message.LogFileParsing;
import com.dratelio.laptopagent.message.WebService;
import com.dratelio.laptopagent.rules.DroolsEngine;
import com.dratelio.laptopagent.servicelog.ServiceLog;
import com.dratelio.laptopagent.users.ChangePassword;
import com.dratelio.laptopagent.users.ForgotPassword;
import com.dratelio.laptopagent.usersession.PrepstepsManager;
import com.dratelio.laptopagent.usersession.RegisterURL;
import com.dratelio.laptopagent.usersession.UserCriteriaByDeviceType;
import com.dratelio.laptopagent.usersession.UserSession;
import com.dratelio.laptopagent.usersession.UserSessionMessages;
import com.dratelio.laptopagent.util.properties.ConfigProperties;
import com.dratelio.laptopagent.util.properties.StringProperties;
import com.dratelio.laptopagent.xml.XMLMessageProcesser;

import java.util.Properties;

/**
 * @custom.category creates objects
 * @custom.methodtype class
 */
public final class EntityFactory {
	/**
	 * Only the static getters are used; the class is never instantiated.
	 */
	private EntityFactory() {

	}

	/**
	 * Each field is null until its getter's first call and afterwards holds that single instance
	 * for the life of the class.
	 */
	private static UserSession session = null;
	private static Identification deviceIdentification = null;
	private static Notification notification = null;
	
    private static GetNotification getNotification = null;
    private static GetHeaders getHeaders = null;
    private static SoftwareAck getSoftwareAck = null;
    private static PostNotification postNotification = null;
    private static ServiceLog serviceLog = null;
	private static DownloadManager downloadManager = null;
	private static StatDevice statDevice=null;
    private static Upload upload = null;
    private static DroolsEngine droolEngine = null;
    private static DeviceTypeComponents deviceTypeComponents = null;
    private static CacheReadWrite cacheRW = null;
    private static TempCacheReadWrite tempRW = null;
    private static InboxIndexReadWrite inboxRW = null;
    private static InboxMessageReadWrite inboxMsgRW = null;
    private static OutboxIndexReadWrite outboxRW = null;
    private static OutboxMessageReadWrite outboxMsgRW = null;
    private static StringProperties stringProperties = null;
    private static ConfigProperties configProperties = null;
    private static AgentDisconnect agentConn = null;
    private static ForgotPassword forgotPassUser=null;
    private static LogFileParsing logFileParsing=null;
    private static ChangePassword changePassword=null;
    private static WebService webService=null;
    private static UserSessionMessages sessionMessage=null;
    private static NamedConfiguration namedConfiguration = null;
    private static UserCriteriaByDeviceType userCriteria=null;
    private static XMLDeviceParser deviceParser = null;
    private static XMLMessageProcesser messageProcesser = null;
    private static DeviceEmbargo deviceEmbargo = null;
    private static PrepstepsManager prepstepMgr=null;
    private static RegisterURL register=null;
    private static PrepStep prepStep=null;

    /**
     * A synchronized static method locks the EntityFactory class object, so all synchronized
     * getters share one lock, and a slow constructor in one of them delays the others until it
     * returns.
     */
    public synchronized static DeviceEmbargo getDeviceEmbargo(){
    	if(deviceEmbargo==null){
    		deviceEmbargo= new DeviceEmbargo();
    	}
    	return deviceEmbargo;
    }

    public synchronized static InboxMessageReadWrite getInboxMessageService() {
        if (inboxMsgRW == null) {
            inboxMsgRW = new InboxMessageReadWrite();
        }
        return inboxMsgRW;
    }

    public synchronized static XMLDeviceParser getDeviceParser() {
        if (deviceParser == null) {
        	deviceParser = new XMLDeviceParser();
        }
        return deviceParser;
    }

    public synchronized static XMLMessageProcesser getMessageProcesser() {
        if (messageProcesser == null) {
        	messageProcesser = new XMLMessageProcesser();
        }
        return messageProcesser;
    }

    public synchronized static NamedConfiguration getNamedConfiguration(){
        if(namedConfiguration == null){
            namedConfiguration = new NamedConfiguration();
        }
        return namedConfiguration;
    }

	/**
	 * The same session object answers create-session, login and status requests from
	 * LaptopAgentAPI.
	 */
	public synchronized static UserSession getSession() {
		if (session == null) {
			session = new UserSession();
		}
		return session;
	}

	/**
	 * One Identification instance serves create-device, delete-device and serial-number
	 * reprogram-log requests.
	 */
	public synchronized static Identification getIdentification() {
		if (deviceIdentification == null) {
			deviceIdentification = new Identification();
		}
		return deviceIdentification;

	}

	public synchronized static GetHeaders getheaders() {
		if (getHeaders == null) {
			getHeaders = new GetHeaders();
		}
		return getHeaders;

	}

	/**
	 * This instance handles the delete, update, undelete and expunge notification requests alike.
	 */
	public synchronized static Notification getOtherNotification() {
		if (notification== null) {
			notification= new Notification();
		}
		return notification;

	}

	public synchronized static GetNotification getNotification() {
		if (getNotification == null) {
			getNotification = new GetNotification();
		}
		return getNotification;

	}

	public synchronized static PostNotification getPostNotification() {
		if (postNotification == null) {
			postNotification = new PostNotification();
		}
		return postNotification;

	}

	public synchronized static SoftwareAck getSoftwareAck() {
		if (getSoftwareAck == null) {
			getSoftwareAck = new SoftwareAck();
		}
		return getSoftwareAck;

	}

	public synchronized static ServiceLog getServiceLog() {
		if (serviceLog == null) {
			serviceLog = new ServiceLog();
		}
		return serviceLog;
	}

	/**
	 * LaptopAgentAPI's deviceUpdate queues each software entry on this shared manager, so
	 * downloads added by different requests collect in one object.
	 */
	public synchronized static DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new DownloadManager();
		}
		return downloadManager;
	}

	public synchronized static Upload getUplaod() {
		if (upload == null) {
			upload = new Upload();
		}
		return upload;
	}

	/**
	 * The first call runs DroolsEngine's constructor, which reads, decrypts and compiles the rule
	 * files while the class lock is held; later calls return that engine, so picking up changed
	 * rules needs reloadRules on it.
	 */
	public synchronized static DroolsEngine getDroolsEngine() {
		if (droolEngine == null) {
			droolEngine = new DroolsEngine();
		}
		return droolEngine;
	}

	public synchronized static DeviceTypeComponents getDeviceTypeComponents() {
		if (deviceTypeComponents == null) {
			deviceTypeComponents = new DeviceTypeComponents();
		}
		return deviceTypeComponents;
	}

	/**
	 * This getter and the unsynchronized ones after it take no lock, so first calls arriving on
	 * several threads at once are not serialized here and the stored instance is whichever
	 * assignment lands last.
	 */
	public static CacheReadWrite getCacheIndexRW() {
        if (cacheRW == null) {
            cacheRW = new CacheReadWrite();
        }
        return cacheRW;
    }

	public static TempCacheReadWrite getTempIndexRW() {
        if (tempRW == null) {
            tempRW = new TempCacheReadWrite();
        }
        return tempRW;
    }

	public static InboxIndexReadWrite getInboxRW() {
        if (inboxRW == null) {
            inboxRW = new InboxIndexReadWrite();
        }
        return inboxRW;
    }

	public static OutboxIndexReadWrite getOutboxRW() {
        if (outboxRW == null) {
            outboxRW = new OutboxIndexReadWrite();
        }
        return outboxRW;
    }

	public static OutboxMessageReadWrite getOutboxMsgRW() {
        if (outboxMsgRW == null) {
            outboxMsgRW = new OutboxMessageReadWrite();
        }
        return outboxMsgRW;
    }

	/**
	 * Utility.getStringProperties is consulted only on the first call; the StringProperties built
	 * from it is returned from then on.
	 */
	public static StringProperties getStringProperties() {
	   if (stringProperties == null) {
		   Properties props = Utility.getStringProperties();
		   stringProperties = new StringProperties(props);
	   }
	   return stringProperties;
	}

	/**
	 * DroolsEngine's init calls this for the current path of the rules directory, so the first
	 * getDroolsEngine call may also be the one that loads the configuration.
	 */
	public static ConfigProperties getConfProperties() {
	   if (configProperties == null) {
	       Properties props = Utility.getConfigProperties();
	       configProperties = new ConfigProperties(props);
	   }
	   return configProperties;
	}

	/**
	 * Without braces, the if governs only the assignment, and the return runs on every call.
	 */
	public static AgentDisconnect getAgentDisconnect() {
		if(agentConn==null)
			agentConn=new AgentDisconnect();
		return agentConn;
	}

	public static LogFileParsing getLogFileParsing() {
		if(logFileParsing==null)
			logFileParsing=new LogFileParsing();
		return logFileParsing;
	}

	public static ForgotPassword getForgotPassword() {
		if(forgotPassUser==null) 
			forgotPassUser=new ForgotPassword();
		return forgotPassUser;
	}

	public static ChangePassword getChangePassword() {
		if(changePassword==null)
			changePassword=new ChangePassword();
		return changePassword;
	}

	/**
	 * Created on first use and shared by every stat-device request.
	 */
	public static StatDevice getStatDevice() {
		if(statDevice==null){
			statDevice=new StatDevice();
		}
		return statDevice;
	}

	public static WebService getWebService() {
		if(webService==null){
			webService=new WebService();
		}
		return webService;
	}

	/**
	 * The same UserSessionMessages instance answers open-session, close-session and log-off
	 * requests.
	 */
	public static UserSessionMessages getUserSessionMessage() {
		if(sessionMessage==null){
			sessionMessage=new UserSessionMessages();
		}
		return sessionMessage;
	}

	public static UserCriteriaByDeviceType getUserCriteria() {
		if(userCriteria==null){
			userCriteria=new UserCriteriaByDeviceType();
		}
		return userCriteria;
	}

	/**
	 * Same lazy pattern without a lock; the instance serves LaptopAgentAPI's prepstepsDownloading
	 * requests.
	 */
	public static PrepstepsManager getPrepsetpsManager() {
		if(prepstepMgr==null){
			prepstepMgr=new PrepstepsManager();
		}
	return prepstepMgr;
	}

	/**
	 * Created on first use and shared by every register-URL request.
	 */
	public static RegisterURL getRegisterURL() {
		if(register==null){
			register=new RegisterURL();
		}
		return register;
	}

	/**
	 * Synchronized like the getters at the top of the class, so it waits on the same class lock as
	 * getDroolsEngine and the others.
	 */
	public synchronized static PrepStep getPrepStep() {
	    if (prepStep == null) {
	    	prepStep = new PrepStep();
        }
	    return prepStep;
	}
}
