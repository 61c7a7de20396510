package com.dratelio.laptopagent.usersession;

import com.dratelio.laptopagent.download.Caching;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.HwSwConfig;
import com.dratelio.laptopagent.util.UtilityFunctions;
import com.dratelio.laptopagent.util.properties.StringProperties;
import com.dratelio.laptopagent.xml.IXMLMessage;
import com.dratelio.laptopagent.xml.usersession.LoginInfo;

import java.util.ArrayList;

/**
 * Handles a prepsteps request: checks the session and the user's rights, saves the chosen device
 * types, then trims the cache to match.
 */
public class PrepstepsManager {

	private static StringProperties stringProperties = EntityFactory
			.getStringProperties();

	/**
	 * Checks details and saves created prepsteps device types
	 * 
	 * @param wrpst
	 *            request
	 * @return response message
	 */
	public final IXMLMessage prepstep(IXMLMessage wrpst) {
		// Every branch below sets a response. Failures return BAD with a reason, so the caller
		// always gets a reply.
		IXMLMessage messageResp = null;

		UserSession userSession = EntityFactory.getSession();
		String userName = userSession.getUser(wrpst.getSessionGuid());
		// A null user means the session GUID is not known, and the request is answered "invalid
		// session".
		if (userName != null) {
			// Prepsteps must have been switched on at login with the exact, case-sensitive string
			// "true". The selected types must all be among the user's trained types. A user with
			// no trained types is always refused. An empty selection passes if the user has any
			// trained types.
			LoginInfo loginInfo = userSession.getLoginInfo(userName);
			// Check whether the user has logged-in with prepstep enabled
			if (loginInfo != null
					&& "true".equals(loginInfo.getPrepstepsEnabled())) {
				// fetch users device types
				ArrayList<String> deviceTypes = EntityFactory
						.getUserCriteria().getUserSupportedDeviceTypes(userName);
				// get the selected deviceTypes by user for prepsteps
				ArrayList<String> ppDeviceTypes = wrpst.getHeaderRequest()
						.getXmlParam().getDeviceTypes();

				// then check the selected prepstep device types has same element
				// with user has device types
				if (deviceTypes.size() != 0
						&& deviceTypes.containsAll(ppDeviceTypes)) {
					// Try to Update prepsteps device types for users info
					if (userSession.updateUserPrepstepsDeviceTypes(userName,
							ppDeviceTypes)) {
						// The cache is cleared only after the selection was saved, so a failed
						// save leaves cached files untouched.
						Caching caching = new Caching();

						// get not prepsteps device types list
						ArrayList<String> nppDeviceTypes = getUnselectedTrainingDevices(
								deviceTypes, ppDeviceTypes);
						// Removes cached files for trained types that were not selected. For
						// example, trained [A, B, C] with [B] selected clears A and C.
						caching.clearCachedFilesNotBelongDeviceTypes(nppDeviceTypes);

						// Updating HwSwConfig device list for prepsteps
						// in a separate thread
						Thread hwSwForPrepNormalThread = new Thread(
								new Runnable() {
									@Override
									public void run() {
										HwSwConfig hwSwConfig = new HwSwConfig();
										hwSwConfig.getHwSwConfig(false);
									}
								});
						hwSwForPrepNormalThread
								.setName("HwSwConfigForPrepsteps");
						// The config refresh runs on its own thread so the OK reply does not wait
						// for it. Its outcome does not change the response.
						hwSwForPrepNormalThread.start();

						messageResp = UtilityFunctions.createResponse(
								wrpst.getSchemaVersion(),
								wrpst.getSessionGuid(), stringProperties.getOk(),
								wrpst.getHeaderRequest().getXactionGuid(), null,
								null);
					} else {
						messageResp = UtilityFunctions.createResponse(
								wrpst.getSchemaVersion(),
								wrpst.getSessionGuid(), stringProperties.getBad(),
								wrpst.getHeaderRequest().getXactionGuid(),
								stringProperties.getReason(),
								"cannot save prepsteps device types.");
					}
				} else {
					messageResp = UtilityFunctions.createResponse(
							wrpst.getSchemaVersion(), wrpst.getSessionGuid(),
							stringProperties.getBad(), wrpst.getHeaderRequest()
									.getXactionGuid(), stringProperties.getReason(),
							"cannot to prepstep not trained device types.");
				}
			} else {
				messageResp = UtilityFunctions.createResponse(
						wrpst.getSchemaVersion(), wrpst.getSessionGuid(),
						stringProperties.getBad(), wrpst.getHeaderRequest()
								.getXactionGuid(), stringProperties.getReason(),
						"please enable prepsteps feature on login.");
			}
		} else {
			messageResp = UtilityFunctions.createResponse(wrpst
					.getSchemaVersion(), wrpst.getSessionGuid(), stringProperties
					.getBad(),
					wrpst.getHeaderRequest().getXactionGuid(), stringProperties
							.getReason(), "invalid session.");
		}

		return messageResp;
	}

	/**
	 * Gets unselected training devices to clear incorrect cache
	 * 
	 * @param trainingDevices
	 * @param selectedTrainingDevices
	 * @return training devices that were not selected
	 */
	private ArrayList<String> getUnselectedTrainingDevices(
			ArrayList<String> trainingDevices,
			ArrayList<String> selectedTrainingDevices) {
		// Works on a copy so the caller's list is not changed. remove drops only the first match,
		// and selected types that are not trained are ignored.
		ArrayList<String> unselectedTrainingDevices = new ArrayList<String>(
				trainingDevices);
		for (String selectedTrainingDevice : selectedTrainingDevices) {
			unselectedTrainingDevices.remove(selectedTrainingDevice);
		}
		return unselectedTrainingDevices;
	}

}
