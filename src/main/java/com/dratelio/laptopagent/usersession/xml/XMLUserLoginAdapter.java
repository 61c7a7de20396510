package com.dratelio.laptopagent.usersession.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * @ClassName: XMLUserLoginAdapter
 * @Description: Adapter class for unmarshalling and marshalling in Login Authentication
 */
@SuppressWarnings("PMD.ForLoopsMustUseBraces")
public class XMLUserLoginAdapter extends XmlAdapter<LoginInfoList, Map<String, LoginInfo>> {
	/**
	* @Title: unmarshal 
	* @Description:    converts the XMLLoginItem list into a map
	* @param 
	*			 vList login information list
	* @return Map<String,LoginInfo>    Unmarshalled login information
	*/
	@Override
	public final Map<String, LoginInfo> unmarshal(final LoginInfoList vList) throws Exception {
		Map<String, LoginInfo> map = null;

		// ConcurrentHashMap rejects null keys and values, so an item without a key attribute or
		// value element makes unmarshal throw NullPointerException.
		map = new ConcurrentHashMap<String, LoginInfo>();

		List<XMLLoginItem> entries = vList.getList();

		for (XMLLoginItem i : entries) {
			// If two items share a key, the later one wins; an empty list gives an empty map.
			map.put(i.getKey(), i.getValue());
		}

		return map;
	}

	/**
	* @Title: marshal 
	* @Description: format the map into the XMLLoginItem format
	* @param 	
	*			vMap   : map to format
	* @return LoginInfoList	Marshalled login information
	*/
	@Override
	public final LoginInfoList marshal(final Map<String, LoginInfo> vMap) throws Exception {
		List<XMLLoginItem> entries = new ArrayList<XMLLoginItem>();
		// Items follow the map's iteration order, which ConcurrentHashMap leaves unspecified.
		for (Map.Entry<String, LoginInfo> e : vMap.entrySet()) {
			entries.add(new XMLLoginItem(e));
		}
		LoginInfoList list = new LoginInfoList();
		list.setList(entries);
		return list;
	}

}
