package com.aldarex.ssostub;

import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.login.SsoWebLoginHelper;
import com.aldarex.sso.core.store.SsoLoginStore;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.JedisUtil;
import com.aldarex.sso.core.util.RSAUtil;
import com.aldarex.sso.core.util.StringUtils;
import com.aldarex.sso.core.util.WebUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SSO server stand-in, not the real central SSO server: signs a user in by name alone (no
 * password) into the same Redis with the same auth.properties, and answers /bizinfo from the
 * table in systems.properties. For trying the library and its example.
 */
@SpringBootApplication
@RestController
public class SsoServerStub {
    private final Properties systems;

    public SsoServerStub(@Value("${sso.redis.address}") String redisAddress) throws IOException {
        JedisUtil.init(redisAddress, "");
        systems = PropertiesLoaderUtils.loadAllProperties("systems.properties");
    }

    public static void main(String[] args) {
        SpringApplication.run(SsoServerStub.class, args);
    }

    /**
     * HttpRequestUtil encodes GET values twice; POST values arrive plain.
     */
    private static String param(HttpServletRequest request, String name) {
        return WebUtil.decodeURL(request.getParameter(name));
    }

    /**
     * The system whose URL the request URL starts with, or null.
     */
    private String sysIdOf(String bizReqUrl) {
        for (String sysId : systems.stringPropertyNames()) {
            if (!sysId.contains(".") && bizReqUrl != null && bizReqUrl.startsWith(systems.getProperty(sysId))) {
                return sysId;
            }
        }
        return null;
    }

    @RequestMapping("/login")
    public void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = request.getParameter("username");
        String redirectUrl = request.getParameter(Conf.REDIRECT_URL);
        if (StringUtils.isEmptyStr(username)) {
            response.setContentType("text/html;charset=utf-8");
            response.getWriter().println("<form method=\"post\" action=\"/login\">user name <input name=\"username\">"
                    + "<input type=\"hidden\" name=\"redirect_url\" value=\""
                    + WebUtil.escapeHtml(redirectUrl == null ? "" : redirectUrl) + "\"><button>sign in</button></form>");
            return;
        }
        String sysId = StringUtils.isEmptyStr(redirectUrl) ? request.getParameter("sysId") : sysIdOf(redirectUrl);
        String sessionId = UUID.randomUUID().toString().replace("-", "") + "_1";
        SsoUser user = new SsoUser();
        user.setUsername(username);
        user.setUserid(username);
        user.setVersion("1");
        user.setExpireMinite(SsoLoginStore.getRedisExpireMinite());
        user.setExpireFreshTime(System.currentTimeMillis());
        JSONObject employeeInfo = new JSONObject();
        employeeInfo.put(Conf.OUM_KEY_USERLIST, new JSONArray());
        Map<String, Object> plugininfo = new HashMap<String, Object>();
        plugininfo.put(Conf.OUM_KEY_PLUGIN_EMPLOYEE, employeeInfo);
        user.setPlugininfo(plugininfo);
        SsoWebLoginHelper.login(request, response, sessionId, user, sysId);
        WebUtil.setTicket(sessionId, null, sysId);

        if (!StringUtils.isEmptyStr(redirectUrl)) {
            response.sendRedirect(redirectUrl + (redirectUrl.contains("?") ? "&" : "?") + Conf.SSO_SESSIONID + "=" + sessionId);
            return;
        }
        // no page to go back to: the id, and for the token filter the id sealed with the system's key
        JSONObject answer = new JSONObject();
        answer.put("sessionId", sessionId);
        if (!StringUtils.isEmptyStr(sysId)) {
            answer.put("token", RSAUtil.encrypt(sessionId, AuthConfigFromDB.getInstance().getPublicRsaKey(sysId)));
        }
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().println(answer);
    }

    @RequestMapping("/bizinfo/getSysid")
    public String getSysid(HttpServletRequest request) {
        String sysId = sysIdOf(param(request, "bizReqUrl"));
        return sysId == null ? "503" : sysId;
    }

    @RequestMapping("/bizinfo/getFrontURL")
    public String getFrontURL(HttpServletRequest request) {
        String sysId = sysIdOf(param(request, "bizReqUrl"));
        return sysId == null ? "" : systems.getProperty(sysId + ".front", "");
    }

    @RequestMapping("/bizinfo/getEmpInfo")
    public String getEmpInfo(HttpServletRequest request) {
        String username = param(request, "username");
        String sysId = param(request, "sysId");
        JSONObject account = new JSONObject();
        account.put("userid", sysId + "_" + username);
        account.put("username", username);
        account.put("sysId", sysId);
        account.put("password", "");
        account.put("status", "1");
        JSONArray userList = new JSONArray();
        userList.add(account);
        JSONObject answer = new JSONObject();
        answer.put(Conf.OUM_KEY_USERLIST, userList);
        return answer.toString();
    }
}
