/*
 * Keeps token-based SSO sessions in SsoLoginStore, keyed by the store key that SsoSessionIdHelper
 * parses from a session id. login writes a user and the logout variants remove it. loginCheck
 * reads the user back, verifies the session version, extends its freshness and returns a
 * per-system copy built by copySsoUserForSysId. loginCheckForToken handles RSA-encrypted ids,
 * decrypting with the private key configured for the sysId before delegating to the web helper and
 * the ticket check. getUsersWithSysIdByRemote fetches employee data from the SSO server over HTTP
 * POST.
 */
package com.aldarex.sso.core.login;

import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.conf.SXClientSsoConfig;
import com.aldarex.sso.core.exception.SXSsoException;
import com.aldarex.sso.core.store.SsoLoginStore;
import com.aldarex.sso.core.store.SsoSessionIdHelper;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.AppUtil;
import com.aldarex.sso.core.util.HttpRequestUtil;
import com.aldarex.sso.core.util.RSAUtil;
import com.aldarex.sso.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoTokenLoginHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(SsoTokenLoginHelper.class);

    /**
     * 前端页面 sessionId 登陆保存
     *
     * @param sessionId
     * @param ssoUser
     */
    public static void login(String sessionId, SsoUser ssoUser) {

        // An id from which no store key can be parsed is rejected loudly here, whereas logout and
        // loginCheck just return.
        String storeKey = SsoSessionIdHelper.parseStoreKey(sessionId);
        if (storeKey == null) {
            throw new RuntimeException("parseStoreKey Fail, sessionId:" + sessionId);
        }

        SsoLoginStore.put(storeKey, ssoUser);   // 保存当前登陆信息
    }

    /**
     * 解密session
     * @param sessionId
     * @param sysId
     */
    public static void logoutDecrypt(String sessionId,String sysId) {
        // A bad ciphertext or key only logs the sysId and returns, so nothing is removed from the
        // store.
        try {// 解密有可能报错，直接忽略
            sessionId=RSAUtil.decrypt(sessionId, AuthConfigFromDB.getInstance()
                    .getPrivateRsaKey(sysId));
        } catch (Exception e) {
            LOGGER.info("解密失败, sysId={}", sysId);
            return;
        }
        // The decrypted id goes through the same store-key parsing as a plain logout.
        logout(sessionId);
    }
    /**
     * 注销
     * @param sessionId
     */
    public static void logout(String sessionId) {
        // An unparseable id is treated as already logged out.
        String storeKey = SsoSessionIdHelper.parseStoreKey(sessionId);
        if (storeKey == null) {
            return;
        }
		SsoLoginStore.remove(storeKey);
    }

    /**
     * 从header获取sessionId并注销
     * @param request
     */
    public static void logout(HttpServletRequest request) {
		// The header value is used as sent, without the RSA decryption that logoutDecrypt applies.
		String headerSessionId = request.getHeader(Conf.SSO_SESSIONID);
		logout(headerSessionId);
	}

    /**
     * 登陆检测，登陆检测成功会延期ssologinStore中的expireFreshTime；
     * @param sessionId
     * @param sysId
     * @return
     */
    public static SsoUser loginCheck(String sessionId,String sysId,LoginCheckCallback callback) {

        String storeKey = SsoSessionIdHelper.parseStoreKey(sessionId);
        if (storeKey == null) {
            return null;
        }
        SsoUser ssoUser=SsoLoginStore.getUser(storeKey);

        if (ssoUser != null) {
            // The version embedded in the id must equal the stored user's version. A mismatch,
            // such as an id issued before a newer login, falls through to return null.
            String version = SsoSessionIdHelper.parseVersion(sessionId);
            boolean refresh = false;
            // The callback runs whenever a user is found, even if the version check then fails.
            if(callback!=null){
                callback.execute(ssoUser);
                refresh = true;
            }
            // session版本一致
            if (ssoUser.getVersion().equals(version)) {

                // 页面来源请求时需要刷session过期时间
                if (refresh) {
                    // When a callback was given, the freshness time is always reset and the user
                    // written back.
                    ssoUser.setExpireFreshTime(System.currentTimeMillis());
                    SsoLoginStore.put(storeKey, ssoUser);
                }
                // 如果满足一半时间就刷新
                else if ((System.currentTimeMillis() - ssoUser.getExpireFreshTime()) > (ssoUser.getExpireMinite() * 60*1000 / 2)) {
                    ssoUser.setExpireFreshTime(System.currentTimeMillis());
                    SsoLoginStore.put(storeKey, ssoUser);

                }

                // The sysId is set on the user object obtained from the store, before a separate
                // copy is built for the caller.
                ssoUser.setSysId(sysId);
                // 给实体添加 当前对应的sysid标识 获取当前应用sysId对应的用户数据并赋值；
                return copySsoUserForSysId(ssoUser, sysId);
            }
        }

        return null;
    }

    /**
     * 获取本sysId的activeUser中的用户信息并返回
     * @param ssoUser
     * @param sysId
     * @return
     */
    public static SsoUser copySsoUserForSysId(SsoUser ssoUser, String sysId) {
        // Without an activeUser map there is nothing system-specific to return, so the check
        // counts as failed.
        Map<String, Object> activeUser = ssoUser.getActiveUser();
        if (activeUser == null ) {
            LOGGER.warn("未获取到当前系统登录用户：{}",sysId);
            return null;
        }
        // The copy carries identity, version and lifetime only; the freshness time is not copied.
        SsoUser baseSsoUser = new SsoUser();
        baseSsoUser.setVersion(ssoUser.getVersion());
        baseSsoUser.setUsername(ssoUser.getUsername());
        baseSsoUser.setUserid(ssoUser.getUserid());
        baseSsoUser.setSysId(sysId);
        baseSsoUser.setExpireMinite(ssoUser.getExpireMinite());
        baseSsoUser.addActiveUser(sysId,activeUser);
        // The plugin map must hold a JSONObject under the employee key; if that entry is missing,
        // the next line throws NullPointerException.
        JSONObject employeeInfo = (JSONObject)ssoUser.getPlugininfo().get(Conf.OUM_KEY_PLUGIN_EMPLOYEE);
        JSONArray userArrInCache = employeeInfo.getJSONArray(Conf.OUM_KEY_USERLIST);
        if(userArrInCache!=null){
            JSONArray newUserArr=new JSONArray();
            for (Object activeUserBase : userArrInCache) {
                if(activeUserBase==null){
                    continue;
                }
                if(activeUserBase instanceof JSONObject){
                    JSONObject userMaybeNewObj = (JSONObject)activeUserBase;
                    // Password and status are blanked on every element before filtering, and these
                    // elements belong to the source user's plugin data.
                    userMaybeNewObj.element("password","");
                    userMaybeNewObj.element("status","");
                    String userSysId = userMaybeNewObj.getString("sysId");
                    // Only entries for this system survive: with list entries for sysIds A and B
                    // and sysId A, one entry is kept.
                    if(sysId.equals(userSysId)){
                        newUserArr.add(userMaybeNewObj);
                    }
                }else{
                    LOGGER.warn("activeUserBase object in json array is not JSONObject");
                }
            }
            LOGGER.info("return baseSsoUser arr : {}",newUserArr);
            // employeeInfo is the same object held in the source user's plugin map, so the
            // replaced list is also what ssoUser now carries.
            employeeInfo.put(Conf.OUM_KEY_USERLIST,newUserArr);
            Map<String,Object> plugins = new HashMap<String,Object>();
            plugins.put(Conf.OUM_KEY_PLUGIN_EMPLOYEE,employeeInfo);
            baseSsoUser.setPlugininfo(plugins);
            return baseSsoUser;
        }else {
            LOGGER.warn("no user arr found. - for active");
            return null;
        }
    }
    /**
     * Unlike loginCheck, this path expects an RSA-encrypted id and delegates the session lookup to
     * SsoWebLoginHelper.
     */
    public static SsoUser loginCheckForToken(String sessionId,String sysId,Map<String,String> sessionIdMap) {
        String sessionIdDecrypted = null;
        try {
            // 1、解密
            sessionIdDecrypted=RSAUtil.decrypt(sessionId, AuthConfigFromDB.getInstance().getPrivateRsaKey(sysId));
            // 2、刷新SsoUser中的用户信息
            SsoUser ssoUser = SsoWebLoginHelper.refreshSsoUserIfNecessary(sessionIdDecrypted, sysId);
            // If no user is found for the decrypted id, there is no login and the ticket is never
            // checked.
            if (ssoUser == null) {
                return null;
            }
            // 3、校验ticket
            if (!AppUtil.checkTicket(sessionId, sysId, sessionIdMap)) {
                LOGGER.warn("===>ticket check fail.");
                return null;
            }
            // 4、给实体添加 当前对应的sysid标识
            ssoUser.setSysId(sysId);
            // 5、返回当前对象
            return ssoUser;
        } catch (Exception e) {
            // Any failure here, including decryption, is wrapped in SXSsoException, unlike
            // logoutDecrypt, which swallows decryption errors.
            LOGGER.error("from sysid : {}", sysId);
            throw new SXSsoException("ssoweb loginCheck error.", e);
        }

    }

    /**
     * 获取用户缓存信息
     * @param username：用户名
     * @param sysId: 应用ID
     * @return:JSONObject
     */
    public static JSONObject getUsersWithSysIdByRemote(String username,String sysId) {
        // 1、服务相对路径
        String servicePath = "/bizinfo/getEmpInfo";
        // 2、认证中心地址
        String ssoServerAddr = AuthConfigFromDB.getInstance().getPropValue("sso.client.server");
        // 上述地址获取值为空，则获取全局配置
        if(StringUtils.isEmptyStr(ssoServerAddr)){
            // A blank database setting falls back to the globally configured server address.
            ssoServerAddr = SXClientSsoConfig.getGlobalSsoServer();
        }
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("username",username);
        params.put("sysId",sysId);
        String url =ssoServerAddr+servicePath;
        // The service receives username and sysId as POST parameters, and its raw response is
        // parsed as one JSON object.
        String result = HttpRequestUtil.sendRequestByPost(url, params);
        // 3、返回结果转JSONObject
        JSONObject empJSON = JSONObject.fromObject(result);
        LOGGER.info("[input param] sysId -> {}", sysId);
        LOGGER.info("getEmpInfo from sx-sso server : {}", result);
        return empJSON;
    }

}
