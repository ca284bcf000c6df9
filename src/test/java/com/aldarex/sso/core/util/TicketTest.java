/*
 * Checks both ticket paths against one ticket that BeforeAll registers for sysId "oa".
 * WebUtil.checkTicket reads the id from the sx_sso_sessionid cookie. AppUtil.checkTicket takes it
 * sealed with the oa public key. AfterAll deletes the Redis key "ticket" + ID and closes the pool.
 */
package com.aldarex.sso.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldarex.sso.core.conf.AuthConfigFromDB;
import com.aldarex.sso.core.exception.SXSsoException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Ticket checks against the Redis at 127.0.0.1:6379.
 */
class TicketTest {
    private static final String ID = "tickettest_1";
    /**
     * A string of 101 'x' characters. Both check paths are expected to throw on an id this long
     * rather than answer false.
     */
    private static final String LONG = new String(new char[101]).replace('\0', 'x');

    @BeforeAll
    static void redis() {
        JedisUtil.init("127.0.0.1:6379", "");
        WebUtil.setTicket(ID, null, "oa");
    }

    @AfterAll
    static void close() {
        JedisUtil.del("ticket" + ID);
        JedisUtil.close();
    }

    private static boolean webCheck(String cookie) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("sx_sso_sessionid", cookie));
        MockHttpServletResponse response = new MockHttpServletResponse();
        boolean ok = WebUtil.checkTicket(request, response, null, "oa");
        // Ties the result to the response: a "ticket" cookie is set exactly when the check passes.
        assertEquals(ok, response.getCookie("ticket") != null);
        return ok;
    }

    @Test
    void webTicketFromCookie() {
        assertTrue(webCheck(ID));
        assertFalse(webCheck("unknown_1"));
        assertThrows(SXSsoException.class, () -> webCheck(LONG));
        // A request with no cookie at all answers false without throwing.
        assertFalse(WebUtil.checkTicket(new MockHttpServletRequest(), new MockHttpServletResponse(), null, "oa"));
    }

    private static boolean appCheck(String ticket, Map<String, String> result) {
        // Seals the id anew on each call with random padding, so the token differs every time.
        String token = RSAUtil.encrypt(ticket, AuthConfigFromDB.getInstance().getPublicRsaKey("oa"));
        return AppUtil.checkTicket(token, "oa", result);
    }

    @Test
    void appTicketFromToken() {
        Map<String, String> result = new HashMap<String, String>();
        assertTrue(appCheck(ID, result));
        // On success the renewed ticket is put in the map under "sso_newTicket".
        assertNotNull(result.get("sso_newTicket"));
        // Cleared so the next assertion can show that a failed check adds nothing to the map.
        result.clear();
        assertFalse(appCheck("unknown_1", result));
        assertTrue(result.isEmpty());
        assertThrows(SXSsoException.class, () -> appCheck(LONG, result));
    }
}
