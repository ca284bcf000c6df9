/*
 * Holds one signed-in user as a Serializable bean with identity, a version, the system id of the
 * current use, expiry settings and plugin data. It also keeps a map of per-system accounts keyed
 * by sysId. getActiveUser joins the two by returning the account stored under the user's current
 * sysId, so setSysId decides which account callers see.
 */
package com.aldarex.sso.core.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录用户，以对象形式存放于redis
 */
public class SsoUser implements Serializable {
    /**
     * Objects written earlier with Java serialization read back only while this value stays the
     * same and the fields stay compatible. Changing it makes users already stored fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 42L;

    private String userid;
    private String username;
    private String version;
    private String sysId;
    private int expireMinite;		// 有效期，分钟
    private long expireFreshTime;	// 最近刷新时间，毫秒
    private Map<String, Object> plugininfo;
    // 各系统的当前登录账号，key为sysId
    private Map<String, Map<String, Object>> activeUsers = new HashMap<String, Map<String, Object>>();

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSysId() {
        return sysId;
    }

    public void setSysId(String sysId) {
        this.sysId = sysId;
    }

    public int getExpireMinite() {
        return expireMinite;
    }

    public void setExpireMinite(int expireMinite) {
        this.expireMinite = expireMinite;
    }

    public long getExpireFreshTime() {
        return expireFreshTime;
    }

    public void setExpireFreshTime(long expireFreshTime) {
        this.expireFreshTime = expireFreshTime;
    }

    public Map<String, Object> getPlugininfo() {
        return plugininfo;
    }

    public void setPlugininfo(Map<String, Object> plugininfo) {
        this.plugininfo = plugininfo;
    }

    /**
     * A second call with the same sysId replaces the earlier account. A null sysId is accepted as
     * a HashMap key.
     */
    public void addActiveUser(String sysId, Map<String, Object> activeUser) {
        activeUsers.put(sysId, activeUser);
    }

    /**
     * 当前sysId对应的登录账号，没有时为null
     */
    public Map<String, Object> getActiveUser() {
        return activeUsers.get(sysId);
    }

    /**
     * SsoLoginStoreTest expects SsoLoginStore.get to return exactly this text, so changing the
     * format changes that result.
     */
    @Override
    public String toString() {
        return "SsoUser{userid=" + userid + ", username=" + username + ", version=" + version + ", sysId=" + sysId
                + ", expireMinite=" + expireMinite + ", expireFreshTime=" + expireFreshTime + ", plugininfo="
                + plugininfo + ", activeUsers=" + activeUsers + "}";
    }
}
