/*
 * Holds proxy connection settings (host, port, user name, password), a machine flag, a last-access
 * time and an associate account with its pass. The static fromJson and toJson convert to and from
 * Jettison JSONObjects and return null instead of throwing when required data is missing or a
 * JSONException occurs. toProxy turns a credential into a java.net.Proxy. The class is
 * Serializable, and UserCredentialComparator orders instances by lastAccessTime.
 */
package com.dratelio.laptopagent.service;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class UserCredential implements Serializable {

    /**
     * Fixed serial version, so Java serialization does not derive one from the class shape.
     */
    private static final long serialVersionUID = -330020777942282283L;
    private String proxyHost;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private boolean isMachine;
    private long lastAccessTime;

    private String associateAccount;
    private String associatePass;

    public final String getProxyHost() {
        return proxyHost;
    }

    public final void setProxyHost(String host) {
        this.proxyHost = host;
    }

    public final String getProxyUsername() {
        return proxyUsername;
    }

    public final void setProxyUsername(String username) {
        this.proxyUsername = username;
    }

    public final String getProxyPassword() {
        return proxyPassword;
    }

    public final void setProxyPassword(String password) {
        this.proxyPassword = password;
    }

    public final boolean isMachine() {
        return isMachine;
    }

    public final void setMachine(boolean machine) {
        this.isMachine = machine;
    }

    public final long getLastAccessTime() {
        return lastAccessTime;
    }

    public final void setLastAccessTime(long accessTime) {
        this.lastAccessTime = accessTime;
    }

    public final String getAssociateAccount() {
        return associateAccount;
    }

    public final void setAssociateAccount(String account) {
        this.associateAccount = account;
    }

    public final String getAssociatePass() {
        return associatePass;
    }

    public final void setAssociatePass(String pass) {
        this.associatePass = pass;
    }

    @Override
    public final String toString() {
        return "UserCredential [proxyHost=" + proxyHost + ", proxyPort=" + proxyPort
                + ", proxyUsername=" + proxyUsername + ", proxyPassword=" + proxyPassword
                + ", isMachine=" + isMachine + ", lastAccessTime=" + lastAccessTime
                + ", associateAccount=" + associateAccount + ", associatePass=" + associatePass
                + "]";
    }

    /**
     * Returns null for a null object. proxyHost and proxyPort are required: getString and getInt
     * throw JSONException when either is missing, the trace is printed and null is returned. The
     * other keys use opt methods, so their absence leaves default values instead of failing.
     */
    public final static UserCredential fromJson(JSONObject obj) {
        if (obj == null)
            return null;
        UserCredential uc = new UserCredential();
        uc.setAssociateAccount(obj.optString("associateAccount"));
        uc.setAssociatePass(obj.optString("associatePass"));
        uc.setLastAccessTime(obj.optLong("lastAccessTime"));
        uc.setMachine(obj.optBoolean("isMachine"));
        try {
            uc.setProxyHost(obj.getString("proxyHost"));
            uc.setProxyPort(obj.getInt("proxyPort"));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        uc.setProxyPassword(obj.optString("proxyPassword"));
        uc.setProxyUsername(obj.optString("proxyUsername"));

        return uc;
    }

    /**
     * Returns null unless the host is non-empty and the port lies between 1 and 65534; port 0 or
     * 65535, for example, gives null. putOpt skips null values, so unset strings are left out,
     * while lastAccessTime and isMachine are always written.
     */
    public final static JSONObject toJson(UserCredential uc) {
        if (uc == null)
            return null;
        JSONObject obj = new JSONObject();
        try {
            if (uc.getProxyHost() == null || uc.getProxyHost().isEmpty())
                return null;
            obj.put("proxyHost", uc.getProxyHost());
            if (uc.getProxyPort() <= 0 || uc.getProxyPort() >= 65535)
                return null;
            obj.put("proxyPort", uc.getProxyPort());

            obj.putOpt("proxyUsername", uc.getProxyUsername());
            obj.putOpt("proxyPassword", uc.getProxyPassword());
            obj.putOpt("associateAccount", uc.getAssociateAccount());
            obj.putOpt("associatePass", uc.getAssociatePass());
            obj.putOpt("lastAccessTime", uc.getLastAccessTime());
            obj.putOpt("isMachine", uc.isMachine());

            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * A null credential means a direct connection; otherwise an HTTP proxy is built from host and
     * port. InetSocketAddress rejects ports outside 0 to 65535 with IllegalArgumentException and
     * tries to resolve the host name when constructed.
     */
    public final static Proxy toProxy(UserCredential uc){
    	if(uc == null){
    		return Proxy.NO_PROXY;
    	}
    	Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(uc.getProxyHost(),uc.getProxyPort()));
    	return proxy;
    }
    
    public final int getProxyPort() {
        return proxyPort;
    }

    public final void setProxyPort(int port) {
        proxyPort = port;
    }

}
