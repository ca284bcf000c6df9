/*
 * Supplies RSA key strings from one of two sources, chosen by the static USE_DB_CONFIG flag: the
 * static channelMap set through setChannelMap, or the classpath file auth.properties read through
 * PropertyUtil. All callers share the instance returned by getInstance. Default keys are cached in
 * instance fields once non-empty, while per-system keys are looked up on every call. A missing or
 * empty per-system value raises SXSsoException. When the flag is true, setChannelMap has to run
 * before any key getter, because the map is read without a null check.
 */
package com.aldarex.sso.core.conf;

import com.aldarex.sso.core.exception.SXSsoException;
import com.aldarex.sso.core.util.PropertyUtil;
import com.aldarex.sso.core.util.StringUtils;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 非对称加密校验配置
 */
public class AuthConfigFromDB {
    public static final Logger LOG = LoggerFactory.getLogger(AuthConfigFromDB.class);
    
    private String	publicRSAKeyDefault;
    private String	privateRSAKeyDefault;
    
    public static String sysId;
    
	private static final String CLASSPATH_AUTH = "auth.properties";
	
	private static Map<String, String> channelMap;
	
    private static AuthConfigFromDB instance = new AuthConfigFromDB();
    
    /**
     * The flag is read on every uncached lookup. Changing it switches the source of later
     * per-system lookups but not of a default key that is already cached.
     */
    public static boolean USE_DB_CONFIG = false;
    
    public static void init(String sysId) {
    	AuthConfigFromDB.sysId = sysId;
    }
    
    public static void setChannelMap(Map<String, String> channelMap) {
    	AuthConfigFromDB.channelMap = channelMap;
    }
	
	public static AuthConfigFromDB getInstance() {
		return instance;
	}
	
	/**
	 * 获取应用内默认的公钥
	 */
	public String getPublicRsaKey() {
		if (publicRSAKeyDefault == null || publicRSAKeyDefault.length() == 0) {
			if (USE_DB_CONFIG) {
				publicRSAKeyDefault = channelMap.get("rsakeyPublic");
			} else {
				publicRSAKeyDefault = PropertyUtil.getProperty("com.aldarex.sanxiangsc.public.rsakey", CLASSPATH_AUTH);
			}
		}
		return publicRSAKeyDefault;
	}
	
	/**
	 * 按照系统id号获取系统相关的已分配的应用公钥
	 */
	public String getPublicRsaKey(String sysid) {
		String publicRSAKey = null;
		if (!StringUtils.isEmptyStr(sysid)) {
			if (USE_DB_CONFIG) {
				// In map mode the key is the id lower-cased with Locale.US plus a suffix, so sysid
				// "OA" reads "oaPublic" here and "oaPrivate" in the private getter.
				publicRSAKey = channelMap.get(sysid.toLowerCase(Locale.US) + "Public");
			} else {
				publicRSAKey = PropertyUtil.getProperty("com.aldarex.sanxiangsc.public.rsakey." + sysid.toLowerCase(Locale.US), CLASSPATH_AUTH);
			}
			
			if (StringUtils.isEmptyStr(publicRSAKey)) {
				throw new SXSsoException("get public rsa key by " + sysid + " not config. pls check.");
			}
		} else {
			throw new SXSsoException("invalid business sys id when get public rsa key.");
		}
		
		return publicRSAKey;
	}
	
	/**
	 * 获取应用默认私钥
	 */
	public String getPrivateRsaKey() {
		if (privateRSAKeyDefault == null || privateRSAKeyDefault.length() == 0) {
			if (USE_DB_CONFIG) {
				privateRSAKeyDefault = channelMap.get("rsakeyPrivate");
			} else {
				privateRSAKeyDefault = PropertyUtil.getProperty("com.aldarex.sanxiangsc.private.rsakey", CLASSPATH_AUTH);
			}
		}
		return privateRSAKeyDefault;
	}
	
	/**
	 * 按照系统id号获取系统相关的已分配的应用私钥
	 */
	public String getPrivateRsaKey(String sysid) {
		String privateRSAKey = null;
		if (!StringUtils.isEmptyStr(sysid)) {
			if (USE_DB_CONFIG) {
				privateRSAKey = channelMap.get(sysid.toLowerCase(Locale.US) + "Private");
			} else {
				privateRSAKey = PropertyUtil.getProperty("com.aldarex.sanxiangsc.private.rsakey." + sysid.toLowerCase(Locale.US), CLASSPATH_AUTH);
			}
			
			if (StringUtils.isEmptyStr(privateRSAKey)) {
				throw new SXSsoException("get public rsa key by [" + sysid + "] not config. pls check.");
			}
		} else {
			throw new SXSsoException("invalid business sys id when get private rsa key.");
		}
		
		return privateRSAKey;
	}
	
	/**
	 * 获取常量(内部用)
	 */
	public String getPropValue(String key) {
		// Always reads the properties file, even when USE_DB_CONFIG is true.
		return PropertyUtil.getProperty(key, CLASSPATH_AUTH);
	}
}
