/*
 * Splits a session id into its store key and version. Both parsers go through split, so an id that
 * one rejects also gives null from the other.
 */
package com.aldarex.sso.core.store;

/**
 * sessionId 格式为 storeKey_version
 */
public class SsoSessionIdHelper {

    public static String parseStoreKey(String sessionId) {
        String[] parts = split(sessionId);
        return parts == null ? null : parts[0];
    }

    public static String parseVersion(String sessionId) {
        String[] parts = split(sessionId);
        return parts == null ? null : parts[1];
    }

    /**
     * Null for a null id, one without "_", more than one "_" or an empty part.
     */
    private static String[] split(String sessionId) {
        if (sessionId == null) {
            return null;
        }
        // String.split drops trailing empty strings. "k1_v2" gives ["k1","v2"]. "k1_" gives ["k1"]
        // and fails the length check. "_v2" gives ["","v2"] and fails the empty check. "a_b_c"
        // gives three parts.
        String[] parts = sessionId.split("_");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return parts;
    }
}
