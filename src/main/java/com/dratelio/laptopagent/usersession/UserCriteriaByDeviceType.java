package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.xml.XMLParamComponent;
import com.dratelio.laptopagent.xml.XMLUserPermissionFile;
import com.dratelio.laptopagent.xml.XMLUserTrainingDevices;
import com.dratelio.laptopagent.xml.usersession.LoginInfo;
import com.dratelio.laptopagent.xml.usersession.UserLogin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Queries device types and permissions over the logged-in users. Stored user names are encryptMD5
 * values, so every lookup compares against encryptMD5 of the plain name.
 */
public class UserCriteriaByDeviceType {
	private static Logger logger = Utility
			.getLogger(UserCriteriaByDeviceType.class);

	/**
	 * Returns the trained device types of all logged-in users, without duplicates, in order of
	 * first appearance. The agent's own user is skipped. With isIgnorePrepstepsUser set, users
	 * whose prepsteps flag is "true" are skipped too. No logins gives an empty list.
	 */
	public final ArrayList<String> getUsersTrainedDeviceTypes(
			boolean isIgnorePrepstepsUser) {
		ArrayList<String> deviceTypeList = new ArrayList<String>();// list of
																	// user
																	// supported
																	// device
																	// types
		ArrayList<String> userDeviceTypesList;
		ConcurrentHashMap<String, LoginInfo> loginHash;
		loginHash = EntityFactory.getSession().getUserLogin().getLogins();

		String agentUserName = EntityFactory.getStringProperties().getGwagentUser();

		String encryptedAgentUserName = null;
		// With no agent user set, the encrypted name stays null. equals(null) is then false for
		// every user, so nobody is skipped.
		if(agentUserName != null){
			encryptedAgentUserName = EntityFactory.getSession().encryptMD5(
					agentUserName);
		}
		if (loginHash != null && loginHash.size() > 0) {// check user hash with
														// valid value
			Set<String> myLoginHashSet = loginHash.keySet();
			Iterator<String> myLoginHashSetIterator = myLoginHashSet.iterator();
			LoginInfo loginInfo;
			while (myLoginHashSetIterator.hasNext()) {// Loops through the
														// usr set iterator
				loginInfo = loginHash.get(myLoginHashSetIterator.next());

				// If the user name is the agent user name then it should be
				// ignored on download for the list of users
				if(!loginInfo.getUsername().equals(encryptedAgentUserName)){				
					// When isIgnorePrepstepsUser is false, every user other than the agent is
					// included whatever their prepsteps flag.
					if (!isIgnorePrepstepsUser
							|| !"true".equals(loginInfo.getPrepstepsEnabled())) {

						XMLUserTrainingDevices userTraining = loginInfo
								.getusertraining();
						if (userTraining != null
								&& (userTraining.getDevicetype() != null)) {// Check
																			// the
																			// user
																			// training
																			// set.
							userDeviceTypesList = userTraining.getDevicetype();
							if (userDeviceTypesList != null
									&& userDeviceTypesList.size() > 0) {
								Iterator<String> userDeviceTypesListIterator = userDeviceTypesList
										.iterator();
								while (userDeviceTypesListIterator.hasNext()) {
									String userDeviceType = userDeviceTypesListIterator
											.next();

									// The contains check keeps the result free of duplicates
									// across users.
									if (!deviceTypeList
											.contains(userDeviceType)) {// add
																		// device
																		// type
																		// to
																		// device
																		// type
																		// list
										deviceTypeList.add(userDeviceType);
									}
								}
							}
						}
					}
				}
			}
		}
		return deviceTypeList;

	}

	/**
	 * Wraps each type from getMissingSoftwareDeviceTypes in a component with only its name set. An
	 * empty type list gives an empty array.
	 */
	public final ArrayList<XMLParamComponent> getUserSupportedDeviceTypes() {
		XMLParamComponent currentComp;
		ArrayList<XMLParamComponent> componentArray = new ArrayList<XMLParamComponent>();
		ArrayList<String> deviceTypeList = getMissingSoftwareDeviceTypes();

		logger.debug("Agent will download packages for:"
				+ deviceTypeList.toString());

		if (deviceTypeList.size() > 0) {

			Iterator<String> deviceTypeListIterator = deviceTypeList.iterator();

			while (deviceTypeListIterator.hasNext()) {
				String devicetype = deviceTypeListIterator.next();
				currentComp = new XMLParamComponent();
				currentComp.setComponentName(devicetype);
				componentArray.add(currentComp);
			}
		}
		return componentArray;
	}

