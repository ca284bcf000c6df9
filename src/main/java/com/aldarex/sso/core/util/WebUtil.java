/*
 * Handles the browser-side SSO ticket. checkTicket takes the ticket from a request parameter or a
 * cookie and compares it with the RSA-encrypted copy in Redis. On success it renews the entry
 * through setTicket and puts the new ciphertext in a cookie. setTicket writes the Redis entry that
 * both this class and AppUtil.checkTicket read, and the remaining methods repeat AppUtil's IP and
 * URL helpers.
 */
package com.aldarex.sso.core.util;

import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.exception.SXSsoException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

public final class WebUtil {

    private static final Logger LOG = LoggerFactory.getLogger(WebUtil.class);

    /**
     * 验证前台的ticket是否合法
     *
     * @param request
     * @param response
     * @param token
     * @param sysId
     * @return
     */
    public static boolean checkTicket(HttpServletRequest request, HttpServletResponse response, String token, String sysId) {
    	String ticketFront = null;
        try {
            // The request parameter takes precedence over the cookie, and only the parameter value
            // is passed through decodeURL.
            ticketFront = request.getParameter(Conf.SSO_SESSIONID);
            String ticketEncrypted = null;
            if (StringUtils.isEmptyStr(ticketFront)) {
                ticketFront = CookieUtil.getValue(request, Conf.SSO_SESSIONID);
                if (StringUtils.isEmptyStr(ticketFront)) {
					LOG.info("获取令牌sx_sso_sessionid为空");
					return false;
				}
                //验证中心密匙加密
                ticketEncrypted = RSAUtil.encrypt(ticketFront, AuthConfigFromDB.getInstance().getPublicRsaKey(sysId));
            } else {
            	ticketFront = WebUtil.decodeURL(ticketFront);
            	//验证中心密匙加密
            	ticketEncrypted = RSAUtil.encrypt(ticketFront, AuthConfigFromDB.getInstance().getPublicRsaKey(sysId));
			}
            boolean flag = false;
            if (!StringUtils.isEmptyStr(ticketFront)) {
                // More than 100 characters throws here; the catch below turns it into a wrapped
                // "check ticket error".
                if (!StringUtils.isEmptyStr(ticketFront) && ticketFront.length() > 100) {
                    throw new SXSsoException("ticket length more than 100.");
                }
                // The Redis value is the ticket encrypted with the key fetched without a system
                // id, so its private key must decrypt it back to the lookup suffix; an absent or
                // expired entry leaves ticket null and flag false.
                String ticket = JedisUtil.getStringValue(Conf.SSO_RANDOMCODE + ticketFront);
                if (!StringUtils.isEmptyStr(ticket)) {
                    ticket = RSAUtil.decrypt(ticket, AuthConfigFromDB.getInstance().getPrivateRsaKey());
                }
                flag = ticket != null && StringUtils.checkStrEqual(ticket, ticketFront);
                if (flag && !StringUtils.isEmptyStr(ticketEncrypted)) {
                    String newTicket = WebUtil.setTicket(ticket, null, sysId);
                    // The renewed ciphertext is written to a cookie named SSO_RANDOMCODE with max
                    // age -1, not to the SSO_SESSIONID cookie read above.
                    CookieUtil.set(request, response, Conf.SSO_RANDOMCODE, newTicket, -1, true);
                }
            }
            return flag;
        } catch (Exception e) {
            LOG.error("check ticket error. check sysid : {}, ticket:{}",sysId, ticketFront, e);
            throw new SXSsoException("check ticket error.", e);
        }
    }

    /**
     * 向服务器中写入ticket，并返回客户端ticket
     *
     * @param token  ticket
     * @param ticket
     * @param sysId
     * @return
     */
    public static String setTicket(String token, String ticket, String sysId) {
        try {
            //验证中心密匙加密
            String ticketEncry = RSAUtil.encrypt(token, AuthConfigFromDB.getInstance().getPublicRsaKey());
            JedisUtil.setStringValue(Conf.SSO_RANDOMCODE + token, ticketEncry, Conf.SSO_SESSION_TIME);
            return ticketEncry;
        } catch (Exception e) {
            throw new SXSsoException("set ticket error.", e);
        }
    }

    /**
     * 获取请求的ip
     *
     * @param request
     * @return
     */
    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // X-Real-IP is used only when X-Forwarded-For is missing, empty or "unknown"; otherwise
        // the first comma-separated entry is returned untrimmed.
        if (ip == null || ip.isEmpty() || "unKnown".equalsIgnoreCase(ip)) {
		    ip = request.getHeader("X-Real-IP");
        } else {
			int index = ip.indexOf(",");
			if (index != -1) {
			    return ip.substring(0, index);
			} else {
			    return ip;
			}
		}
	    if (ip == null || ip.isEmpty() || "unKnown".equalsIgnoreCase(ip)) {
			return request.getRemoteAddr();
	    }
	    return ip;
    }


    public static String encodeURL(String url) {
        try {
            if(url == null) return url;
            // Two passes, so "a/b" becomes "a%2Fb" and then "a%252Fb".
            return URLEncoder.encode(URLEncoder.encode(url, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SXSsoException("encodeURL error...");
        }
    }


    public static String decodeURL(String url) {
        try {
            if(url == null) return url;
            // The fallback checks only the decoded result, so a twice-encoded space "%2520" also
            // contains a space after two decodes and comes back as "%20".
            String str = URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8");
            if(str != null && str.indexOf(" ") != -1) {
                return  URLDecoder.decode(url, "UTF-8");
            }
            return str;
        } catch (UnsupportedEncodingException e) {
            throw new SXSsoException("encodeURL error...");
        }
    }

    public static String escapeHtml(String htmlStr) {
        return HtmlUtils.htmlEscape(htmlStr);
    }

    public static String getPubServiceURL(HttpServletRequest req) {
        return req.getRequestURL().toString();
    }

    /**
     * 是否需要对客户端的登录信息进行加密
     *
     * @return
     */
    public static boolean needEncryptOnSsoSessId() {
        return false;
    }
}
