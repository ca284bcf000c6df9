package com.aldarex.sso.core.store;

import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.JedisUtil;

/**
 * 登入态
 * 
 */
public class SsoLoginStore {

	private static int redisExpireMinite = 30;// 默认30分钟
	
	/**
	 * set expire minite
	 */
	public static void setRedisExpireMinite(int redisExpireMinite) {
		// 要求设置最小限制
		if (redisExpireMinite < 30) {
			// Values below 30 are raised to 30; for example, 10 becomes 30 and 45 stays 45.
			redisExpireMinite = 30;
		}
		SsoLoginStore.redisExpireMinite = redisExpireMinite;
	}
	/**
	 * get expire minite
	 * @return
	 */
	public static int getRedisExpireMinite() {
		return redisExpireMinite;
	}
	
	/**
	 * 获得对象
	 * @return
	 */
	public static SsoUser getUser(String storeKey) {
		String redisKey = redisKey(storeKey);
		// The object copy lives under the same key plus ":userObj". A missing entry yields null.
		Object objectValue = JedisUtil.getObjectValue(redisKey + ":userObj");
		if (objectValue!=null) {
			return (SsoUser) objectValue;
		}
		return null;
	}

	/**
	 * get storeKey
	 * 
	 * @param storeKey
	 * @return
	 */
	public static String get(String storeKey) {
		String redisKey = redisKey(storeKey);
		return JedisUtil.getStringValue(redisKey);
	}

	/**
	 * remove storeKey
	 * 
	 * @param storeKey
	 */
	public static void remove(String storeKey) {
		String redisKey = redisKey(storeKey);
		JedisUtil.del(redisKey);
		//删除用户缓存
		JedisUtil.del(redisKey+ ":userObj");
	}

	/**
	 * set storeKey 放对象
	 * 
	 * @param storeKey
	 * @param ssoUser
	 */
	public static void put(String storeKey, SsoUser ssoUser) {
		// redisKey
		String redisKey = redisKey(storeKey);
		
		//缓存字符串
		JedisUtil.setStringValue(redisKey, ssoUser.toString(), redisExpireMinite * 60);
		//缓存对象
		JedisUtil.setObjectValue(redisKey+":userObj", ssoUser, redisExpireMinite * 60);
	}

	/**
	 * redis key
	 * 
	 * @param sessionId
	 * @return
	 */
	private static String redisKey(String sessionId) {
		// For session id "abc" the key is "sx_sso_sessionid:abc". The object entry appends
		// ":userObj".
		return Conf.SSO_SESSIONID.concat(":").concat(sessionId);
	}

}
