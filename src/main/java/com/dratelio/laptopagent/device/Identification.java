/*
 * Keeps the agent's local device registry file (configured current path plus device-info name) in
 * step with device create, update, configuration and delete messages. createDevice and the
 * two-argument updateDeviceInfo/updateDeviceConfig can first forward the message through
 * MessageService and return the server's reply, and fall back to local processing when that reply
 * is null. Local processing checks session, device type and user permission, then validates
 * components. It finds the stored XMLDevice by serial number and type GUID and merges in a flat
 * software list (getComponents) or named configurations (getDeviceConfigs). Each write re-reads
 * and rewrites the whole file through the device parser. getMatchedSysCfg scores named system
 * configurations against reported components. deleteDeviceInfo clears the device's inbox entries,
 * mail folder and registry entry.
 */
package com.dratelio.laptopagent.device;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.agent.OfflineUpdateProvider;
import com.dratelio.laptopagent.device.criteria.SoftwareDownloadCriteriaFactory;
import com.dratelio.laptopagent.message.MessageService;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.service.NamedConfigService;
import com.dratelio.laptopagent.util.HwSwConfig;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.utility.MessageGenerator;
import com.dratelio.laptopagent.xml.ComGUID;
import com.dratelio.laptopagent.xml.DeviceTypeConfig;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.IXMLResponse;
import com.dratelio.laptopagent.xml.XMLDeviceConfig;
import com.dratelio.laptopagent.xml.XMLMessage;
import com.dratelio.laptopagent.xml.XMLMessageRequest;
import com.dratelio.laptopagent.xml.XMLNotification;
import com.dratelio.laptopagent.xml.XMLNotificationBody;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.XMLSystemConfig;
import com.dratelio.laptopagent.xml.device.XMLDevice;
import com.dratelio.laptopagent.xml.device.XMLDeviceInformation;
import com.dratelio.laptopagent.xml.mailbox.InboxIndex;
import com.dratelio.laptopagent.xml.mailbox.IndexMessage;
import com.dratelio.laptopagent.xml.namedconfig.Config;
import com.dratelio.laptopagent.xml.namedconfig.DevicetypeConfig;
import com.dratelio.laptopagent.xml.namedconfig.SystemConfig;
import com.dratelio.model.configuration.NamedConfigurationMessageParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This Class will identify the devices and create new device.
 * 
 */
public class Identification {

	private static Logger logger = Utility.getLogger(Identification.class);

	/**
	 * Created per instance; its storeMessage call is how create, update and reprogram-log messages
	 * reach the server, and a null result is treated as "no server reply".
	 */
	private MessageService messageService = null;

	/**
	 * Shared singleton used by getDeviceConfigs to find running configurations and to convert
	 * old-format device configuration into the devicetype form.
	 */
	private NamedConfigService namedConfigService = null;

	/**
	 * reference to the Mail Directory.
	 */
	private final static String MAIL_DIRECTORY = EntityFactory
			.getConfProperties().getMailDirectory();

	/**
	 * constructor definition.
	 */
	public Identification() {
		this.messageService = new MessageService();
		this.namedConfigService = NamedConfigService.getInstance();
	}

	/**
	 * get the configuration list from xml notification.
	 * 
	 * @param note
	 *            XMLNotification from message request
	 * @return the list of device configuration. it will be non-null value.
	 */
	private List<Config> getConfigsFromNotification(XMLNotification note) {
		// Each empty case returns a new list rather than a shared constant, so a caller may add to
		// the result without affecting other calls.
		if (null == note || null == note.getBody()
				|| null == note.getBody().getDevicetypeConfig()) {
			return new ArrayList<Config>();
		}

		XMLNotificationBody body = note.getBody();
		DevicetypeConfig devicetypeConfig = body.getDevicetypeConfig();
		List<SystemConfig> systemConfigList = devicetypeConfig
				.getSystemConfig();
		if (null == systemConfigList || systemConfigList.isEmpty()) {
			return new ArrayList<Config>();
		}
		// Only the first system configuration of the devicetype configuration is consulted; any
		// later ones are ignored.
		SystemConfig systemConfig = systemConfigList.get(0);
		if (null != systemConfig) {
			return systemConfig.getConfig();
		}
		return new ArrayList<Config>();
	}

	/**
	 * get the component list from the xml message.
	 * 
	 * @param message
	 *            the xml message
	 * @return the list of the device components. it will be non-null value.
	 */
	private List<XMLParamComponent> getComponentsFromMsg(IXMLMessage message) {
		// Only the request header is read; a message that carries its notification in a response
		// header yields an empty list here.
		XMLMessageRequest request = message.getHeaderRequest();
		XMLNotification notification = null;
		List<XMLParamComponent> components = new ArrayList<XMLParamComponent>();
		if (null != request) {
			notification = request.getXmlNotification();
		}
		if (null == notification || null == notification.getBody()) {
			return components;
		}

		// The named-configuration form takes priority over a plain software list. Only the first
		// system config and, within it, the first named config supply the components. For example,
		// a body with two named configs, "hw" then "sw", returns only the "hw" components.
		if (null != notification.getBody().getXmlDeviceConfig()) {

			XMLDeviceConfig xdc = notification.getBody().getXmlDeviceConfig();
			List<XMLSystemConfig> sysList = xdc.getXmlSystemConfig();
			if (null == sysList || sysList.isEmpty()) {
				return components;
			}
			XMLSystemConfig sysCongig = sysList.get(0);
			List<Config> namedList = sysCongig.getXmlNamedConfig();
			if (null == namedList || namedList.isEmpty()) {
				return components;
			}
			Config config = namedList.get(0);
			components = config.getComponent();
		} else if (null != notification.getBody().getXMLParamSoftwareList()) {
			components = notification.getBody().getXMLParamSoftwareList();
		}

		return components;

	}