	/**
	 * Gets user prepsteps device types
	 * 
	 * @param userId
	 *            user name, or null for all users
	 * @return prepsteps device types
	 */
	public final ArrayList<String> getPrepstepsDeviceTypes(String userId) {
		// Unlike the other queries, duplicates are kept. Users with [A, B] and [B] give [A, B, B].
		ArrayList<String> prepstepDeviceTypeList = new ArrayList<String>();// list
																			// of
																			// user
																			// have
																			// prepstep
																			// selection
																			// and
																			// supported
																			// device
																			// types
		ArrayList<String> userDeviceTypesList = null;
		ConcurrentHashMap<String, LoginInfo> loginHash;
		loginHash = EntityFactory.getSession().getUserLogin().getLogins();

		String userName = null;
		if (userId != null) {
			userName = EntityFactory.getSession().encryptMD5(userId);
		}

		if (loginHash != null && loginHash.size() > 0) {// check user hash with
														// valid value
			Set<String> myLoginHashSet = loginHash.keySet();
			Iterator<String> myLoginHashSetIterator = myLoginHashSet.iterator();
			LoginInfo loginInfo;
			while (myLoginHashSetIterator.hasNext()) {// Loops through the user
														// set iterator
				loginInfo = loginHash.get(myLoginHashSetIterator.next());

				// With a user given, every entry whose hashed name does not match is skipped. With
				// null, all users count.
				if (userId != null
						&& !loginInfo.getUsername().equals(userName)) {
					continue;
				}

				userDeviceTypesList = loginInfo.getPrepstepsDevicetypes();
				if (userDeviceTypesList != null && userDeviceTypesList.size() > 0) {
					prepstepDeviceTypeList.addAll(userDeviceTypesList);
				}
			}
		}

		return prepstepDeviceTypeList;
	}

	/**
	 * Gets software needed devices to download
	 * 
	 * @return device types to download
	 */
	public final ArrayList<String> getMissingSoftwareDeviceTypes() {
		// Trained types of users without prepsteps, plus all users' prepsteps types, deduplicated
		// here. Trained [A, B] and prepsteps [B, C, C] give [A, B, C].
		ArrayList<String> deviceTypeList = getUsersTrainedDeviceTypes(true);// list
																		// of
																		// user
																		// supported
																		// device
																		// types
		ArrayList<String> prepstepDeviceTypes = getPrepstepsDeviceTypes(null);

		// add to device type if we have on prepsteps
		for (String prepstepDeviceType : prepstepDeviceTypes) {
			if (!deviceTypeList.contains(prepstepDeviceType)) {
				deviceTypeList.add(prepstepDeviceType);
			}
		}

		return deviceTypeList;
	}

	/**
	 * Trained device types of one user, deduplicated. The user named "admin" always gets an empty
	 * list, because its hash is excluded below.
	 */
	public final ArrayList<String> getUserSupportedDeviceTypes(String userID) {
		ArrayList<String> deviceTypeList = new ArrayList<String>();// list of
																	// user
																	// supported
																	// device
																	// types
		ArrayList<String> userDeviceTypesList;
		ConcurrentHashMap<String, LoginInfo> loginHash;
		loginHash = EntityFactory.getSession().getUserLogin().getLogins();
		String annoymous = EntityFactory.getSession().encryptMD5("admin");
		if (loginHash != null && loginHash.size() > 0) {// check user hash with
														// valid value
			Set<String> myLoginHashSet = loginHash.keySet();
			Iterator<String> myLoginHashSetIterator = myLoginHashSet.iterator();
			LoginInfo loginInfo;
			String encryptedName = EntityFactory.getSession().encryptMD5(userID);
			while (myLoginHashSetIterator.hasNext()) {// Loops through the usr
														// set iterator
				loginInfo = loginHash.get(myLoginHashSetIterator.next());

				if (loginInfo.getUsername().equals(encryptedName)
						&& (!loginInfo.getUsername().equals(annoymous))) {// find
																			// the
																			// user
																			// name
																			// in
																			// the
																			// user
																			// list

					XMLUserTrainingDevices userTraining = loginInfo
							.getusertraining();
					if (userTraining != null
							&& (userTraining.getDevicetype() != null)) {// Check
																		// the
																		// user
																		// training
																		// set.
						userDeviceTypesList = userTraining.getDevicetype();
						Iterator<String> userDeviceTypesListIterator = userDeviceTypesList
								.iterator();
						while (userDeviceTypesListIterator.hasNext()) {
							String userDeviceType = userDeviceTypesListIterator
									.next();

							if (!deviceTypeList.contains(userDeviceType)) {// add
																			// device
																			// type
																			// to
																			// device
																			// type
																			// list
								deviceTypeList.add(userDeviceType);
							}
						}
					}
				}
			}
		}

		return deviceTypeList;
	}

