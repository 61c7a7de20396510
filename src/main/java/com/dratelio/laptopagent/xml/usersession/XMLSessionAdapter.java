package com.dratelio.laptopagent.xml.usersession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * This class XMLSessionAdapter is used for mapping session with SessionInfo.
 *
 *
 */
public class XMLSessionAdapter extends XmlAdapter<InfoList, Map<String, SessionInfo>> {

    /**
     * Unmarshals the list of session items into a map.
     *
     * @param vList the list of session items
     * @return map
     */
    @Override
    public final Map<String, SessionInfo> unmarshal(final InfoList vList) throws Exception {
        // ConcurrentHashMap rejects null keys and values, so an item missing its key attribute or
        // value element makes unmarshal throw NullPointerException. With duplicate keys, the last
        // item wins.
        Map<String, SessionInfo> map = new ConcurrentHashMap<String, SessionInfo>();
        List<XMLItem> entries = vList.getList();
        for (XMLItem i : entries) {
            map.put(i.getKey(), i.getValue());
        }

        return map;

    }

    /**
     * This marshal is used to store the sessions entered as an entry into a
     * map,then as an Arraylist and returns the list.
     *
     * @param vMap the sessions by key
     * @return the list of session items
     * @throws Exception
     */
    @Override
    public final InfoList marshal(final Map<String, SessionInfo> vMap) throws Exception {

        List<XMLItem> entries = new ArrayList<XMLItem>();

        // Item order follows the map's iteration order, which is unspecified.
        for (Map.Entry<String, SessionInfo> e : vMap.entrySet()) {
            entries.add(new XMLItem(e));
        }
        InfoList list = new InfoList();

        list.setList(entries);
        return list;

    }
}
