/*
 * Replaces the web filter's login check, logout and reply format for clients that send the session
 * id and system id as request headers. loginCheck returns null at once when either header is
 * missing or empty. SsoFilterTest expects that case to get the login-failed JSON. Otherwise
 * SsoTokenLoginHelper checks the token and fills a map with a renewed ticket, which is copied into
 * a response header. isJson makes every reply JSON.
 */
package com.aldarex.sso.core.filter;

import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.login.SsoTokenLoginHelper;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * token方式的过滤器：sessionId(以调用系统公钥RSA加密)与sysId取自header，结果均以JSON返回
 */
public class SXSsoTokenFilter extends SXSsoWebFilter {

	private static final long serialVersionUID = 5061637581286376428L;

	@Override
	protected SsoUser loginCheck(HttpServletRequest req, HttpServletResponse res) {
		String sessionId = req.getHeader(Conf.SSO_SESSIONID);
		String sysId = req.getHeader(Conf.SSO_CLIENT_SYSID);
		if (StringUtils.isEmptyStr(sessionId) || StringUtils.isEmptyStr(sysId)) {
			return null;
		}
		// This is an out parameter for the helper. It is read only after a user came back, to copy
		// the renewed ticket into the response.
		Map<String, String> sessionIdMap = new HashMap<String, String>();
		SsoUser ssoUser = SsoTokenLoginHelper.loginCheckForToken(sessionId, sysId, sessionIdMap);
		if (ssoUser != null) {
			// 续期后的ticket
			res.setHeader(Conf.SSO_NEWTICKET, sessionIdMap.get(Conf.SSO_NEWTICKET));
		}
		return ssoUser;
	}

	@Override
	protected void logout(HttpServletRequest req, HttpServletResponse res) {
		SsoTokenLoginHelper.logoutDecrypt(req.getHeader(Conf.SSO_SESSIONID), req.getHeader(Conf.SSO_CLIENT_SYSID));
	}

	@Override
	protected boolean isJson(HttpServletRequest req) {
		return true;
	}
}
