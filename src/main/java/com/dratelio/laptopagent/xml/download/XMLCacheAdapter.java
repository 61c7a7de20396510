/*
 * Converts between a map of DownloadModel values keyed by string and the InfoList form that JAXB
 * binds. Unmarshal copies each XMLItem's key and value into a ConcurrentHashMap, and marshal turns
 * each map entry into an XMLItem.
 */
package com.dratelio.laptopagent.xml.download;

import com.dratelio.laptopagent.download.DownloadModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Class for XML map adapters
 *
 */
public class XMLCacheAdapter extends
XmlAdapter<InfoList, Map<String, DownloadModel>> {

	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
	 */
	@Override
	public final Map<String, DownloadModel> unmarshal(InfoList vList) throws Exception {
		// ConcurrentHashMap rejects null keys and values, so an item with no key attribute or no
		// value makes put throw.
		Map<String, DownloadModel> map = new ConcurrentHashMap<String, DownloadModel>();
		List<XMLItem> entries = vList.getList();
		for (XMLItem i : entries) {
			// A repeated key keeps the last item read, so two items keyed "a" leave a single
			// entry.
			map.put(i.getKey(), i.getValue());
		}
		return map;
	}

	/* (non-Javadoc)
	 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
	 */
	@Override
	public final InfoList marshal(Map<String, DownloadModel> vMap) throws Exception {
		List<XMLItem> entries = new ArrayList<XMLItem>();
		for (Map.Entry<String, DownloadModel> e : vMap.entrySet()) {
			entries.add(new XMLItem(e));
		}
		InfoList list = new InfoList();
		list.setList(entries);
		return list;
	}
}