	/**
	 * Linear scan that returns the first component whose type and name both match ignoring case,
	 * or null when none does. Used by matchSysCfgWithDeviceComponents, which passes the named
	 * config's type as compType.
	 */
	private XMLParamComponent findComponent(String compType, String compName,
			List<XMLParamComponent> comps) {

		for (XMLParamComponent comp : comps) {
			if (comp.getComponentType().equalsIgnoreCase(compType)
					&& comp.getComponentName().equalsIgnoreCase(compName)) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * Scores one candidate system configuration against the device's components and stores the
	 * score on the candidate itself, for matchSysCfg's sort to read. The score is reset to 0
	 * first. Each optional component the device lacks costs 1, and each component found (and
	 * passing any serial constraint) adds 1000. A missing required component or a serial mismatch
	 * rejects the candidate at once. Example: three components, two found and one optional
	 * missing, gives 1000 + 1000 − 1 = 1999.
	 */
	private boolean matchSysCfgWithDeviceComponents(
			List<XMLParamComponent> deviceComponents, XMLSystemConfig sysCfg) {

		sysCfg.setComparedScore(0);
		for (Config xmlNamedConfig : sysCfg.getXmlNamedConfig()) {
			String configType = xmlNamedConfig.getType();
			for (XMLParamComponent compFrNamedCfg : xmlNamedConfig
					.getComponent()) {
				XMLParamComponent compFoundFrDevice = findComponent(configType,
						compFrNamedCfg.getComponentName(), deviceComponents);
				// The component is looked up by the enclosing named config's type, not by the
				// component's own type field.
				if (null == compFoundFrDevice) {
					if (compFrNamedCfg.isRequired()) {
						logger.info("sysCfg(" + sysCfg.getName()
								+ ") mismatch:" + "missed required "
								+ compFrNamedCfg.getComponentName());
						return false;
					} else {
						sysCfg.setComparedScore(sysCfg.getComparedScore() - 1);
					}
				} else {
					// A serial-constrained component must have the same serial number as the
					// device's component, compared ignoring case; otherwise the whole candidate
					// fails.
					if (compFrNamedCfg.isSnConstrained()
							&& !compFrNamedCfg.getSerialNumber()
									.equalsIgnoreCase(
											compFoundFrDevice
													.getSerialNumber())) {
						logger.info("sysCfg(" + sysCfg.getName()
								+ ") mismatch:" + " sn is restricted to "
								+ compFrNamedCfg.getSerialNumber());
						return false;
					} else {
						// The weight of 1000 per found component means found components dominate:
						// one extra match outranks up to 999 missing optional ones.
						sysCfg.setComparedScore(sysCfg.getComparedScore() + 1000);
					}
				}
			}
		}

		return true;

	}

	/**
	 * Returns null when either input is null or empty (getMatchedSysCfg treats that like no
	 * match). Otherwise returns the accepted candidates, best score first.
	 */
	private List<XMLSystemConfig> matchSysCfg(
			List<XMLParamComponent> deviceComponents,
			List<XMLSystemConfig> sysCfgCandidates) {

		if (null == deviceComponents || deviceComponents.isEmpty()
				|| null == sysCfgCandidates || sysCfgCandidates.isEmpty()) {
			return null;
		}
		// Capacity equals the candidate count because at most every candidate can be accepted.
		List<XMLSystemConfig> matchedList = new ArrayList<XMLSystemConfig>(sysCfgCandidates.size());
		for (XMLSystemConfig sysCfg : sysCfgCandidates) {
			if (matchSysCfgWithDeviceComponents(deviceComponents, sysCfg)) {
				matchedList.add(sysCfg);
			}
		}

		// Sorts by comparedScore, highest first. Collections.sort is stable, so candidates with
		// equal scores keep their original file order. Example: A scored 1999 and B scored 2000
		// gives [B, A].
		Collections.sort(matchedList, new Comparator<XMLSystemConfig>() {

			@Override
			public int compare(XMLSystemConfig one, XMLSystemConfig two) {
				if (one.getComparedScore() > two.getComparedScore()) {
					return -1;
				} else if (one.getComparedScore() < two.getComparedScore()) {
					return 1;
				} else {
					return 0;
				}
			}

		});
		return matchedList;

	}

	/**
	 * Returns the component list of the first named config whose type equals the given type
	 * ignoring case, or null when no config has that type.
	 */
	private List<XMLParamComponent> getComponentsFromConfig(
			List<Config> configs, String type) {

		for (Config xmlNamedConfig : configs) {
			if (type.equalsIgnoreCase(xmlNamedConfig.getType())) {
				return xmlNamedConfig.getComponent();
			}
		}
		return null;

	}

	/**
	 * get the new device configuration from the xml message.
	 * 
	 * @param device
	 *            XMLDevice from the message request
	 * @param message
	 *            the xml message
	 * @return an instance of XMLDevice (not null) value.
	 * 
	 */
	private XMLDevice getDeviceConfigs(XMLDevice device, IXMLMessage message) {

		// Assigned inside the merge loop for each message component before it is read. The initial
		// value only satisfies definite assignment.
		boolean update = true;

		// Every device passed through here is marked accessible, whichever branch runs below.
		device.setAccessible(Boolean.TRUE.toString());

		// The notification comes from the request header if present, else from the first
		// notification of the response header; it stays null if neither exists.
		XMLMessageRequest request = message.getHeaderRequest();
		IXMLResponse response = message.getHeaderResponse();

		XMLNotification notification = null;

		if (null != request) {
			notification = request.getXmlNotification();
		} else {
			if (null != response && null != response.getXmlNotification()) {
				notification = response.getXmlNotification().get(0);
			}
		}

		// Branch for a device that already holds stored configuration: only its first stored
		// notification is merged against the message. The else branch seeds the configuration from
		// the message instead.
		if (null != device.getDeviceConfig()) {

			XMLNotification deviceNote = device
					.getDeviceConfig().get(0);

			List<Config> nameList = new ArrayList<Config>();

			XMLNotificationBody body = deviceNote.getBody();
			if (null != body ) {
				// Old-format data (device config but no devicetype config) is converted in place.
				// The legacy system config's named configs seed nameList, the devicetype form is
				// built from the old device config, and the old element is dropped so the next
				// write stores only the new format.
				if ( null == body.getDevicetypeConfig()
						&& null != body.getXmlDeviceConfig() ) {
					logger.warn("The device configuration data in deviceinfo.xml is still in old format.");
					XMLSystemConfig systemConfig = this.namedConfigService
							.getXMLSystemConfig(deviceNote);

					if (null != systemConfig) {
						nameList = systemConfig.getXmlNamedConfig();
					}
										
					XMLDeviceConfig deviceConfig = body.getXmlDeviceConfig();

					DevicetypeConfig devicetypeCfg = this.namedConfigService.createDevicetypeConfig(deviceConfig);

					body.setDevicetypeConfig(devicetypeCfg);
					body.setXmlDeviceConfig(null);
				}
				
				DevicetypeConfig devicetypeConfig = body.getDevicetypeConfig();

				// Both the stored and the incoming running configuration are fetched through the
				// same service call, so the two are selected by the same rule.
				SystemConfig localRunningCfg = this.namedConfigService.getRunningConfig(deviceNote);
				SystemConfig runningCfgInResponse = this.namedConfigService.getRunningConfig(notification);

				// Only the descriptive fields of the running config are copied here; the stored
				// component lists are merged with the message's components below.
				if (null != localRunningCfg
						&& null != runningCfgInResponse) {
					// Copying the description, name, revision, type, update time and checksum
					// keeps the stored running config labelled like the incoming one before its
					// component lists are merged below.
					localRunningCfg.setDescription(runningCfgInResponse
							.getDescription());
					localRunningCfg.setName(runningCfgInResponse.getName());
					localRunningCfg.setRevision(runningCfgInResponse
							.getRevision());
					localRunningCfg.setType(runningCfgInResponse.getType());
					localRunningCfg.setUpdateTime(runningCfgInResponse
							.getUpdateTime());
					localRunningCfg.setChecksum(runningCfgInResponse
							.getChecksum());

					// From here on the merge works on the stored running config's own named-config
					// list, so changes to its components land directly in the device object.
					nameList = localRunningCfg.getConfig();

				} else {
					logger.warn("There is no <system_config type=running_config>"
							+ " could be found in deviceinfo.xml for device type "
							+ device.getDeviceType());
					logger.debug("Inserting last known running configuration"
							+ " into local deviceinfo.xml. ");
					// With no stored running config, the incoming one is appended to the stored
					// devicetype config as it is. nameList keeps whatever the old-format
					// conversion put in it, or stays empty.
					if (null != runningCfgInResponse) {
						devicetypeConfig.getSystemConfig().add(
								runningCfgInResponse); 
					}
				}
			}

			// Named configs carried by the message. Without any, the device is returned with only
			// the format conversion and running-config changes above.
			List<Config> messageConfigs = getConfigsFromNotification(notification);

			if (null == messageConfigs || messageConfigs.isEmpty() ) {
				logger.debug("There is not any named configuration found"
						+ " from the message xml notification.");
				return device;
			}

			// For each stored named config, the message config of the same type (matched ignoring
			// case) supplies the candidate components; a type the message lacks leaves the stored
			// components untouched.
			for (Config xmlNamedConfig : nameList) {

				String type = xmlNamedConfig.getType();

				List<XMLParamComponent> currentComponents = xmlNamedConfig
						.getComponent();

				// Working copy: starts as the stored components, loses replaced ones and gains new
				// ones, and is then copied back into the stored list.
				List<XMLParamComponent> tempComponents = new ArrayList<XMLParamComponent>();

				List<XMLParamComponent> messageComponents = getComponentsFromConfig(
						messageConfigs, type);


				if ( null != messageComponents && !messageComponents.isEmpty()) {

					if (null == currentComponents) {
						currentComponents = new ArrayList<XMLParamComponent>();
					}

					tempComponents.addAll(currentComponents);

					// A message component matches a stored one when name and part number are
					// equal, compared with case. A match with a different stored revision replaces
					// the stored entry. A match whose stored revision is equal or null keeps the
					// stored entry and skips the message one. No match adds it. Example: stored
					// {A, P1, r1}, message {A, P1, r2} and {B, P2, r1} gives {A, P1, r2} and {B,
					// P2, r1}.
					for (XMLParamComponent xmlParamComponent : messageComponents) {
						update = true;
						for (XMLParamComponent deviceComponent : currentComponents) {
							if (deviceComponent.getComponentName() != null
									&& deviceComponent
											.getComponentName()
											.equals(xmlParamComponent
													.getComponentName())
									&& deviceComponent.getPartNumber() != null
									&& deviceComponent.getPartNumber().equals(
											xmlParamComponent.getPartNumber())) {

								if (deviceComponent.getSoftwareRevision() != null
										&& !deviceComponent
												.getSoftwareRevision().equals(
														xmlParamComponent
																.getSoftwareRevision())) {
									update = true;
									tempComponents.remove(deviceComponent);

								} else {
									update = false;
								}
								// Only the first stored component with the same name and part
								// number is compared.
								break;
							}
						}
						if (update) {
							// Each added component gets its own new rights list of install and
							// remove; components kept from storage keep their existing rights.
							List<String> rightList = new ArrayList<String>();
							rightList.add("install");
							rightList.add("remove");
							xmlParamComponent.setRight(rightList);
							tempComponents.add(xmlParamComponent);
						}
					}
					// Clearing and refilling rather than reassigning keeps the same list object
					// that the stored named config holds, so the merged result stays in the
					// device.
					currentComponents.clear();
					currentComponents.addAll(tempComponents);

					// Address and facility are copied only when the request parameters carry both;
					// a response-only message leaves them unchanged.
					if (null != message
							&& null != message.getHeaderRequest()
							&& null != message.getHeaderRequest().getXmlParam()
							&& null != message.getHeaderRequest().getXmlParam()
									.getDeviceAddress()
							&& null != message.getHeaderRequest().getXmlParam()
									.getDeviceFacility()) {
						device.setDeviceAddress(message.getHeaderRequest()
								.getXmlParam().getDeviceAddress());

						device.setDeviceFacility(message.getHeaderRequest()
								.getXmlParam().getDeviceFacility());
					}

					
				}

			}

		
		} else {

			// First configuration for this device: the message's notification becomes its only
			// stored configuration, which requires the notification to have a body.
			List<XMLNotification> notes = new ArrayList<XMLNotification>();

			if (null != notification && null != notification.getBody()) {
				notes.add(notification);

				device.setDeviceConfig(notes);

				if (null != message
						&& null != message.getHeaderRequest()
						&& null != message.getHeaderRequest().getXmlParam()
						&& null != message.getHeaderRequest().getXmlParam()
								.getDeviceAddress()
						&& null != message.getHeaderRequest().getXmlParam()
								.getDeviceFacility()) {
					device.setDeviceAddress(message.getHeaderRequest()
							.getXmlParam().getDeviceAddress());

					device.setDeviceFacility(message.getHeaderRequest()
							.getXmlParam().getDeviceFacility());
				}

				// One rights list instance is shared by every component granted below, so changing
				// it through one component affects all of them.
				List<String> rightList = new ArrayList<String>();
				rightList.add("install");
				rightList.add("remove");

				List<Config> configList = new ArrayList<Config>();

				// Only components in the notification's running configuration receive rights;
				// other system configs in the same notification are stored without them.
				SystemConfig runningCfgInResponse = this.namedConfigService
						.getRunningConfig(notification);
				if ( null != runningCfgInResponse ) {
					configList = runningCfgInResponse.getConfig();
				}

				
				for (Config xmlNamedConfig : configList) {
					List<XMLParamComponent> comps = xmlNamedConfig
							.getComponent();

					if (null != comps && !comps.isEmpty()) {
						for (XMLParamComponent xmlParamComponent : comps) {
							xmlParamComponent.setRight(rightList);
						}
					}
				}
			}
		}
		return device;
	}

	/**
	 * getComponents returns the components for the device type requested.
	 * 
	 * @param device
	 *            : This may contain existing components, it can also be new
	 *            device without any components
	 * @param message
	 *            : this contains various request details including device
	 *            details.
	 * @return XMLDevice device
	 */
	public final XMLDevice getComponents(XMLDevice device, IXMLMessage message) {

		// Assigned for each request component before it is read; the initial value is only for
		// definite assignment.
		boolean update = true;

		device.setAccessible(Boolean.TRUE.toString());

		XMLMessageRequest request = message.getHeaderRequest();
		IXMLResponse response = message.getHeaderResponse();

		// Flat software-list counterpart of getDeviceConfigs. It merges the notification's
		// software list into the device's stored list, or adopts the notification's list when the
		// device has none.
		if (device.getDeviceSoftwareList() != null) {

			// New list seeded with the stored components. Replacements are removed from it while
			// the loop below walks the original stored list, so the list being iterated is never
			// modified.
			List<XMLParamComponent> requestSoftware = new ArrayList<XMLParamComponent>();

			List<XMLParamComponent> deviceSoftware = device
					.getDeviceSoftwareList();

			requestSoftware.addAll(deviceSoftware);

			XMLNotification notification = null;

			// The notification source is the same as in getDeviceConfigs: request header first,
			// else the first response notification.
			if (null != request) {
				notification = request.getXmlNotification();
			} else {
				if (null != response
						&& null != response.getXmlNotification()) {
					notification = response.getXmlNotification().get(0);
				}
			}

			if (null != notification
					&& null != notification.getBody()
					&& null != notification.getBody()
							.getXMLParamSoftwareList()) {
				for (XMLParamComponent requestComponent : notification
						.getBody().getXMLParamSoftwareList()) {
					update = true;

					for (XMLParamComponent deviceComponent : deviceSoftware) {
						// Matching here also requires the same component type, ignoring case; name
						// and part number are compared with case, as in getDeviceConfigs.
						if (deviceComponent.getComponentType()
								.equalsIgnoreCase(
										requestComponent.getComponentType())
								&& deviceComponent.getComponentName() != null
								&& deviceComponent.getComponentName().equals(
										requestComponent.getComponentName())
								&& deviceComponent.getPartNumber() != null
								&& deviceComponent.getPartNumber().equals(
										requestComponent.getPartNumber())) {

							// A different stored revision swaps the stored entry for the
							// request's. An equal or null stored revision keeps the stored entry
							// and drops the request's. Example: stored {SOFTWARE, App, P1, 1.0}
							// and request {SOFTWARE, App, P1, 1.1} leaves only the 1.1 entry, with
							// install and remove rights.
							if (deviceComponent.getSoftwareRevision() != null
									&& !deviceComponent.getSoftwareRevision()
											.equals(requestComponent
													.getSoftwareRevision())) {
								update = true;
								requestSoftware.remove(deviceComponent);

							} else {
								update = false;
							}
							break;
						}
					}
					if (update == true) {
						List<String> rightList = new ArrayList<String>();
						rightList.add("install");
						rightList.add("remove");
						requestComponent.setRight(rightList);
						requestSoftware.add(requestComponent);
					}
				}

				// The device's list reference is replaced by the merged list, unlike
				// getDeviceConfigs, which refills the stored list in place.
				device.setDeviceSoftwareList(requestSoftware);

				if (null != message
						&& null != message.getHeaderRequest()
						&& null != message.getHeaderRequest().getXmlParam()
						&& null != message.getHeaderRequest().getXmlParam()
								.getDeviceAddress()
						&& null != message.getHeaderRequest().getXmlParam()
								.getDeviceFacility()) {
					device.setDeviceAddress(message.getHeaderRequest()
							.getXmlParam().getDeviceAddress());

					device.setDeviceFacility(message.getHeaderRequest()
							.getXmlParam().getDeviceFacility());
				}

			}
		} else {
			List<XMLParamComponent> requestSoftware = null;
			XMLNotification notification = null;

			if (null != request) {
				notification = request.getXmlNotification();
			} else {
				if (null != response
						&& null != response.getXmlNotification()) {
					notification = response.getXmlNotification().get(0);
				}
			}

			if (null != notification && null != notification.getBody()) {
				requestSoftware = notification.getBody()
						.getXMLParamSoftwareList();
				// The notification's list object itself becomes the device's list, possibly null
				// when the body has no software list; the null check below covers that case.
				device.setDeviceSoftwareList(requestSoftware);
				if (null != message
						&& null != message.getHeaderRequest()
						&& null != message.getHeaderRequest().getXmlParam()
						&& null != message.getHeaderRequest().getXmlParam()
								.getDeviceAddress()
						&& null != message.getHeaderRequest().getXmlParam()
								.getDeviceFacility()) {
					device.setDeviceAddress(message.getHeaderRequest()
							.getXmlParam().getDeviceAddress());
					device.setDeviceFacility(message.getHeaderRequest()
							.getXmlParam().getDeviceFacility());
				}

				// As in getDeviceConfigs, one rights list instance is shared by all adopted
				// components.
				List<String> rightList = new ArrayList<String>();
				rightList.add("install");
				rightList.add("remove");

				if (null != device.getDeviceSoftwareList()) {
					for (XMLParamComponent comp : device
							.getDeviceSoftwareList()) {
						comp.setRight(rightList);
					}
				}
			}
		}
		return device;

	}

	/**
	 * @param createMessage
	 *            : it contains XML message for creating a device.
	 * @param sendToServer
	 *            : if true send the message to the server.
	 * @return XMLMessage.
	 */
	public final XMLMessage createDevice(IXMLMessage createMessage,
			boolean sendToServer) {

		// Stays null when sendToServer is false; the duplicate check later uses it to decide
		// whether to pass on the server's reply.
		IXMLMessage responseFromServer = null;
		IXMLMessage messageToStore = null;
		// Country and user are read from the original create message even when a server reply
		// later replaces it as messageToStore.
		String sessionID = createMessage.getSessionGuid();
		String country = createMessage.getHeaderRequest().getXmlParam().getCountry();
		String userName = EntityFactory.getSession().getUser(sessionID);

		// Server step: a "bad" reply is returned at once unless its reason is the exact string
		// "Failed - Device already found". Any other reply becomes messageToStore, so the serial
		// number, type and transaction GUID below are read from the server's reply.
		if (sendToServer) {
			responseFromServer = messageService.storeMessage(createMessage);
			if (responseFromServer != null) {
				if ("bad".equals(responseFromServer.getHeaderResponse()
						.getType())
						&& !"Failed - Device already found"
								.equals(responseFromServer.getHeaderResponse()
										.getParams().getReason()))
					return (XMLMessage) responseFromServer;
				else
					messageToStore = responseFromServer;
			}
		}
		// With no server step, or a null server reply, the create message itself is processed
		// locally.
		if (messageToStore == null) {
			messageToStore = createMessage;
		}
		String xActionGuid = null;

		// The transaction GUID comes from whichever header the message carries, request first, so
		// bad responses echo it back.
		if (null != messageToStore.getHeaderRequest()) {
			xActionGuid = messageToStore.getHeaderRequest().getXactionGuid();
		} else if (null != messageToStore.getHeaderResponse()) {
			xActionGuid = messageToStore.getHeaderResponse().getXactionGuid();
		}

		if (!EntityFactory.getSession().checkSession(messageToStore)) {
			return UtilityFunctions.createResponse(
					messageToStore.getSchemaVersion(),
					messageToStore.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Loggin Session Not available");
		}
		String deviceSerialNumber = UtilityFunctions
				.getDeviceSerialNumber(messageToStore);

		String deviceTypeGuid = UtilityFunctions.getDeviceType(messageToStore);

		String deviceType = UtilityFunctions.getDeviceTypeFromURIorPertinentType(messageToStore);
				
		// A device type GUID equal to the configured unknown marker is rejected before any
		// permission lookup.
		if (deviceTypeGuid
				.equalsIgnoreCase(EntityFactory.getStringProperties().getUnknown())) {
			return UtilityFunctions.createResponse(
					messageToStore.getSchemaVersion(),
					messageToStore.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Invalid Device Type");
		}
		// Same training gate as checkPermission: a device type that requires training is refused
		// unless the user is supported for it.
		boolean isTrainingRequired = SoftwareDownloadCriteriaFactory
				.getSoftwareDownloadCriteria(deviceType)
				.isTrainingRequired();
		boolean isUserSupportedDeviceType = EntityFactory.getUserCriteria()
				.isUserSupportedDeviceType(userName, deviceType);

		if (isTrainingRequired && !isUserSupportedDeviceType) {
			if (logger.isDebugEnabled())
				logger.debug("user [" + userName + "]: [isTrainingRequired]="
						+ isTrainingRequired + ",  [support " + deviceType
						+ "]=" + isUserSupportedDeviceType);

			return UtilityFunctions.createResponse(
					messageToStore.getSchemaVersion(),
					messageToStore.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"User dosen't have permission to create device");
		}
		// The permission is looked up by the numeric id of the device type GUID; null or "0" means
		// no download permission and leads to the else branch.
		String permissionType = EntityFactory
				.getUserCriteria()
				.getUserDownloadPermission(
						ComGUID.getComGuidId(deviceTypeGuid).toString(),
						userName);
		if(permissionType!=null && !permissionType.equals("0")){  
			XMLDevice xmlDevice = new XMLDevice();
			ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();
			xmlDevice.setDeviceType(deviceTypeGuid);
			xmlDevice.setCountry(country);
			xmlDevice.setPertinentIdentifier(deviceSerialNumber);
			XMLDeviceInformation deviceInfo = null;
			File deviceInfoFile = new File(EntityFactory
					.getConfProperties().getCurrentPath()
					+ EntityFactory.getConfProperties().getDeviceInfo());

			// Existing registry: each stored device is copied to updatedList until one matches the
			// serial (ignoring case) and the type GUID (exact). A match ends the method without
			// writing: the server's reply is returned when it was "ok", otherwise "Device already
			// exists".
			if (deviceInfoFile.exists()) {
				deviceInfo = EntityFactory.getDeviceParser().unmarshall(
						deviceInfoFile);

				if (deviceInfo != null) {
					for (XMLDevice device : deviceInfo.getDeviceInfo()) {
						if (device.getPertinentIdentifier() != null
								&& deviceSerialNumber.equalsIgnoreCase(device
										.getPertinentIdentifier())
								&& deviceTypeGuid.equals(device.getDeviceType())) {

							if (responseFromServer != null
									&& responseFromServer.getHeaderResponse() != null
									&& "ok".equals(responseFromServer.getHeaderResponse().getType())) {
								return (XMLMessage) responseFromServer;
							} else {
								return UtilityFunctions.createResponse(
										messageToStore.getSchemaVersion(),
										messageToStore.getSessionGuid(),
										EntityFactory.getStringProperties()
												.getBad(),
										xActionGuid,
										EntityFactory.getStringProperties()
												.getReason(),
										"Device already exists");
							}
						}
						updatedList.add(device);
					}
				} else {
					// A registry that does not parse is replaced by an empty one, so the write
					// below leaves the file holding only the new device.
					deviceInfo = new XMLDeviceInformation();
				}
			} else {
				// A missing registry file is created empty first; if that fails, a bad response
				// with no reason is returned and nothing is written.
				try {
					deviceInfoFile.createNewFile();
				} catch (IOException e) {
					logger.error("Unable to create new file");
					return UtilityFunctions.createResponse(
							messageToStore.getSchemaVersion(),
							messageToStore.getSessionGuid(), EntityFactory
									.getStringProperties().getBad(),
							xActionGuid, null, null);
				}

				deviceInfo = new XMLDeviceInformation();
			}

			// The new device is appended after all existing ones. It carries only type, country
			// and serial; components and configuration are added by later update calls.
			updatedList.add(xmlDevice);
			deviceInfo.setDeviceInfo(updatedList);
			EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(
					deviceInfoFile, deviceInfo);
			return UtilityFunctions.createResponse(
					messageToStore.getSchemaVersion(),
					messageToStore.getSessionGuid(), EntityFactory
							.getStringProperties().getOk(),
					xActionGuid, null, null);

		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("user " + userName
						+ " doesn't have download permission for " + deviceType);
			}
			return UtilityFunctions.createResponse(
					messageToStore.getSchemaVersion(),
					messageToStore.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"User dosen't have permission to create device");

		}

	}
	
	/**
	 * sync the local device configuration from the 
	 * configuration data from the message request.
	 * 
	 * @param message
	 * message request
	 * @return
	 * an instance of XMLMessage
	 */
	public final XMLMessage syncDeviceCfg( IXMLMessage message ) {
		// Always forwards to the server first, so local processing runs only when the server
		// returns no reply.
		return updateDeviceConfig(message, true);
	}
	
	/**
	 * Get the configuration ids which are matched with device components.
	 * @param updateMessage
	 * @return an instance of XMLMessage
	 * containing a list of configuration ids.
	 */
	public final XMLMessage getMatchedSysCfg( IXMLMessage updateMessage ) {

		// Stays null for a message without a request header, in which case the responses carry no
		// transaction GUID.
		String xActionGuid = null;

		if (null != updateMessage && null != updateMessage.getHeaderRequest()) {
			xActionGuid = updateMessage.getHeaderRequest().getXactionGuid();
		}

		// Components are taken only from the request header's notification, and their presence is
		// checked before the session.
		List<XMLParamComponent> deviceComponents = this
				.getComponentsFromMsg(updateMessage);
		if (null == deviceComponents || deviceComponents.isEmpty()) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Device components are missed.");
		} else {
			if (!EntityFactory.getSession().checkSession(updateMessage)) {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						updateMessage.getHeaderRequest().getXactionGuid(),
						EntityFactory.getStringProperties().getReason(),
						"Loggin Session Not available");
			}
			
			String deviceType = UtilityFunctions.getDeviceType(
					updateMessage);
			// The named-configuration file is chosen by the device type GUID, e.g.
			// NAMED_CONFIG_PATH + "<guid>.xml"; without that file there is nothing to match
			// against.
			String fileName = NamedConfiguration.NAMED_CONFIG_PATH
					+ deviceType + ".xml";

			File file = new File(fileName);
			if (!file.exists()) {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						xActionGuid, EntityFactory
								.getStringProperties().getReason(),
						"Couldn't get device configuration.");
			}

			XMLMessage message = NamedConfigurationMessageParser
					.unmarshall(file);
			
			List<XMLSystemConfig> sysConfigs = null;
			
			// Candidates come only from the first response notification's device configuration in
			// that file.
			if ( null != message && null != message.getHeaderResponse() ) {
				List<XMLNotification> notes = 
						message.getHeaderResponse().getXmlNotification();
				if ( null != notes && !notes.isEmpty() ) {

					XMLNotification note = notes.get(0);
					if ( null != note && null != note.getBody() ) {
						XMLDeviceConfig deviceCfg = note.getBody().getXmlDeviceConfig();
						if ( null != deviceCfg ) {
							sysConfigs = deviceCfg.getXmlSystemConfig();
						}
						
					}
				}
			}
			
			if( null == sysConfigs || sysConfigs.isEmpty() ) {
				return UtilityFunctions
						.createResponse(
								updateMessage.getSchemaVersion(),
								updateMessage.getSessionGuid(),
								EntityFactory.getStringProperties().getBad(),
								xActionGuid,
								EntityFactory.getStringProperties().getReason(),
								"Couldn't find device configuration.");
			}
									
			// Non-empty only when at least one candidate passes every required and
			// serial-constrained component; the ok response lists them best score first.
			List<XMLSystemConfig> config = matchSysCfg(deviceComponents,
					sysConfigs);

			if ( null != config && !config.isEmpty()) {
				return UtilityFunctions.createMatchedSysCfgResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getOk(),
						xActionGuid, config);

			} else {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						xActionGuid, EntityFactory
								.getStringProperties().getReason(),
						"Couldn't find matched device configuration.");
			}

		}
	}

	/**
	 * @param updateMessage
	 *            : it contains the device update request.
	 * @return XMLMessage.
	 */
	public final XMLMessage updateDeviceInfo(IXMLMessage updateMessage) {
		return updateDeviceInfo(updateMessage, true);
	}

	/**
	 * Country comes from the request parameters, falling back to the country of the session's user
	 * when absent, or from the response parameters. The result is null when the message has
	 * neither header.
	 */
	public String getCountry(IXMLMessage updateMessage) {
		String country = null;

		if (null != updateMessage.getHeaderRequest()) {
			country = updateMessage.getHeaderRequest().getXmlParam()
					.getCountry();
			if (null == country) { 
				country = EntityFactory
						.getSession()
						.getUserCountry(
								EntityFactory.getSession().getUser(
										updateMessage.getSessionGuid()));
			}
		} else if (null != updateMessage.getHeaderResponse()) {
			country = updateMessage.getHeaderResponse().getParams()
					.getCountry();
		}

		return country;
	}

	/**
	 * Returns false when the device type requires training that the user lacks, or when
	 * permissionType is null or "0"; otherwise true. Each refusal is logged at debug level.
	 */
	private boolean checkPermission(String deviceType, String userName, String permissionType) {
		boolean isTrainingRequired = SoftwareDownloadCriteriaFactory.getSoftwareDownloadCriteria(deviceType).
				isTrainingRequired();

		boolean isUserSupportedDeviceType = EntityFactory.getUserCriteria().
				isUserSupportedDeviceType(userName, deviceType);

		if (isTrainingRequired && !isUserSupportedDeviceType) {

			if (logger.isDebugEnabled())

				logger.debug("user [" + userName + "]: [isTrainingRequired]="
						+ isTrainingRequired + ",  [support " + deviceType
						+ "]=" + isUserSupportedDeviceType);
			return false;
		}

		if (permissionType != null && !permissionType.equals("0")) {
			return true;
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("user " + userName
						+ " doesn't have download permission for " + deviceType);

			}
			return false;

		}
	}

	/**
	 * Local steps run in this order: user lookup, optional server forwarding, embargo, country
	 * update, session, permission, unknown-type check, checksum, component validation and merge,
	 * write, country-code check, offline update. A failing check returns a bad response with its
	 * reason.
	 */
	public final XMLMessage updateDeviceInfo(IXMLMessage updateMessage,
			boolean sendToServer) {

		String country = getCountry(updateMessage);
		String xActionGuid = null;

		if (null != updateMessage.getHeaderRequest()) {
			xActionGuid = updateMessage.getHeaderRequest().getXactionGuid();
		} else if (null != updateMessage.getHeaderResponse()) {
			xActionGuid = updateMessage.getHeaderResponse().getXactionGuid();
		}
		String deviceSerialNo = UtilityFunctions
				.getDeviceSerialNumber(updateMessage);

		String deviceTypeGuid = UtilityFunctions
				.getDeviceType(updateMessage);

		String deviceType = UtilityFunctions.getDeviceTypeFromURIorPertinentType(updateMessage);
				
		// A message without a device type GUID gets one derived from its pertinent type instead.
		if (deviceTypeGuid == null) {
			String pertinentType = UtilityFunctions
					.getPertinentType(updateMessage);
			deviceTypeGuid = UtilityFunctions.getDeviceTypeFromPertinentType(pertinentType);
		}

		String sessionID = updateMessage.getSessionGuid();
		String userName = EntityFactory.getSession().getUser(sessionID);

		// An unknown user is rejected before any server call or file access.
		if (userName == null) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"User is unknown");
		}

		String deviceInfoPath = EntityFactory.getConfProperties()
				.getCurrentPath()
				+ EntityFactory.getConfProperties().getDeviceInfo();

		File deviceInfoFile = new File(deviceInfoPath);

		if (sendToServer) {
			IXMLMessage responseFromServer = null;

			responseFromServer = messageService.storeMessage(updateMessage);

			// A server reply whose type equals the configured deviceupdate value is turned into a
			// local ok response, after the stored country is updated. Any other non-null reply is
			// returned unchanged, and only a null reply falls through to local processing.
			if (responseFromServer != null && EntityFactory
					.getStringProperties().
					getDeviceupdate().equals(responseFromServer.getHeaderResponse().getType())) {
				updateDeviceCountry(country, (XMLMessage) updateMessage);
				return UtilityFunctions.createResponse(
						responseFromServer.getSchemaVersion(),
						responseFromServer.getSessionGuid(), EntityFactory
								.getStringProperties().getOk(),
						xActionGuid, null, null);
			}
			if (responseFromServer != null) {
				return (XMLMessage) responseFromServer;
			}

		}


		// The embargo check runs only on the local path, before anything is written.
		if (EntityFactory.getDeviceEmbargo().isEmbargoed(country)) {

			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Failed - Device has no trade embargo exception ");
		}

		// Writes the country into the registry before the session and permission checks, so a
		// request refused below can still have changed the stored country.
		updateDeviceCountry(country, (XMLMessage) updateMessage);	

		if (!EntityFactory.getSession().checkSession(updateMessage)) {

			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Request not valid");
		}

		String permissionType = EntityFactory.getUserCriteria()
				.getUserDownloadPermission(
						ComGUID.getComGuidId(deviceTypeGuid).toString(),
						userName);

		if (!checkPermission(deviceType, userName, permissionType)) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"User dosen't have permission to create device");
		}

		boolean deviceFound = false;
		if (deviceTypeGuid
				.equalsIgnoreCase(EntityFactory.getStringProperties().getUnknown())) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Invalid Device Type");
		}

		String checksum = null;

		// A message with response parameters carries its checksum; for any other message it is
		// computed from the request components by getChecksum.
		if (null != updateMessage.getHeaderResponse()
				&& null != updateMessage.getHeaderResponse().getParams()) {
			checksum = updateMessage.getHeaderResponse().getParams()
					.getComponentChecksum();

		} else {

			checksum = getChecksum((XMLMessage) updateMessage);
		}

		ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();

		XMLDeviceInformation deviceInfo = null;


		if (deviceInfoFile.exists()) {

			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						xActionGuid,
						EntityFactory.getStringProperties()
								.getReason(),
						"Device Info not found");
			}

			if (deviceInfo.getDeviceInfo() != null) {

				for (XMLDevice device : deviceInfo.getDeviceInfo()) {


					// For request messages whose type and the stored device's type both belong to
					// the vessel-sealing/ablation family, the request components are validated
					// against that device. The first failure returns its message as the reason,
					// before anything is written.
					if ((updateMessage.getHeaderRequest() != null) && ComGUID.isVesselSealingOrAblation(deviceTypeGuid)
							&& ComGUID.isVesselSealingOrAblation(device.getDeviceType())) {

						String result = checkComponents(deviceType, device,
								updateMessage);

						if (!EntityFactory.getStringProperties().getOk()
								.equals(result)) {

							return UtilityFunctions
									.createResponse(
											updateMessage
													.getSchemaVersion(),
											updateMessage
													.getSessionGuid(),
													EntityFactory.getStringProperties()
													.getBad(),
													xActionGuid,
													EntityFactory.getStringProperties().getReason(),
													result);
						}

					}

					// The device is matched by serial and type GUID, both compared with case,
					// unlike the case-insensitive serial check in createDevice.
					if (device.getPertinentIdentifier() != null
							&& device.getPertinentIdentifier().equals(
									deviceSerialNo)
									&& device.getDeviceType().equals(deviceTypeGuid)) {

						deviceFound = true;
						// getComponents edits and returns the same device object, so the checksum
						// set on the next line also lands on the entry just added.
						updatedList.add(getComponents(device, updateMessage));
						device.setComponentChecksum(checksum);
					} else {
						updatedList.add(device);
					}
				}
			}
		}

		if (!deviceFound) {

			// A missing device is an error for request messages. Only a message with a response
			// header, such as a server reply, creates the device locally.
			if (null == updateMessage.getHeaderResponse()) {
				return UtilityFunctions
						.createResponse(updateMessage.getSchemaVersion(),
								updateMessage.getSessionGuid(),
								EntityFactory.getStringProperties()
								.getBad(),
								xActionGuid,
								EntityFactory.getStringProperties()
								.getReason(),
								EntityFactory.getStringProperties().getDeviceNotFound());
			}

			// Creates the device without contacting the server, then re-reads the registry from
			// disk, because createDevice writes the file itself.
			createDevice(
					MessageGenerator.generateCreateDevice(updateMessage),
					false);
			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						xActionGuid,
						EntityFactory.getStringProperties()
								.getReason(),
						"Device Info not found");
			}
			// The list built in the first pass is discarded and rebuilt from the freshly read
			// registry. This pass also stores the country on the created device.
			updatedList.clear();
			for (XMLDevice device : deviceInfo.getDeviceInfo()) {

				if ((updateMessage.getHeaderRequest() != null) && ComGUID.isVesselSealingOrAblation(deviceTypeGuid)
						&& ComGUID.isVesselSealingOrAblation(device.getDeviceType())) {

					String result = checkComponents(deviceType, device,
							updateMessage);

					if (!EntityFactory.getStringProperties().getOk()
							.equals(result)) {

						return UtilityFunctions
								.createResponse(
										updateMessage.getSchemaVersion(),
										updateMessage
										.getSessionGuid(),
										EntityFactory.getStringProperties()
										.getBad(),
										xActionGuid,
										EntityFactory.getStringProperties()
										.getReason(),
										result);
					}

				}

				if (device.getPertinentIdentifier() != null
						&& device.getPertinentIdentifier().equals(deviceSerialNo)
						&& device.getDeviceType().equals(deviceTypeGuid)) {

					deviceFound = true;
					updatedList.add(getComponents(device, updateMessage));
					device.setComponentChecksum(checksum);
					device.setCountry(country);

				} else {
					updatedList.add(device);
				}
			}

		}

		// The whole registry is written back, including every unchanged device.
		deviceInfo.setDeviceInfo(updatedList);
		EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(
				deviceInfoFile, deviceInfo);

		// The country-code check runs after the write, so a violation is reported with the new
		// data already stored.
		if(!EntityFactory.getDeviceEmbargo().checkCountryCodeViolation(
				deviceSerialNo, deviceTypeGuid))
		{
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Country code violation");

		}

		// Only request messages trigger offline update processing, after the registry has been
		// written.
		if(null != updateMessage.getHeaderRequest()) {
			OfflineUpdateProvider.processOfflineLatestUpdate((XMLMessage)updateMessage);
		}

		return UtilityFunctions.createResponse(
				updateMessage.getSchemaVersion(),
				updateMessage.getSessionGuid(), EntityFactory
						.getStringProperties().getOk(), xActionGuid, null,
						null);

	}

	/**
	 * Follows the same steps as updateDeviceInfo, with three differences: there is no embargo
	 * check, component validation applies to every stored device whose type equals the request's
	 * type GUID ignoring case, and configurations are merged with getDeviceConfigs.
	 */
	public final XMLMessage updateDeviceConfig(IXMLMessage updateMessage,
			boolean sendToServer) {

		String country = getCountry(updateMessage);
		String xActionGuid = null;

		if (null != updateMessage.getHeaderRequest()) {
			xActionGuid = updateMessage.getHeaderRequest().getXactionGuid();
		} else if (null != updateMessage.getHeaderResponse()) {
			xActionGuid = updateMessage.getHeaderResponse().getXactionGuid();
		}
		String deviceSerialNo = UtilityFunctions
				.getDeviceSerialNumber(updateMessage);

		String deviceTypeGuid = UtilityFunctions
				.getDeviceType(updateMessage);
		
		String deviceType = UtilityFunctions.getDeviceTypeFromURIorPertinentType(updateMessage);
		if (deviceTypeGuid == null) {
			String pertinentType = UtilityFunctions
					.getPertinentType(updateMessage);
			deviceTypeGuid = UtilityFunctions
					.getDeviceTypeFromPertinentType(pertinentType);
		}

		String sessionID = updateMessage.getSessionGuid();
		String userName = EntityFactory.getSession().getUser(sessionID);

		if (userName == null) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"User is unknown");
		}

		String deviceInfoPath = EntityFactory.getConfProperties()
				.getCurrentPath()
				+ EntityFactory.getConfProperties().getDeviceInfo();

		File deviceInfoFile = new File(deviceInfoPath);

		if (sendToServer) {
			IXMLMessage responseFromServer = null;

			responseFromServer = messageService.storeMessage(updateMessage);

			if (responseFromServer != null
					&& EntityFactory.getStringProperties()
					.getDeviceupdate().equals(
							responseFromServer.getHeaderResponse().getType())) {
				updateDeviceCountry(country, (XMLMessage) updateMessage);
				
				return UtilityFunctions.createResponse(
						responseFromServer.getSchemaVersion(),
						responseFromServer.getSessionGuid(),
						EntityFactory.getStringProperties().getOk(),
						xActionGuid,
						null, null);
			}
			if (responseFromServer != null) {
				return (XMLMessage) responseFromServer;
			}

		}

		// As in updateDeviceInfo, the stored country is updated before the session and permission
		// checks.
		updateDeviceCountry(country, (XMLMessage) updateMessage);

		if (!EntityFactory.getSession().checkSession(updateMessage)) {

			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
					.getStringProperties().getReason(),
					"Request not valid");
		}

		String permissionType = EntityFactory.getUserCriteria()
				.getUserDownloadPermission(
						ComGUID.getComGuidId(deviceTypeGuid).toString(),
						userName);
		if(!checkPermission(deviceType, userName, permissionType)) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"User dosen't have permission to create device");
		}
				
		boolean deviceFound = false;
		if (deviceTypeGuid.equalsIgnoreCase(EntityFactory.getStringProperties()
				.getUnknown())) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Invalid Device Type");
		}

		String checksum = null;

		if (null != updateMessage.getHeaderResponse()
				&& null != updateMessage.getHeaderResponse().getParams()) {
			checksum = updateMessage.getHeaderResponse().getParams()
					.getComponentChecksum();

		} else {

			checksum = getChecksum((XMLMessage) updateMessage);

		}

		ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();

		XMLDeviceInformation deviceInfo = null;

		if (deviceInfoFile.exists()) {

			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						xActionGuid,
						EntityFactory.getStringProperties()
								.getReason(),
						"Device Info not found");
			}

			if (deviceInfo.getDeviceInfo() != null) {

				for (XMLDevice device : deviceInfo.getDeviceInfo()) {

					// Validation runs for every stored device of the same type, not only the one
					// being updated, so any stored device of that type whose check fails rejects
					// the request.
					if ((updateMessage.getHeaderRequest() != null) && deviceTypeGuid.equalsIgnoreCase(device.getDeviceType())) {

						String result = checkComponents(deviceType, device,
								updateMessage);

						if (!EntityFactory.getStringProperties().getOk()
								.equals(result)) {

							return UtilityFunctions
									.createResponse(
											updateMessage
													.getSchemaVersion(),
											updateMessage
													.getSessionGuid(),
													EntityFactory.getStringProperties()
													.getBad(),
													xActionGuid,
													EntityFactory.getStringProperties().getReason(),
													result);
						}

					}

					if (device.getPertinentIdentifier() != null
							&& device.getPertinentIdentifier().equals(
									deviceSerialNo)
									&& device.getDeviceType().equals(deviceTypeGuid)) {

						deviceFound = true;
						// getDeviceConfigs returns the device it was given, so the checksum set
						// next is stored on the listed entry.
						updatedList.add(getDeviceConfigs(device, updateMessage));
						device.setComponentChecksum(checksum);
					} else {
						updatedList.add(device);
					}
				}
			}
		}

		if (!deviceFound) {

			if (null == updateMessage.getHeaderResponse()) {
				return UtilityFunctions
						.createResponse(updateMessage.getSchemaVersion(),
								updateMessage.getSessionGuid(),
								EntityFactory.getStringProperties()
								.getBad(),
								xActionGuid,
								EntityFactory.getStringProperties()
								.getReason(),
								EntityFactory.getStringProperties().getDeviceNotFound());
			}

			// Same local creation and re-read as in updateDeviceInfo, with the merge done by
			// getDeviceConfigs.
			createDevice(
					MessageGenerator.generateCreateDevice(updateMessage),
					false);
			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				return UtilityFunctions.createResponse(
						updateMessage.getSchemaVersion(),
						updateMessage.getSessionGuid(), EntityFactory
								.getStringProperties().getBad(),
						xActionGuid,
						EntityFactory.getStringProperties()
								.getReason(),
						"Device Info not found");
			}
			updatedList.clear();
			for (XMLDevice device : deviceInfo.getDeviceInfo()) {

				if ((updateMessage.getHeaderRequest() != null) && deviceTypeGuid.equalsIgnoreCase(device.getDeviceType())) {

					String result = checkComponents(deviceType, device,
							updateMessage);

					if (!EntityFactory.getStringProperties().getOk()
							.equals(result)) {

						return UtilityFunctions
								.createResponse(
										updateMessage.getSchemaVersion(),
										updateMessage
										.getSessionGuid(),
										EntityFactory.getStringProperties()
										.getBad(),
										xActionGuid,
										EntityFactory.getStringProperties()
										.getReason(),
										result);
					}

				}

				if (device.getPertinentIdentifier() != null
						&& device.getPertinentIdentifier().equals(deviceSerialNo)
						&& device.getDeviceType().equals(deviceTypeGuid)) {

					deviceFound = true;
					updatedList.add(getDeviceConfigs(device, updateMessage));
					device.setComponentChecksum(checksum);
					device.setCountry(country);

				} else {
					updatedList.add(device);
				}
			}

		}

		deviceInfo.setDeviceInfo(updatedList);
		EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(
				deviceInfoFile, deviceInfo);

		if(!EntityFactory.getDeviceEmbargo().checkCountryCodeViolation(
				deviceSerialNo, deviceTypeGuid)) {
			return UtilityFunctions.createResponse(
					updateMessage.getSchemaVersion(),
					updateMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
					xActionGuid, EntityFactory
							.getStringProperties().getReason(),
					"Country code violation");
		}

		if(null != updateMessage.getHeaderRequest()) {
			OfflineUpdateProvider.processOfflineLatestUpdate((XMLMessage)updateMessage);
		}
		
		return UtilityFunctions.createResponse(
				updateMessage.getSchemaVersion(),
				updateMessage.getSessionGuid(), EntityFactory
						.getStringProperties().getOk(), xActionGuid, null,
						null);

	}

	/**
	 * Checks the request's components against the hardware/software definition for deviceType. It
	 * returns the configured ok string or a reason text. It reads the request header, which its
	 * callers check for first.
	 */
	public final String checkComponents(String deviceType, XMLDevice device,
			IXMLMessage message) {

		HwSwConfig hc = new HwSwConfig();
		DeviceTypeConfig dtc = hc.getDeciveTypeConfig(deviceType);

		// A device type with no definition, or one that defines neither hardware nor software, can
		// never pass.
		if (null == dtc) {
			return "No components found";
		}

		List<XMLParamComponent> configSoftware = dtc.getSoftwares();
		List<XMLParamComponent> configHardware = dtc.getHardwares();
		List<XMLParamComponent> configRelation = dtc.getHwswRelationship();


		if ((configSoftware == null || configSoftware.isEmpty())
				&& (configHardware == null || configHardware.isEmpty())) {
			return "No components found";
		}

		List<XMLParamComponent> reqComponents = new ArrayList<XMLParamComponent>();
		List<XMLParamComponent> reqSw = new ArrayList<XMLParamComponent>();
		List<XMLParamComponent> reqHw = new ArrayList<XMLParamComponent>();
		List<String> reqSoftwareHashes = new ArrayList<String>();

		// Components whose type is neither SOFTWARE nor HARDWARE (ignoring case) are ignored. A
		// key is computed for each software component for the relationship check at the end.
		if (message.getHeaderRequest().getXmlNotification().getBody() != null
				&& message.getHeaderRequest().getXmlNotification().getBody()
				.getXMLParamSoftwareList() != null
				&& message.getHeaderRequest().getXmlNotification().getBody()
				.getXMLParamSoftwareList().size() > 0) {
			reqComponents = message.getHeaderRequest().getXmlNotification()
					.getBody().getXMLParamSoftwareList();

			for (XMLParamComponent reqComponent : reqComponents) {

				if (reqComponent.getComponentType().equalsIgnoreCase("SOFTWARE")) {
					reqSw.add(reqComponent);
					String hwMd5 = OfflineUpdateProvider
							.getKeyForComponent(reqComponent);
					reqSoftwareHashes.add(hwMd5);
				} else if(reqComponent.getComponentType().equalsIgnoreCase("HARDWARE")) {
					reqHw.add(reqComponent);
				} 
			}
		}

		if ( reqHw.isEmpty() && reqSw.isEmpty()) {
			return "No components found";
		}
		
		boolean hwConfigFound = false;
		boolean swConfigFound = false;

		String deviceGuid = device.getDeviceType();

		// The family of the stored device, not of the request, decides whether matching is strict.
		boolean isVS = ComGUID.isVesselSealingOrAblation(deviceGuid);

		int bingoSW = 0;
		int bingoHW = 0;

		// A component matches a configured one when name, revision and part number are all equal
		// ignoring case. Outside the vessel-sealing/ablation family the scan stops at the first
		// match. Inside it, the scan stops at the first unmatched component, so bingoSW counts
		// only the leading run of matches. Example: three requested, first two match and third
		// misses gives bingoSW = 2.
		if (reqSw.size() > 0 && configSoftware != null && configSoftware.size() > 0) {

			for (XMLParamComponent soft : reqSw) {
				swConfigFound = false; 
				for (XMLParamComponent configSW : configSoftware) {

					if ((soft.getComponentName()
							.equalsIgnoreCase(configSW.getComponentName()))
							&& (soft.getSoftwareRevision()
									.equalsIgnoreCase(configSW
											.getSoftwareRevision()))
											&& (soft.getPartNumber()
													.equalsIgnoreCase(configSW.getPartNumber()))) {

						bingoSW++;
						swConfigFound = true;
						break;
					}

				}
				if (swConfigFound == false && isVS == true) {
					break;
				}
				if (swConfigFound == true && isVS == false) {
					break;
				}
			}
		}

		// The hardware scan follows the same stop rules as the software scan and gives bingoHW.
		if (reqHw.size() > 0 && configHardware != null && configHardware.size() > 0) {

			for (XMLParamComponent hd : reqHw) {
				hwConfigFound = false;
				for (XMLParamComponent configHW : configHardware) {

					if ((hd.getComponentName()
							.equalsIgnoreCase(configHW.getComponentName()))
							&& (hd.getSoftwareRevision()
									.equalsIgnoreCase(configHW
											.getSoftwareRevision()))
											&& (hd.getPartNumber()
													.equalsIgnoreCase(configHW.getPartNumber()))) {
						bingoHW++;
						hwConfigFound = true;
						break;
					}

				}
				if (hwConfigFound == false && isVS == true) {
					break;
				}
				if (hwConfigFound == true && isVS == false) {
					break;
				}
			}
		}

		// Decision order: no match at all fails. Any match passes outside the family. Inside the
		// family, both counts must be non-zero and, if relationships are configured, the
		// relationship check below must pass; with none configured the result is ok.
		if (bingoHW == 0 && bingoSW == 0)
			return "No components found";
		else if (!isVS) {
			return EntityFactory.getStringProperties().getOk();
		} else if (bingoHW == 0 || bingoSW == 0) {
			return "Not all components found";
		} else if (configRelation != null && configRelation.size() > 0)
		{
			List<String> configSoftwareHashes = new ArrayList<String>();

			// Each requested hardware key must equal the hash of a configured relationship, and
			// the software hashes of all such relationships are pooled. Example: hardware H1
			// relates to {S1, S2} and H2 to {S3}, so requested software S1 and S3 pass while S4
			// gives "Invalid Configuration".
			for (XMLParamComponent hd : reqHw) {

				String hwMd5 = OfflineUpdateProvider
						.getKeyForComponent(hd);

				boolean relationFound = false;

				for (XMLParamComponent relation : configRelation) {

					if (hwMd5.equals(relation.getHash())) {
						relationFound = true;

						List<String> sws = relation.getSoftComponent();

						if (sws != null && !sws.isEmpty()) {
							configSoftwareHashes.addAll(sws);
						}
						break;
					}
				}
				if (!relationFound) {
					return "Invalid Configuration";
				}

			}

			for (String swhash : reqSoftwareHashes) {

				if (!configSoftwareHashes.contains(swhash)) {
					return "Invalid Configuration";

				}

			}

		}

		return EntityFactory.getStringProperties().getOk();

	}

	/**
	 * Rewrites the whole registry to store deviceCountry on the device matching the message's
	 * serial and type GUID. It returns false without writing when the file is missing or does not
	 * parse.
	 */
	private boolean updateDeviceCountry(String deviceCountry,
			XMLMessage updateMessage) {

		File deviceInfoFile = new File(EntityFactory.getConfProperties()
				.getCurrentPath()
				+ EntityFactory.getConfProperties().getDeviceInfo());

		if (!deviceInfoFile.exists()) {
			return false;
		}

		String deviceSerialNo = UtilityFunctions
				.getDeviceSerialNumber(updateMessage);

		String deviceType = UtilityFunctions
				.getDeviceType(updateMessage);

		ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();

		// Uses the same fallback to the pertinent type as the update methods, so the same device
		// is matched.
		if (deviceType == null) {
			String pertinentType = UtilityFunctions
					.getPertinentType(updateMessage);
			deviceType = UtilityFunctions
					.getDeviceTypeFromPertinentType(pertinentType);
		}

		XMLDeviceInformation deviceInfo = null;

		if (deviceInfoFile.exists()) {

			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				return false;
			}

			if (deviceInfo.getDeviceInfo() != null) {

				for (XMLDevice device : deviceInfo.getDeviceInfo()) {

					if (device.getPertinentIdentifier() != null
							&& device.getPertinentIdentifier().equals(
									deviceSerialNo)
									&& device.getDeviceType().equals(deviceType)) {

						device.setCountry(deviceCountry);

					}

					// Every device, changed or not, goes into the new list, so only the matching
					// entry's country differs in the rewritten file.
					updatedList.add(device);

				}
			}
		}

		deviceInfo.setDeviceInfo(updatedList);
		EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(
				deviceInfoFile, deviceInfo);

		return true;

	}

	/**
	 * Sets an empty serial number to null on each request component. This mutates the message's
	 * component objects and installs a new list holding the same components.
	 */
	static XMLMessage removeComponentSerialNumber(XMLMessage tempMsg) {
		List<XMLParamComponent> tempList = tempMsg.getHeaderRequest()
				.getXmlNotification().getBody().getXMLParamSoftwareList();
		List<XMLParamComponent> newList = new ArrayList<XMLParamComponent>();
		for (XMLParamComponent comp : tempList) {
			if (comp.getSerialNumber() != null
					&& comp.getSerialNumber().isEmpty())
				comp.setSerialNumber(null);
			newList.add(comp);
		}
		tempMsg.getHeaderRequest().getXmlNotification().getBody()
		.setXMLParamSoftwareList(newList);
		return tempMsg;
	}

	/**
	 * Returns null when the device type cannot be derived, the request has no components, no
	 * component is known to OfflineUpdateProvider for this type, or the marshalled text lacks a
	 * components element.
	 */
	private String getChecksum(XMLMessage xmlMessage) {
		String checksum = null;
		String deviceType = UtilityFunctions
				.getDeviceTypeFromURIorPertinentType(xmlMessage);

		if (deviceType == null) {
			return checksum;
		}

		if (null != xmlMessage
				&& null != xmlMessage.getHeaderRequest()
				&& null != xmlMessage.getHeaderRequest()
				.getXmlNotification()
				&& null != xmlMessage.getHeaderRequest().getXmlNotification()
				.getBody()
				&& null != xmlMessage.getHeaderRequest().getXmlNotification()
				.getBody().getXMLParamSoftwareList()
				&& xmlMessage.getHeaderRequest().getXmlNotification()
				.getBody().getXMLParamSoftwareList().size() > 0) {

			XMLMessage validMessage = removeComponentSerialNumber(xmlMessage);

			ArrayList<XMLParamComponent> componentList = new ArrayList<XMLParamComponent>();

			String hashKey = null;

			List<XMLParamComponent> oriList = validMessage.getHeaderRequest()
					.getXmlNotification().getBody().getXMLParamSoftwareList();

			// Components without a key, or whose key has no detail for this device type, are left
			// out of the checksum.
			for (XMLParamComponent component : oriList) {

				hashKey = OfflineUpdateProvider
						.getKeyForComponent(component);

				if (hashKey == null) {

					continue;
				}

				if (OfflineUpdateProvider.getComponentDetailForKey(hashKey, deviceType, true) != null) {
					componentList.add(component);

				}

				hashKey = null;
			}

			if (componentList.size() == 0) {
				return null;
			}

			// Sorting by name, type, part number and revision makes the checksum independent of
			// the order in which the device reports its components.
			Collections.sort(componentList, new CustomComparator());
			validMessage.getHeaderRequest().getXmlNotification().getBody()
			.setXMLParamSoftwareList(componentList);
			
			// The whole message is marshalled, and only the text from the first opening components
			// tag to the end of the last closing tag is hashed.
			String message = EntityFactory.getMessageProcesser().marshallToString(validMessage);
				
			if (message.indexOf("<components>") == -1
					|| message.indexOf("</components>") == -1) {
				return null;
			}

			String components = message
					.substring(
							message.indexOf("<components>"),
							message.lastIndexOf("</components>")
							+ "</components>".length())
							.trim();

			
			checksum = OfflineUpdateProvider
					.genMd5KeyForString(components);
			
			// Puts back the list read before filtering, so the caller's message again holds all
			// its components. The serial-number normalisation done above stays.
			validMessage.getHeaderRequest().getXmlNotification().getBody()
			.setXMLParamSoftwareList(oriList);
		}
		return checksum;
	}

	/**
	 * @param deleteMessage
	 *            : it contains XML message for deleting a device.
	 * @return XMLMessage.
	 */
	public final XMLMessage deleteDeviceInfo(IXMLMessage deleteMessage) {

		logger.debug("deleteMessage = " + deleteMessage);

		// Session and type checks use the request header's transaction GUID, so this method
		// expects a request message.
		if (!EntityFactory.getSession().checkSession(deleteMessage)) {
			return UtilityFunctions.createResponse(
					deleteMessage.getSchemaVersion(),
					deleteMessage.getSessionGuid(), EntityFactory
							.getStringProperties().getBad(),
							deleteMessage.getHeaderRequest().getXactionGuid(),
							EntityFactory.getStringProperties().getReason(),
							"Loggin Session Not available");
		}

		String deviceType = UtilityFunctions.getDeviceType(
				deleteMessage);

		// A null device type is allowed here; only the configured unknown marker is rejected.
		if (deviceType != null
				&& deviceType
				.equalsIgnoreCase(EntityFactory.getStringProperties().getUnknown())) {
			return UtilityFunctions.createResponse(
					deleteMessage.getSchemaVersion(),
					deleteMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(), deleteMessage
					.getHeaderRequest().getXactionGuid(), EntityFactory
					.getStringProperties().getReason(),
					"Invalid Device Type");
		}

		boolean update = false;
		ArrayList<IndexMessage> msgs = new ArrayList<IndexMessage>();

		InboxIndex inboxIndex = EntityFactory.getInboxRW().readInboxIndex();

		InboxIndex updatedIndex = new InboxIndex();

		// The serial number for the inbox step comes from the message URI, while the registry step
		// below uses getDeviceSerialNumber.
		String serialNumber = UtilityFunctions.getDeviceSerialNumberfromURI(deleteMessage);
		// Rebuilds the inbox index: entries with another serial are kept. Entries without a serial
		// or session ID are dropped from the rewritten index. Entries for this serial lead to
		// deletion of the folder mail directory/type/serial.
		for (IndexMessage indexMsg : inboxIndex.getMessage()) {

			if (indexMsg == null || indexMsg.getSerialNumber() == null
					|| indexMsg.getSessionID() == null) {
				continue;
			}

			if (!indexMsg.getSerialNumber().equals(serialNumber)) {
				msgs.add(indexMsg);
				updatedIndex.setMessage(msgs);
			} else {
				File deviceserial = new File(MAIL_DIRECTORY + File.separator
						+ deviceType + File.separator
						+ indexMsg.getSerialNumber());
				if (deviceserial.exists()) {
					try {
						// The folder is deleted recursively only if its canonical path lies inside
						// the mail directory. A failed deletion is logged and processing
						// continues.
						if (isInsideDirectory(new File(MAIL_DIRECTORY
								+ File.separator), deviceserial)) {
							update = true;
							FileUtils.deleteDirectory(deviceserial);
						} else {
							logger.error("unable to delete device, path is outside the mail directory: "
									+ deviceserial.getPath());
						}
					} catch (IOException e) {
						logger.error("unable to delete device"
								+ e.getMessage());
					}
				}
			}
		}
		// The inbox index is written before the registry is touched, so later failures below do
		// not restore removed index entries.
		EntityFactory.getInboxRW().writeInboxIndex(updatedIndex);

		try {
			ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();

			File deviceInfoFile = new File(EntityFactory.getConfProperties()
					.getCurrentPath()
					+ EntityFactory.getConfProperties()
					.getDeviceInfo());

			if (!deviceInfoFile.exists()) {
				return UtilityFunctions
						.createResponse(
								deleteMessage.getSchemaVersion(),
								deleteMessage.getSessionGuid(),
								EntityFactory.getStringProperties()
								.getBad(),
								deleteMessage
								.getHeaderRequest()
								.getXactionGuid(),
								EntityFactory.getStringProperties()
								.getReason(),
								EntityFactory.getStringProperties().getDeviceInfoNotFound());
			}

			XMLDeviceInformation deviceInfo = EntityFactory
					.getDeviceParser().unmarshall(deviceInfoFile);

			if (deviceInfo.getDeviceInfo() == null) {
				return UtilityFunctions.createResponse(
						deleteMessage.getSchemaVersion(),
						deleteMessage.getSessionGuid(),
						EntityFactory.getStringProperties()
						.getBad(), deleteMessage
						.getHeaderRequest().getXactionGuid(),
						EntityFactory.getStringProperties()
						.getReason(),
						EntityFactory.getStringProperties().getDeviceInfoNotFound());
			}
			// Devices without a pertinent identifier are not copied into the new list, so they
			// disappear from the rewritten registry as well as the matched device.
			for (XMLDevice iterateDevice : deviceInfo.getDeviceInfo()) {

				if (iterateDevice.getPertinentIdentifier() != null) {

					if (!(iterateDevice.getDeviceType().equals(UtilityFunctions
							.getDeviceType(deleteMessage)) && iterateDevice
							.getPertinentIdentifier().equals(
									UtilityFunctions
									.getDeviceSerialNumber(deleteMessage)))) {

						updatedList.add(iterateDevice);

					} else {
						update = true;
					}

				}
			}
			deviceInfo.setDeviceInfo(updatedList);
			EntityFactory.getDeviceParser()
			.writeDeviceInformationEncrypted(deviceInfoFile,
					deviceInfo);
		} catch (Exception e) {
			logger.error("Unable to delete device", e);
			return UtilityFunctions.createResponse(
					deleteMessage.getSchemaVersion(),
					deleteMessage.getSessionGuid(),
					EntityFactory.getStringProperties().getBad(),
					deleteMessage.getHeaderRequest().getXactionGuid(),
					EntityFactory.getStringProperties().getReason(),
					"Unable to delete device");
		}

		// update is set when a mail folder was deleted or a registry entry removed; if neither
		// happened the response is "device not found".
		if (!update) {
			return UtilityFunctions
					.createResponse(deleteMessage.getSchemaVersion(),
							deleteMessage.getSessionGuid(),
							EntityFactory.getStringProperties().getBad(),
							deleteMessage.getHeaderRequest().getXactionGuid(),
							EntityFactory.getStringProperties().getReason(),
							EntityFactory.getStringProperties().getDeviceNotFound());
		}
		return UtilityFunctions.createResponse(
				deleteMessage.getSchemaVersion(),
				deleteMessage.getSessionGuid(), EntityFactory
						.getStringProperties().getOk(), deleteMessage
						.getHeaderRequest().getXactionGuid(), null, null);
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The trailing separator
	 * stops a sibling with a longer name from passing: with base /mail, /mailbox/x fails while
	 * /mail/x passes.
	 */
	private static boolean isInsideDirectory(File base, File candidate)
			throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return candidate.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * add a log file for the sn reprogramming event.
	 * 
	 * @param snreprogramlog
	 * an instance of the IXMLMessage which holds
	 * the information of the sn reprogramming
	 * @return
	 * an instance of XMLMessage.
	 */
	public final XMLMessage addSnReprogramLog(IXMLMessage snreprogramlog) {
		// A non-null server reply is returned as it is; with no reply a local ok response is built
		// from the request's transaction GUID.
		IXMLMessage responseFromServer = messageService
				.storeMessage(snreprogramlog);
		if (responseFromServer != null)
			return (XMLMessage) responseFromServer;
		return UtilityFunctions.createResponse(
				snreprogramlog.getSchemaVersion(),
				snreprogramlog.getSessionGuid(),
				EntityFactory.getStringProperties().getOk(), snreprogramlog
				.getHeaderRequest().getXactionGuid(), null, null);
	}

	/**
	 * Orders components by name, then type, then part number, then revision, each ignoring case.
	 * Example: (App, SOFTWARE, P2) sorts before (app, SOFTWARE, P3) because the names tie and P2 <
	 * P3.
	 */
	public class CustomComparator implements Comparator<XMLParamComponent> {

		@Override
		public final int compare(XMLParamComponent o1, XMLParamComponent o2) {

			int val = o1.getComponentName().compareToIgnoreCase(
					o2.getComponentName());
			if (val != 0) {
				return val;
			}

			val = o1.getComponentType().compareToIgnoreCase(
					o2.getComponentType());
			if (val != 0) {
				return val;
			}

			val = o1.getPartNumber().compareToIgnoreCase(o2.getPartNumber());

			if (val != 0) {
				return val;
			} else {
				return o1.getSoftwareRevision().compareToIgnoreCase(
						o2.getSoftwareRevision());
			}
		}
	}
	
	/**
	 * Applies a server-sent configuration update without session, permission, embargo or component
	 * checks and without server forwarding. Failures are only logged and end the method. Otherwise
	 * it locates, merges with getDeviceConfigs, creates the device if absent and writes the
	 * registry like updateDeviceConfig.
	 */
	public final void updateNamedConfigDeviceInfo(IXMLMessage updateMessageFromServer) {

		String country = getCountry(updateMessageFromServer);
		
		String deviceSerialNo = UtilityFunctions
				.getDeviceSerialNumber(updateMessageFromServer);

		String deviceTypeGuid = UtilityFunctions
				.getDeviceType(updateMessageFromServer);
		
		if (deviceTypeGuid == null) {
			String pertinentType = UtilityFunctions
					.getPertinentType(updateMessageFromServer);
			deviceTypeGuid = UtilityFunctions
					.getDeviceTypeFromPertinentType(pertinentType);
		}

		String deviceInfoPath = EntityFactory.getConfProperties()
				.getCurrentPath()
				+ EntityFactory.getConfProperties().getDeviceInfo();

		File deviceInfoFile = new File(deviceInfoPath);

		// The stored country is updated first, even if the type check below then ends the method.
		updateDeviceCountry(country, (XMLMessage) updateMessageFromServer);
		
		boolean deviceFound = false;
		if (deviceTypeGuid.equalsIgnoreCase(EntityFactory.getStringProperties().getUnknown())) {
			logger.error("Invalid Device Type");
			return;
		}

		String checksum = null;

		if (null != updateMessageFromServer.getHeaderResponse()
				&& null != updateMessageFromServer.getHeaderResponse().getParams()) {
			checksum = updateMessageFromServer.getHeaderResponse().getParams()
					.getComponentChecksum();

		} else {
			checksum = getChecksum((XMLMessage) updateMessageFromServer);
		}

		ArrayList<XMLDevice> updatedList = new ArrayList<XMLDevice>();

		XMLDeviceInformation deviceInfo = null;

		if (deviceInfoFile.exists()) {

			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				logger.error("Device Info deviceinfo.xml is not found");
				return;
			}

			if (deviceInfo.getDeviceInfo() != null) {

				for (XMLDevice device : deviceInfo.getDeviceInfo()) {

					if (device.getPertinentIdentifier() != null
							&& device.getPertinentIdentifier().equals(
									deviceSerialNo)
									&& device.getDeviceType().equals(deviceTypeGuid)) {

						deviceFound = true;
						updatedList.add(getDeviceConfigs(device, updateMessageFromServer));
						device.setComponentChecksum(checksum);
						
					} else {
						updatedList.add(device);
					}
				}
			}
		}

		if (!deviceFound) {

			// A device is created locally only when the message has a response header; otherwise
			// the update is dropped with an error log.
			if (null == updateMessageFromServer.getHeaderResponse()) {
				logger.error("device not found in the response");
				return;
			}

			createDevice(
					MessageGenerator.generateCreateDevice(updateMessageFromServer),
					false);
			deviceInfo = EntityFactory.getDeviceParser().unmarshall(
					deviceInfoFile);

			if (deviceInfo == null) {
				logger.error("Device Info storage file was not found");
				return;
			}
			updatedList.clear();
			for (XMLDevice device : deviceInfo.getDeviceInfo()) {
				
				if (device.getPertinentIdentifier() != null
						&& device.getPertinentIdentifier().equals(deviceSerialNo)
						&& device.getDeviceType().equals(deviceTypeGuid)) {

					deviceFound = true;
					// The re-read registry includes the device just created, and getDeviceConfigs
					// receives it with the server message so its configuration is seeded from that
					// message.
					updatedList.add(getDeviceConfigs(device, updateMessageFromServer));
					device.setComponentChecksum(checksum);
					device.setCountry(country);

				} else {
					updatedList.add(device);
				}
			}

		}

		deviceInfo.setDeviceInfo(updatedList);
		EntityFactory.getDeviceParser().writeDeviceInformationEncrypted(
				deviceInfoFile, deviceInfo);
				 
	}  
}
