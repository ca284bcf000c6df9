/*
 * Null-safe string checks used by the filters and helpers.
 */
package com.aldarex.sso.core.util;

import java.util.Objects;

/**
 * 字符串工具类
 */
public class StringUtils {

    public static boolean isEmptyStr(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Null-safe: two nulls are equal, a null and a value are not.
     */
    public static boolean checkStrEqual(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    /**
     * 判断sessionId是否为RSA密文(Base64)。明文为 storeKey_version，含有Base64之外的"_"。
     */
    public static boolean checkEncrypt(String sessionId) {
        // Only letters, digits, "+" and "/" followed by up to two "=" pass. "abc_1" fails on "_"
        // and RSA output passes, but a plain id with no "_", such as "abc1", also passes.
        return !isEmptyStr(sessionId) && sessionId.matches("[A-Za-z0-9+/]+={0,2}");
    }
}
