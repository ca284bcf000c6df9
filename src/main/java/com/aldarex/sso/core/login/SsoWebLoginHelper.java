/*
 * Manages SSO web login state for servlet requests. Login stores the user in SsoLoginStore under a
 * key parsed from the session id, then writes that id to a cookie, RSA-encrypted with the system's
 * public key when enabled. loginCheck reads the id from a request parameter or the cookie,
 * decrypts it with the system's private key, resolves the user through SsoTokenLoginHelper and
 * checks a ticket. Logout clears the stored entry and the cookie. The system id comes from
 * configuration or from a remote SSO server lookup by request URL, and remote employee user lists
 * are merged into the user's cached plugin info.
 */
package com.aldarex.sso.core.login;

import com.alipay.sofa.common.utils.StringUtil;
import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.conf.SXClientSsoConfig;
import com.aldarex.sso.core.exception.SXSsoException;
import com.aldarex.sso.core.store.SsoLoginStore;
import com.aldarex.sso.core.store.SsoSessionIdHelper;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.CookieUtil;
import com.aldarex.sso.core.util.HttpRequestUtil;
import com.aldarex.sso.core.util.RSAUtil;
import com.aldarex.sso.core.util.StringUtils;
import com.aldarex.sso.core.util.WebUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsoWebLoginHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(SsoWebLoginHelper.class);

	/**
	 * login
	 * 
	 * @param request
	 * @param response
	 * @param sessionId
	 * @param ssoUser
	 * @param sysId
	 */
	public static void login(HttpServletRequest request, HttpServletResponse response, String sessionId, SsoUser ssoUser,
			String sysId) {
		// data stored
		String storeKey = SsoSessionIdHelper.parseStoreKey(sessionId);
		// parseStoreKey yields null for an id it cannot parse; nothing is stored and no cookie is
		// written in that case.
		if (null == storeKey) {
			throw new SXSsoException("parseStoreKey Fail, sessionId:" + sessionId);
		}
		// The user is stored before encryption is attempted, so if encryption throws, the stored
		// entry remains but no cookie is set.
		SsoLoginStore.put(storeKey, ssoUser);
		// set cookie
		// 是否开启加密方式，保证数据加密传参
		String sessionIdEncrypted = sessionId;
		if (WebUtil.needEncryptOnSsoSessId()) {
			try {
				// loginCheck decrypts with the private key of the system it resolves from the
				// request URL, so sysId here must name that same system.
				sessionIdEncrypted = RSAUtil.encrypt(sessionId, AuthConfigFromDB.getInstance().getPublicRsaKey(sysId));
			} catch (Exception e) {
				throw new SXSsoException("set cookie sessionid error when login", e);
			}
		}
		CookieUtil.set(request, response, Conf.SSO_SESSIONID, sessionIdEncrypted, -1, true);
	}

	/**
	 * logout
	 * 
	 * @param request
	 * @param response
	 */
	public static void logout(HttpServletRequest request, HttpServletResponse response) {
		String cookieSessionId = CookieUtil.getValue(request, Conf.SSO_SESSIONID);
		// Without the cookie there is nothing to clear, so the store and cookie are both left
		// alone.
		if (null == cookieSessionId) {
			return;
		}
		// An encrypted cookie (see login) is decrypted with this system's private key and its login
		// removed, as the token logout does.
		if (StringUtils.checkEncrypt(cookieSessionId)) {
			SsoTokenLoginHelper.logoutDecrypt(cookieSessionId, assertAndGetSysIdByRemote(WebUtil.getPubServiceURL(request)));
		}
		// A null store key skips only the store removal; the cookie is still removed below.
		String storeKey = SsoSessionIdHelper.parseStoreKey(cookieSessionId);
		if (storeKey != null) {
			SsoLoginStore.remove(storeKey);
		}
		// remove SessionId
		CookieUtil.remove(request, response, Conf.SSO_SESSIONID);
	}

	/**
	 * login check
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	public static SsoUser loginCheck(HttpServletRequest request, HttpServletResponse response) {
		// get sessionId
		String sysUrl = WebUtil.getPubServiceURL(request);// 业务系统的请求路径（唯一标识）
		// Resolved outside the try, so a lookup failure propagates unwrapped, and sysId stays
		// available to the error log in the catch.
		String sysId = SsoWebLoginHelper.assertAndGetSysIdByRemote(sysUrl);
		LOGGER.info("\u901a\u8fc7\u8def\u5f84\u83b7\u53d6\u7684\u7cfb\u7edf\u6807\u8bc6\u4e3a:{}", sysId);
		try {
			// A URL parameter takes precedence over the cookie, and only the parameter value is
			// URL-decoded.
			String sessionId = request.getParameter(Conf.SSO_SESSIONID);// 支持使用url传参
			if (StringUtils.isEmptyStr(sessionId)) {
				sessionId = SsoWebLoginHelper.getSessionIdByCookie(request);
			} else {
				sessionId = WebUtil.decodeURL(sessionId);
			}
			if (StringUtil.isNotEmpty(sessionId)) {
				// Values that checkEncrypt does not flag are used as plain session ids.
				if (StringUtils.checkEncrypt(sessionId)) {
					sessionId = RSAUtil.decrypt(sessionId, AuthConfigFromDB.getInstance().getPrivateRsaKey(sysId));
				}
				SsoUser ssoUser = refreshSsoUserIfNecessary(sessionId, sysId);
				if (null != ssoUser) {
					// ticket check
					if (!WebUtil.checkTicket(request, response, null, sysId)) {
						LOGGER.info("===>ticket check fail.");
						return null;
					}

					ssoUser.setSysId(sysId);
					return ssoUser;
				}
			}

			// Reached when no session id was found or it resolved to no user.
			SsoWebLoginHelper.removeSessionIdByCookie(request, response);
			return null;
		} catch (Exception e) {
			LOGGER.error("ssoweb loginCheck error.from sysid : {}", sysId);
			throw new SXSsoException("ssoweb loginCheck error.", e);
		}

	}

	/**
	 * 用户登录检测
	 * 
	 * @param sessionId
	 * @param sysId
	 * @return
	 */
	public static SsoUser refreshSsoUserIfNecessary(String sessionId, String sysId) {
		LOGGER.info("refreshSsoUserIfNecessary...sysId={}", sysId);
		// An empty sysId returns null without consulting the token login check.
		if (StringUtils.isEmptyStr(sysId))
			return null;

		// 获取当前系统的用户，若获取不到则从远程获取
		return SsoTokenLoginHelper.loginCheck(sessionId, sysId, new LoginCheckCallback() {

			@Override
			public void execute(SsoUser ssoUser) {
				LOGGER.info("refreshSsoUserIfNecessary...LoginCheckCallback.execute()");
				// 设置当前的sysId
				ssoUser.setSysId(sysId);
				// 若无法获取当前sysId对应的系统账号，则经对应账号记录
				Map<String, Object> actUser = ssoUser.getActiveUser();
				// Only a user with no active user triggers the remote fetch, the merge into the
				// cache, and the active-user selection, in that order.
				if (actUser == null) {
					JSONObject empInfo = getUsersWithSysIdByRemote(ssoUser.getUsername(), sysId);
					JSONArray userArr = empInfo.getJSONArray(Conf.OUM_KEY_USERLIST);

					// 更新并添加user
					addNewUser(ssoUser, userArr);

					// 设置activeUser
					refreshActiveUser(ssoUser, userArr, sysId);
				}
			}
		});
	}

	/**
	 * Returns early if an active user is already set. Otherwise each element with a non-null
	 * username is passed to addActiveUser under sysId, with its password blanked. For example,
	 * given [{userid:"a",username:"x"},{userid:"b"}], only the first is added.
	 */
	private static void refreshActiveUser(SsoUser ssoUser, JSONArray userArr, String sysId) {
		// 初始化当前的
		if (ssoUser.getActiveUser() != null) {
			LOGGER.info("\u5f53\u524d\u7cfb\u7edf\u767b\u5f55\u7528\u6237\u5df2\u7ecf\u5b58\u5728sysId\uff1a{}", ssoUser.getSysId());
			return;
		}

		boolean flag = true;

		if (userArr != null) {
			for (int i = 0; i < userArr.size(); i++) {
				JSONObject userJson = userArr.getJSONObject(i);
				userJson.element("password", "");
				if (userJson.has("username") && userJson.getString("username") != null) {
					// 设置获取到一个
					ssoUser.addActiveUser(sysId, userJson);
					flag = false;
				}
			}
		}

		// flag is still true when the array is null or empty, or when no element has a username.
		if (flag) {// 未获取到则打印日志
			LOGGER.warn("\u83b7\u53d6\u5f53\u524d\u7cfb\u7edf\u767b\u5f55\u7528\u6237\u5931\u8d25sysId\uff1a{}", ssoUser.getSysId());
		}

	}

	private static void addNewUser(SsoUser ssoUser, JSONArray userArr) {
		// The plugin info must hold the employee JSONObject; otherwise the next line throws
		// NullPointerException.
		JSONObject employeeInfo = (JSONObject) ssoUser.getPlugininfo().get(Conf.OUM_KEY_PLUGIN_EMPLOYEE);
		// 获取当前缓存用户信息添加
		JSONArray userArrInCache = employeeInfo.getJSONArray(Conf.OUM_KEY_USERLIST);
		if (userArrInCache == null) {
			userArrInCache = new JSONArray();
			// Attaching the new array to employeeInfo makes the later addAll land in the cached
			// plugin info.
			employeeInfo.put(Conf.OUM_KEY_USERLIST, userArrInCache);
		}
		// 添加新接口获取的记录
		if (userArr != null) {
			// Incoming users are checked only against the cache, not against each other. With u1
			// cached and incoming [u1,u2,u2], both u2 entries are appended.
			JSONArray newUserArr = new JSONArray();
			for (Object userMaybeNew : userArr) {
				if (userMaybeNew == null)
					continue;
				if (userMaybeNew instanceof JSONObject) {
					JSONObject userMaybeNewObj = (JSONObject) userMaybeNew;
					// These are the same objects later passed to refreshActiveUser, so the blanked
					// fields carry over there.
					userMaybeNewObj.element("password", "");
					userMaybeNewObj.element("status", "");
					String userIdMaybeNew = userMaybeNewObj.getString("userid");
					boolean isExisted = false;
					// 检查是否存在
					for (Object user : userArrInCache) {
						JSONObject userObj = (JSONObject) user;
						String userId = userObj.getString("userid");
						if (StringUtils.checkStrEqual(userIdMaybeNew, userId)) {
							isExisted = true;
							break;
						}
					}
					// 若不存在则添加
					if (!isExisted) {
						newUserArr.add(userMaybeNewObj);
					}
				} else {
					LOGGER.warn("object in json array is not JSONObject");
				}
			}
			LOGGER.info("new user arr : {}", newUserArr);
			userArrInCache.addAll(newUserArr);
		} else {
			LOGGER.warn("no user arr found.");
		}

	}

	/********************** 远程访问接口相关开始 *********************************/
	/**
	 * 从sx-sso 后台获取系统标识
	 * 
	 * @param bizSysReqURL
	 * @return
	 */
	public static String assertAndGetSysIdByRemote(String bizSysReqURL) {
		// 单个接的情况，强制用配置文件中的，不检查
		if (!StringUtils.isEmptyStr(AuthConfigFromDB.sysId)) {
			// A configured sysId short-circuits the remote call, and bizSysReqURL is then ignored.
			return AuthConfigFromDB.sysId;
		}
		String servicePath = "/bizinfo/getSysid";
		// A per-system server address from the DB configuration wins, with the global server as
		// the fallback.
		String ssoServerAddr = AuthConfigFromDB.getInstance().getPropValue("sso.client.server");// 可能会配置业务系统单独的
		if (StringUtils.isEmptyStr(ssoServerAddr)) {
			ssoServerAddr = SXClientSsoConfig.getGlobalSsoServer();
		}

		Map<String, Object> params = new HashMap<>();
		LOGGER.info("\u8bf7\u6c42\u5b89\u5168\u8ba4\u8bc1getSysid\u63a5\u53e3 : bizSysReqURL-{}", bizSysReqURL);
		params.put("bizReqUrl", bizSysReqURL);
		String url = ssoServerAddr + servicePath;
		String result = HttpRequestUtil.sendRequestByPost(url, params);
		// Only an empty body or the literal "503" counts as failure; any other body is returned as
		// the sysId.
		if (StringUtils.isEmptyStr(result) || "503".equals(result)) {
			throw new SXSsoException("invalid req url. pls check.");
		}
		LOGGER.info("from sx-sso server : {}", result);
		return result;

	}

	/**
	 * 连接到sx-sso服务获取前端地址
	 * 
	 * @param bizSysReqURL
	 * @return
	 */
	public static String assertAndGetFrontURLByRemote(String bizSysReqURL) {
		// A null id keeps the id parameter out of the request.
		return assertAndGetFrontURLByRemote(bizSysReqURL, null);
	}

	/**
	 * 连接到sx-sso服务获取前端地址
	 * 
	 * @param bizSysReqURL
	 * @param id
	 * @return
	 */
	public static String assertAndGetFrontURLByRemote(String bizSysReqURL, String id) {
		String servicePath = "/bizinfo/getFrontURL";

		// Always uses the global server, unlike the sysId lookup, which may use a per-system
		// address.
		String ssoServerAddr = SXClientSsoConfig.getGlobalSsoServer();

		Map<String, Object> params = new HashMap<>();
		params.put("bizReqUrl", bizSysReqURL);
		if (!StringUtils.isEmptyStr(id)) {
			params.put("id", id);
		}
		String url = ssoServerAddr + servicePath;
		String result = HttpRequestUtil.sendRequestByPost(url, params);
		LOGGER.info("from sx-sso server : {}", result);

		// The body is returned as received, with no emptiness check.
		return result;
	}

	/**
	 * 连接到sx-sso服务获取用户信息
	 * 
	 * @param username
	 * @param sysId
	 * @return
	 */

	public static JSONObject getUsersWithSysIdByRemote(String username, String sysId) {
		String servicePath = "/bizinfo/getEmpInfo";// 根据sysid获取基于username的相关信息
		String ssoServerAddr =  SXClientSsoConfig.getGlobalSsoServer();
		Map<String, Object> params = new HashMap<>();
		params.put("username", username);
		params.put("sysId", sysId);
		String url = ssoServerAddr + servicePath;
		LOGGER.info("[input param] url: {},username:{},sysId:{}", url, username, sysId);
		String result = HttpRequestUtil.sendRequestByPost(url, params);
		LOGGER.info("getEmpInfo from sx-sso server : {}", result);
		// The body must be JSON object text for fromObject to parse it.
		return JSONObject.fromObject(result);
	}

	/*********************** 远程访问接口相关结束 *********************************/

	public static void removeSessionIdByCookie(HttpServletRequest request, HttpServletResponse response) {
		// remove cookie
		CookieUtil.remove(request, response, Conf.SSO_SESSIONID);
	}

	/**
	 * Returns the raw cookie value, which may still be encrypted; loginCheck decrypts it.
	 */
	public static String getSessionIdByCookie(HttpServletRequest request) {
		return CookieUtil.getValue(request, Conf.SSO_SESSIONID);
	}
}
