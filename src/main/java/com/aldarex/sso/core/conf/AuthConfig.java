/*
 * Supplies RSA key strings read from the classpath file auth.properties through PropertyUtil, and
 * all callers share the one instance returned by getInstance. The no-argument getters look up a
 * fixed default key and keep the result in an instance field. Once a non-empty value has been
 * found, later calls skip the file read. The getters that take a system id build a per-system key
 * name on every call. They throw SXSsoException when the id is empty or no value is configured,
 * instead of returning null.
 */
package com.aldarex.sso.core.conf;

import com.aldarex.sso.core.exception.SXSsoException;
import com.aldarex.sso.core.util.PropertyUtil;
import com.aldarex.sso.core.util.StringUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asymmetric encryption key configuration
 *
 */
public class AuthConfig {
    public static final Logger LOG = LoggerFactory.getLogger(AuthConfig.class);
    
    private String	publicRSAKeyDefault;
    private String	privateRSAKeyDefault;
    
    public static String sysId;
    
	private static final String CLASSPATH_AUTH = "auth.properties";
	
    private static AuthConfig instance = new AuthConfig();
    
    public static void init(String sysId) {
    	AuthConfig.sysId = sysId;
    }
	
	public static AuthConfig getInstance() {
		return instance;
	}
	
	/**
	 * get public RSA Key 
	 */
	public String getPublicRsaKey() {
		// A null or empty cached value triggers a fresh lookup, so a missing property is read
		// again on each call until one is present.
		if (publicRSAKeyDefault == null || publicRSAKeyDefault.length() == 0) {
			publicRSAKeyDefault = PropertyUtil.getProperty("com.aldarex.sanxiangsc.public.rsakey", CLASSPATH_AUTH);
		}
		return publicRSAKeyDefault;
	}
	
	public String getPublicRsaKey(String sysid) {
		String publicRSAKey = null;
		if (!StringUtils.isEmptyStr(sysid)) {
			// The key name is the default key name plus "." and the sys id lower-cased with
			// Locale.US, so "OA" reads "com.aldarex.sanxiangsc.public.rsakey.oa". Nothing is cached
			// here.
			publicRSAKey = PropertyUtil.getProperty("com.aldarex.sanxiangsc.public.rsakey." + sysid.toLowerCase(Locale.US), CLASSPATH_AUTH);
			if (StringUtils.isEmptyStr(publicRSAKey)) {
				throw new SXSsoException("get public rsa key by " + sysid + " not config. pls check.");
			}
		} else {
			throw new SXSsoException("invalid business sys id when get public rsa key.");
		}
		
		return publicRSAKey;
	}
	
	/**
	 * get private RSAKey
	 */
	public String getPrivateRsaKey() {
		if (privateRSAKeyDefault == null || privateRSAKeyDefault.length() == 0) {
			privateRSAKeyDefault = PropertyUtil.getProperty("com.aldarex.sanxiangsc.private.rsakey", CLASSPATH_AUTH);
		}
		return privateRSAKeyDefault;
	}
	
	/**
	 * This follows the same key-name rule as the public variant, with private in place of public,
	 * and nothing is cached here either.
	 */
	public String getPrivateRsaKey(String sysid) {
		String privateRSAKey = null;
		if (!StringUtils.isEmptyStr(sysid)) {
			privateRSAKey = PropertyUtil.getProperty("com.aldarex.sanxiangsc.private.rsakey." + sysid.toLowerCase(Locale.US), CLASSPATH_AUTH);
			if (StringUtils.isEmptyStr(privateRSAKey)) {
				throw new SXSsoException("get public rsa key by [" + sysid + "] not config. pls check.");
			}
		} else {
			throw new SXSsoException("invalid business sys id when get private rsa key.");
		}
		
		return privateRSAKey;
	}
	
	/**
	 * Reads any key from the same properties file, without caching and without an empty-value
	 * check.
	 */
	public String getPropValue(String key) {
		return PropertyUtil.getProperty(key, CLASSPATH_AUTH);
	}
}
