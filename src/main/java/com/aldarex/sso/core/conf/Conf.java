/*
 * Holds the shared constants of the single sign-on client: request and session parameter names,
 * login and logout paths, fixed result objects, the session lifetime and client-type names.
 * Nothing here is computed, and every member is a static final value.
 */
package com.aldarex.sso.core.conf;

import com.aldarex.sso.core.entity.ReturnT;

/**
 * sso回话session
 */
public class Conf {
	//单点服务端生成的令牌
	public static final String SSO_SESSIONID = "sx_sso_sessionid";
	//系统业务id，用以代表具体的发起请求的系统，配合RSA密文是为了识别具体请求来自哪个系统
	public static final String SSO_CLIENT_SYSID = "sx_client_sysid";
	//get session check
	public static final String SSO_SESSIONID_CHECK = "sx_sso_sessionid_check";
	public static final String REDIRECT_URL = "redirect_url";	// 单点地址
	public static final String SSO_USER = "sx_sso_user";
	/**
	 * SSO_SERVER, SSO_LOGOUT_PATH, SSO_EXCLUDED_PATHS and SSO_SUC_TOGO are used as filter
	 * init-parameter names in SXClientSsoConfig.
	 */
	public static final String SSO_SERVER = "sso_server";
	public static final String SSO_LOGIN = "/login";
	public static final String SSO_LOGOUT = "/logout";
	public static final String SSO_LOGOUT_PATH = "SSO_LOGOUT_PATH";
	public static final String SSO_EXCLUDED_PATHS = "SSO_EXCLUDED_PATHS";
	public static final String SSO_SUC_TOGO = "successToGo";
	/**
	 * Both fixed results carry code 501, so only their message text tells the failed-login case
	 * from the logged-out case.
	 */
	public static final ReturnT<String> SSO_LOGIN_FAIL_RESULT = new ReturnT<String>(501, "登录已失效或超时，请重新登录.");
	public static final ReturnT<String> SSO_LOGIN_OUT_RESULT = new ReturnT<String>(501, "登出成功");

	public static final String AES_RULE_STR = "abcxyz";		//aes密码校验
	public static final String SSO_RANDOMCODE = "ticket";	// 单点登录业务参数
	public static final String SSO_SESSIONID_DYN_SUFFIX = "_token";	//两种登录方式，session和token的各自区分
	public static final int SSO_SESSION_TIME = 1800;		//sso server 的session有效期，defalut 30min
	public static final String SYS_ID = "SSO";	//系统ID，可自定义，也可以与业务相关
	public static final String SSO_NEWTICKET = "sso_newTicket";	//登录时续期TOKEN
	public static final String OUM_KEY_USERLIST = "userList";		//企业集成时，异步获取用户信息时的key
	public static final String OUM_KEY_PLUGIN_EMPLOYEE = "employeeInfo";	//企业集成时，获取登录用户信息的key，如果已有其他信息在session中，需要调整。
	public static final String SSO_PC = "SSOPC";
	public static final String SSO_PHONE = "SSOPHONE";
	public static final String SSO_IPAD = "SSOIPAD";
	public static final String SSO_DINGTALK = "SSODINGTALK";
}
