package com.dratelio.laptopagent.xml.usersession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * This class XMLUserLoginAdapter is used for mapping session with User Login.
 *
 *
 */
public class XMLUserLoginAdapter extends XmlAdapter<LoginInfoList, Map<String, LoginInfo>> {

    /**
     * Unmarshals the list of login items into a map.
     *
     * @param vList the list of login items
     * @return map
     */
    @Override
    public final Map<String, LoginInfo> unmarshal(final LoginInfoList vList) throws Exception {
        // Must stay a ConcurrentHashMap because UserLogin's setter takes that type. Null keys or
        // values throw NullPointerException, and with duplicate keys the last item wins.
        Map<String, LoginInfo> map = new ConcurrentHashMap<String, LoginInfo>();
        List<XMLLoginItem> entries = vList.getList();
        for (XMLLoginItem i : entries) {

            map.put(i.getKey(), i.getValue());
        }

        return map;

    }

    /**
     * This marshal is used to store the logins entered as an entry into a map,then as an Arraylist and returns the list.
     *
     * @param vMap the logins by key
     * @return the list of login items
     * @throws Exception
     */
    @Override
    public final LoginInfoList marshal(final Map<String, LoginInfo> vMap) throws Exception {

        List<XMLLoginItem> entries = new ArrayList<XMLLoginItem>();

        // Item order follows the map's iteration order, which is unspecified.
        for (Map.Entry<String, LoginInfo> e : vMap.entrySet()) {
            entries.add(new XMLLoginItem(e));
        }
        LoginInfoList list = new LoginInfoList();

        list.setList(entries);
        return list;

    }
}
