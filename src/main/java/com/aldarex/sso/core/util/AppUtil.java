/*
 * Static helpers for SSO interface calls: checking an RSA-encrypted ticket against the copy held
 * in Redis, finding the client IP from proxy headers, and double URL encoding and decoding. A
 * passing ticket check hands the plain ticket to WebUtil.setTicket, which rewrites the Redis
 * entry, and the new ciphertext goes back to the caller through the supplied map.
 */
package com.aldarex.sso.core.util;

import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.exception.SXSsoException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

public final class AppUtil {

    private static final Logger LOG = LoggerFactory.getLogger(AppUtil.class);

    /**
     * 验证接口请求的ticket是否合法
     *
     * @param token
     * @param sysId
     * @param resultMap
     * @return
     */
    public static boolean checkTicket(String token, String sysId, Map<String, String> resultMap) {
        String ticketOri = null;
        try {
            // The token must have been encrypted with the calling system's public key; any decrypt
            // failure lands in the catch below and is rethrown wrapped.
            ticketOri = RSAUtil.decrypt(token, AuthConfigFromDB.getInstance().getPrivateRsaKey(sysId));
            boolean flag = false;
            if (!StringUtils.isEmptyStr(ticketOri)) {
                // Plain tickets longer than 100 characters are rejected before the Redis lookup;
                // the exception is caught below and surfaces as "check ticket error".
                if (!StringUtils.isEmptyStr(ticketOri) && ticketOri.length() > 100) {
                    throw new SXSsoException("ticket length more than 100.");
                }
                // The Redis key is the SSO_RANDOMCODE prefix plus the plain ticket, and its value
                // is that ticket encrypted with the key fetched without a system id, so decrypting
                // it must reproduce the key's suffix; a missing or expired entry leaves the result
                // false.
                String ticket = JedisUtil.getStringValue(Conf.SSO_RANDOMCODE + ticketOri);
                if (!StringUtils.isEmptyStr(ticket)) {
                    ticket = RSAUtil.decrypt(ticket, AuthConfigFromDB.getInstance().getPrivateRsaKey());
                }
                flag = (ticket != null && StringUtils.checkStrEqual(ticket, ticketOri));
                if (flag && !StringUtils.isEmptyStr(ticketOri)) {
                    // On success setTicket rewrites the entry and restarts its expiry; the caller
                    // reads the fresh ciphertext from resultMap under SSO_NEWTICKET.
                    String newTicket = WebUtil.setTicket(ticket, null, sysId);
                    resultMap.put(Conf.SSO_NEWTICKET, newTicket);
                }
            }
            return flag;
        } catch (Exception e) {
            LOG.error("check ticket error. check sysid : {}, ticket:{}", sysId, ticketOri, e);
            throw new SXSsoException("check ticket error.", e);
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
        if (ip != null && !ip.isEmpty() && !"unKnown".equalsIgnoreCase(ip)) {
            return ip;
        }
        return request.getRemoteAddr();
    }

    public static String encodeURL(String url) {
        try {
            if (url == null) return url;
            // Encodes twice, e.g. "a b" becomes "a+b" and then "a%2Bb".
            return URLEncoder.encode(URLEncoder.encode(url, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SXSsoException("encodeURL error...");
        }
    }

    public static String decodeURL(String url) {
        try {
            if (url == null) return url;
            // Decodes twice, but a space in the result switches to a single decode: "a%2Bb"
            // double-decodes to "a b", so "a+b" is returned, while "a%252Bb" double-decodes to
            // "a+b" and is returned as is.
            String str = URLDecoder.decode(URLDecoder.decode(url, "UTF-8"), "UTF-8");
            if (str != null && str.indexOf(" ") != -1) {
                return URLDecoder.decode(url, "UTF-8");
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

    public static boolean needEncryptOnSsoSessId() {
        return false;
    }
}
