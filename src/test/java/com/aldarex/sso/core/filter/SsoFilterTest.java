/*
 * Builds SXClientSsoConfig with ApplicationContextRunner and fixed properties, then takes the
 * filter from its FilterRegistrationBean. It initialises the filter with the bean's init
 * parameters and drives it with mock requests and chains. A JDK HttpServer on a free port answers
 * the filter's /bizinfo calls. signIn writes a user and ticket into Redis so each test can see
 * both the pass-through and the refusal paths. Each test signs in under its own store key, such as
 * "webjob" or "tokenjob", so they do not share Redis entries.
 */
package com.aldarex.sso.core.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.conf.SXClientSsoConfig;
import com.aldarex.sso.core.exception.SXSsoException;
import com.aldarex.sso.core.login.SsoWebLoginHelper;
import com.aldarex.sso.core.store.SsoLoginStore;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.RSAUtil;
import com.aldarex.sso.core.util.WebUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.Cookie;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.ContextConsumer;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The filters as SXClientSsoConfig registers them, against the Redis at 127.0.0.1:6379 and an
 * in-test HTTP server that answers /bizinfo/* in place of the SSO server.
 */
class SsoFilterTest {
    /**
     * These are prefixes with no closing brace. Tests compare with startsWith, or append the rest
     * of the expected JSON. Both carry code 501.
     */
    private static final String LOGIN_FAIL = "{\"code\":501, \"msg\":\"登录已失效或超时，请重新登录.\"";
    private static final String LOGOUT = "{\"code\":501, \"msg\":\"登出成功\"";
    /**
     * Set once in BeforeAll and shared by every test, so all contexts point at the same server
     * URL.
     */
    private static HttpServer ssoServer;
    private static String serverUrl;

    @BeforeAll
    static void startSsoServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 means the system default.
        ssoServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        ssoServer.createContext("/bizinfo/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String path = exchange.getRequestURI().getPath();
            String answer = "";
            // The filter's request body is searched for "other.do". For example, a request to
            // /other.do gets "503", and webWithoutLogin expects that to throw SXSsoException.
            // Every other request gets "oa".
            if (path.endsWith("/getSysid")) {
                answer = body.contains("other.do") ? "503" : "oa";
            } else if (path.endsWith("/getEmpInfo")) {
                // The account carries password "pw", while assertOaAccount expects an empty
                // password in the active user.
                answer = "{\"userList\":[{\"userid\":\"u1\",\"username\":\"alice\",\"sysId\":\"oa\",\"password\":\"pw\",\"status\":\"1\"}]}";
            }
            byte[] bytes = answer.getBytes(UTF_8);
            // The length is counted in UTF-8 bytes, not characters, so it matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        ssoServer.start();
        // The real port is known only after binding, so the URL is built from the started server.
        serverUrl = "http://localhost:" + ssoServer.getAddress().getPort();
    }

    @AfterAll
    static void stopSsoServer() {
        ssoServer.stop(0);
    }

    private static void run(String enabled, String authType, ContextConsumer<AssertableApplicationContext> test) {
        new ApplicationContextRunner().withUserConfiguration(SXClientSsoConfig.class)
                .withPropertyValues("sso.client.enabled=" + enabled, "sso.client.server=" + serverUrl,
                        "sso.client.logout.path=/logout.do", "sso.client.excluded.paths=/public/**",
                        "sso.client.redis.address=127.0.0.1:6379", "sso.client.redis.auth=",
                        "sso.client.auth.type=" + authType, "sso.client.login.success.todo=",
                        "sso.client.service.suffix=*.do", "sso.client.sysid=")
                .run(test);
    }

    @SuppressWarnings("unchecked")
    private static FilterRegistrationBean<Filter> registration(AssertableApplicationContext context) {
        return context.getBean(FilterRegistrationBean.class);
    }

