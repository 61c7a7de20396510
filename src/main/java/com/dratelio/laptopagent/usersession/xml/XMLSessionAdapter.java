package com.dratelio.laptopagent.usersession.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * @ClassName: XMLSessionAdapter
 * @Description: JAXB Adapter for the unmarshalling/marshalling of the message
 */

@SuppressWarnings("PMD.ForLoopsMustUseBraces")
public class XMLSessionAdapter extends XmlAdapter<InfoList, Map<String, SessionInfo>> {

	/**
	 * @Title: unmarshal
	 * @Description: Performs un marshalling for user session entries
	 * @param vList
	 *            list of user session information
	 * @return Map<String,SessionInfo>
	 * @throws Exception if an error occurs
	 */
	@Override
	public final Map<String, SessionInfo> unmarshal(final InfoList vList) throws Exception {
		Map<String, SessionInfo> map = null;

		// ConcurrentHashMap rejects null keys and values, so an item without a key attribute or
		// value element makes unmarshal throw NullPointerException.
		map = new ConcurrentHashMap<String, SessionInfo>();

		// An empty list gives an empty map.
		List<XMLItem> entries = vList.getList();

		for (XMLItem i : entries) {
			// If two items share a key, the later one wins.
			map.put(i.getKey(), i.getValue());
		}

		return map;
	}

	/**
	 * @Title: marshal
	 * @Description: performs marshalling for user session entries
	 * @param vMap
	 * 			mappings for multiple user entries
	 * @return InfoList
	 * INFO List with marshaled entries
	 * @throws Exception if an error occurs
	 */
	@Override
	public final InfoList marshal(final Map<String, SessionInfo> vMap) throws Exception {
		List<XMLItem> entries = new ArrayList<XMLItem>();
		// Items follow the map's iteration order, which ConcurrentHashMap leaves unspecified.
		for (Map.Entry<String, SessionInfo> e : vMap.entrySet()) {
			entries.add(new XMLItem(e));
		}
		InfoList list = new InfoList();
		list.setList(entries);
		return list;
	}

}