	/**
	 * True only when the user's permission entry for this device type has testing software set to
	 * exactly "true". A null name, an unknown user or no matching entry gives false.
	 */
	public final boolean getUserHasTestSoftPermission(String deviceType,
			String username) {

		if (username == null) {
			return false;
		}
		UserLogin userLoginValue = EntityFactory.getSession().getUserLogin();
		ArrayList<XMLUserPermissionFile> userPermission;
		ConcurrentHashMap<String, LoginInfo> loginHash;
		loginHash = userLoginValue.getLogins();
		if (loginHash != null && loginHash.size() > 0) {// check user hash with
														// valid value
			Set<String> myLoginHashSet = loginHash.keySet();
			Iterator<String> myLoginHashSetIterator = myLoginHashSet.iterator();
			LoginInfo loginInfo;
			while (myLoginHashSetIterator.hasNext()) {// Loops through the usr
														// set iterator
				loginInfo = loginHash.get(myLoginHashSetIterator.next());
				if (loginInfo.getUsername().equals(
						EntityFactory.getSession().encryptMD5(username))) {// find
																			// the
																			// user
																			// name
																			// in
																			// the
																			// user
																			// list

					userPermission = loginInfo.getXMLUserPermission();
					// A matching user without a permission list ends the search with false.
					if (userPermission == null) {
						return false;
					}

					for (XMLUserPermissionFile forEachyuser : userPermission) {
						if (forEachyuser.getDeviceType().equals(deviceType)
								&& forEachyuser.getTestingSoftware() != null
								&& forEachyuser.getTestingSoftware().equals(
										"true")) {
							return true;
						}

					}

				}
			}
		}
		return false;
	}

	// check whether or not username allow to download software type
	public final boolean isUserSupportedDeviceType(String username,
			String deviceType) {
		ArrayList<String> userDeviceTypesList;
		ConcurrentHashMap<String, LoginInfo> loginHash;
		loginHash = EntityFactory.getSession().getUserLogin().getLogins();

		if (loginHash != null && loginHash.size() > 0) {// check user hash with
														// valid value
			Set<String> myLoginHashSet = loginHash.keySet();
			Iterator<String> myLoginHashSetIterator = myLoginHashSet.iterator();
			LoginInfo loginInfo;
			while (myLoginHashSetIterator.hasNext()) {// Loops through the usr
														// set iterator
				loginInfo = loginHash.get(myLoginHashSetIterator.next());
				if (loginInfo.getUsername().equals(
						EntityFactory.getSession().encryptMD5(username))) {// find
																			// the
																			// user
																			// name
																			// in
																			// the
																			// user
																			// list

					XMLUserTrainingDevices userTraining = loginInfo
							.getusertraining();
					if (userTraining != null
							&& (userTraining.getDevicetype() != null)) {// Check
																		// the
																		// user
																		// training
																		// set
						userDeviceTypesList = userTraining.getDevicetype();
						if (userDeviceTypesList.contains(deviceType)) {
							return true;
						}
					}
				}
			}

		}

		return false;
	}
	
	//return download permission status of the user for the device type
	public final String getUserDownloadPermission(String devicetype, String username){
		
		if  ((username == null) || (devicetype == null))
		{
			return null;
		}
		ArrayList<XMLUserPermissionFile> userPermission;
		UserLogin userLoginValues = EntityFactory.getSession().getUserLogin();
		
		ConcurrentHashMap<String, LoginInfo> loginHash;
		loginHash = userLoginValues.getLogins();
		if (loginHash != null && loginHash.size() > 0) {// check user hash with valid value
			Set<String> myLoginHashSet = loginHash.keySet();
			Iterator<String> myLoginHashSetIterator = myLoginHashSet.iterator();
			LoginInfo loginInfo;
			while (myLoginHashSetIterator.hasNext()) {// Loops through the usr set iterator
				loginInfo = loginHash.get(myLoginHashSetIterator.next());
				if (loginInfo.getUsername().equals(EntityFactory.getSession().encryptMD5(username)))
				{// find the user name in the user list
					
					userPermission = loginInfo.getXMLUserPermission();
					if (userPermission != null && userPermission.size()>0)
					{
						for (XMLUserPermissionFile forEachuser : userPermission)
						{
							if (forEachuser.getDeviceType().equals(devicetype))
							{
								return forEachuser.getStatus();								
							}							
						}
					}					
				}
			}
		}		
		return null;		
	}
}