    private static Filter filter(AssertableApplicationContext context) throws Exception {
        FilterRegistrationBean<Filter> registration = registration(context);
        MockFilterConfig config = new MockFilterConfig();
        // Copies the registration's init parameters into a MockFilterConfig and calls init as a
        // servlet container would. The filter then runs with the same settings it would have when
        // deployed.
        registration.getInitParameters().forEach(config::addInitParameter);
        registration.getFilter().init(config);
        return registration.getFilter();
    }

    /**
     * Headers come as name, value pairs, so an odd count runs past the array.
     */
    private static MockHttpServletRequest request(String path, String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        // The MockHttpServletRequest constructor sets only the request URI and leaves the servlet
        // path empty. It is set here so path matching sees "/hello.do" and the like.
        request.setServletPath(path);
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    /**
     * The caller keeps the chain because MockFilterChain records the request only when the filter
     * passes it on. chain.getRequest() being non-null therefore means "let through".
     */
    private static MockHttpServletResponse doFilter(Filter filter, MockHttpServletRequest request, MockFilterChain chain) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    /** Signs alice in as the SSO server does and gives her session cookie. */
    private static Cookie signIn(String storeKey) {
        SsoUser user = new SsoUser();
        user.setUsername("alice");
        user.setUserid("u1");
        user.setVersion("1");
        user.setExpireMinite(SsoLoginStore.getRedisExpireMinite());
        JSONObject employeeInfo = new JSONObject();
        employeeInfo.put("userList", new JSONArray());
        Map<String, Object> plugininfo = new HashMap<String, Object>();
        plugininfo.put("employeeInfo", employeeInfo);
        user.setPlugininfo(plugininfo);
        MockHttpServletResponse response = new MockHttpServletResponse();
        SsoWebLoginHelper.login(new MockHttpServletRequest(), response, storeKey + "_1", user, "oa");
        // TicketTest shows that a ticket check passes only for ids registered with setTicket, so
        // the filter's check needs this step.
        WebUtil.setTicket(storeKey + "_1", null, "oa");
        return response.getCookie("sx_sso_sessionid");
    }

    private static void assertOaAccount(MockHttpServletRequest request, MockFilterChain chain) {
        // Non-null means the filter passed the request on to the chain.
        assertNotNull(chain.getRequest());
        SsoUser user = (SsoUser) request.getAttribute("sx_sso_user");
        // getActiveUser reads the entry for the user's own sysId. This passes only if the user
        // handed on has sysId "oa" and an account under it.
        assertEquals("alice", user.getActiveUser().get("username"));
        assertEquals("", user.getActiveUser().get("password"));
    }

    @Test
    void configChoosesFilter() {
        // The tests expect "yes" and "ON" both to enable the filter. The auth type picks the web
        // or token filter.
        run("yes", "web", context -> assertEquals(SXSsoWebFilter.class, registration(context).getFilter().getClass()));
        run("ON", "token", context -> assertEquals(SXSsoTokenFilter.class, registration(context).getFilter().getClass()));
        run("no", "token", context -> {
            // When disabled, the registration holds OtherFilter mapped to every path.
            assertEquals(OtherFilter.class, registration(context).getFilter().getClass());
            assertEquals(Collections.singleton("/*"), registration(context).getUrlPatterns());
        });
    }

    @Test
    void webLoginCheckThenLogout() {
        run("yes", "web", context -> {
            Filter filter = filter(context);
            Cookie cookie = signIn("webjob");
            MockHttpServletRequest page = request("/hello.do");
            // The cookie from signIn carries the plain id "webjob_1".
            page.setCookies(cookie);
            MockFilterChain chain = new MockFilterChain();
            doFilter(filter, page, chain);
            assertOaAccount(page, chain);

            MockHttpServletRequest logout = request("/logout.do");
            logout.setCookies(cookie);
            MockHttpServletResponse response = doFilter(filter, logout, new MockFilterChain());
            // Logout answers with JSON, deletes the browser cookie through maxAge 0 and removes
            // the user from Redis.
            assertTrue(response.getContentAsString().startsWith(LOGOUT));
            assertEquals(0, response.getCookie("sx_sso_sessionid").getMaxAge());
            assertNull(SsoLoginStore.getUser("webjob"));

            signIn("webjob");
            MockHttpServletRequest sealed = request("/logout.do");
            // The same logout also accepts the id sealed with the oa public key, so both cookie
            // forms reach the same store entry.
            sealed.setCookies(new Cookie("sx_sso_sessionid", RSAUtil.encrypt("webjob_1", AuthConfigFromDB.getInstance().getPublicRsaKey("oa"))));
            doFilter(filter, sealed, new MockFilterChain());
            assertNull(SsoLoginStore.getUser("webjob"));
        });
    }

    @Test
    void webWithoutLogin() {
        run("yes", "web", context -> {
            Filter filter = filter(context);
            MockFilterChain chain = new MockFilterChain();
            doFilter(filter, request("/public/page.do"), chain);
            assertNotNull(chain.getRequest());

            MockHttpServletResponse json = doFilter(filter, request("/hello.do", "Accept", "application/json"), new MockFilterChain());
            assertEquals(LOGIN_FAIL + ", \"ssoserver\":\"" + serverUrl + "/login?redirect_url=http%3A%2F%2Flocalhost%2Fhello.do\"}",
                    json.getContentAsString().trim());

            MockHttpServletRequest stale = request("/hello.do");
            // "gone_1" has the right form but nothing stored, so the filter redirects to login and
            // clears the cookie.
            stale.setCookies(new Cookie("sx_sso_sessionid", "gone_1"));
            MockHttpServletResponse page = doFilter(filter, stale, new MockFilterChain());
            assertEquals(serverUrl + "/login?redirect_url=http%3A%2F%2Flocalhost%2Fhello.do", page.getRedirectedUrl());
            assertEquals(0, page.getCookie("sx_sso_sessionid").getMaxAge());

            // The in-test server answers "503" for this path, and the filter then throws instead
            // of redirecting.
            assertThrows(SXSsoException.class, () -> doFilter(filter, request("/other.do"), new MockFilterChain()));
        });
    }

    @Test
    void tokenLoginCheckThenLogout() {
        run("yes", "token", context -> {
            Filter filter = filter(context);
            signIn("tokenjob");
            // The token filter takes the session id sealed with the system's public key, together
            // with the system id header.
            String token = RSAUtil.encrypt("tokenjob_1", AuthConfigFromDB.getInstance().getPublicRsaKey("oa"));
            MockHttpServletRequest page = request("/hello.do", "sx_sso_sessionid", token, "sx_client_sysid", "oa");
            MockFilterChain chain = new MockFilterChain();
            // A successful token check sends back a renewed ticket in the sso_newTicket header.
            assertNotNull(doFilter(filter, page, chain).getHeader("sso_newTicket"));
            assertOaAccount(page, chain);

            MockHttpServletResponse logout = doFilter(filter, request("/logout.do", "sx_sso_sessionid", token, "sx_client_sysid", "oa"), new MockFilterChain());
            assertTrue(logout.getContentAsString().startsWith(LOGOUT));
            // The same token fails after logout because its user is gone from the store.
            MockHttpServletResponse after = doFilter(filter, request("/hello.do", "sx_sso_sessionid", token, "sx_client_sysid", "oa"), new MockFilterChain());
            assertTrue(after.getContentAsString().startsWith(LOGIN_FAIL));
            // Without the sysid header, loginCheck returns null before any lookup.
            MockHttpServletResponse noSysId = doFilter(filter, request("/hello.do", "sx_sso_sessionid", token), new MockFilterChain());
            assertTrue(noSysId.getContentAsString().startsWith(LOGIN_FAIL));
        });
    }
}
