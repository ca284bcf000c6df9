/*
 * Sets, reads and clears cookies, always on path "/", so a cookie set under one page is sent for
 * every path of the site. remove works by overwriting the cookie under the same name and path.
 */
package com.aldarex.sso.core.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie工具类，path为"/"
 */
public class CookieUtil {
    private static final String COOKIE_PATH = "/";

    public static void set(HttpServletRequest request, HttpServletResponse response, String name, String value, int maxAge, boolean httpOnly) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(COOKIE_PATH);
        // Under the Servlet API, a positive maxAge is a lifetime in seconds, and 0 tells the
        // browser to delete the cookie. A negative value keeps the cookie only for the browser
        // session.
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
    }

    public static String getValue(HttpServletRequest request, String name) {
        // The servlet API gives null, not an empty array, when the request carries no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with this name wins. name must not be null, because equals is
                // called on it.
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 以maxAge为0的同名cookie清除
     */
    public static void remove(HttpServletRequest request, HttpServletResponse response, String name) {
        set(request, response, name, "", 0, true);
    }
}
