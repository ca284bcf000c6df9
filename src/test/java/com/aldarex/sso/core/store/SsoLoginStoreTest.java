/*
 * Checks session id parsing and the Redis-backed SsoLoginStore: a put, get and remove round trip,
 * and the expiry floor. JedisUtil opens once for the class and closes after. The AfterAll also
 * sets the expiry back to 30, because setRedisExpireMinite changes a static setting that other
 * tests read.
 */
package com.aldarex.sso.core.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.JedisUtil;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs against the Redis at 127.0.0.1:6379.
 */
class SsoLoginStoreTest {

    @BeforeAll
    static void redis() {
        JedisUtil.init("127.0.0.1:6379", "");
    }

    @AfterAll
    static void close() {
        SsoLoginStore.setRedisExpireMinite(30);
        JedisUtil.close();
    }

    @Test
    void sessionIdParsing() {
        assertEquals("k1", SsoSessionIdHelper.parseStoreKey("k1_v2"));
        assertEquals("v2", SsoSessionIdHelper.parseVersion("k1_v2"));
        // Each of these fails split: null, no "_", an empty store key, an empty version, and two
        // "_".
        for (String bad : new String[] {null, "k1", "_v2", "k1_", "a_b_c"}) {
            assertNull(SsoSessionIdHelper.parseStoreKey(bad), bad);
            assertNull(SsoSessionIdHelper.parseVersion(bad), bad);
        }
    }

    @Test
    void putGetUserRemove() {
        SsoUser user = new SsoUser();
        user.setUsername("alice");
        user.setVersion("1");
        SsoLoginStore.put("storetest", user);

        assertEquals("alice", SsoLoginStore.getUser("storetest").getUsername());
        // get returns the stored user's toString text, not the object.
        assertEquals(user.toString(), SsoLoginStore.get("storetest"));

        SsoLoginStore.remove("storetest");
        assertNull(SsoLoginStore.getUser("storetest"));
        assertNull(SsoLoginStore.get("storetest"));
    }

    @Test
    void expiryHasThirtyMinuteFloor() {
        // Values under 30 are raised to 30.
        SsoLoginStore.setRedisExpireMinite(10);
        assertEquals(30, SsoLoginStore.getRedisExpireMinite());
        SsoLoginStore.setRedisExpireMinite(45);
        SsoLoginStore.put("ttltest", new SsoUser());
        // A direct connection outside the pool reads the raw TTL of the key the store uses.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            long ttl = jedis.ttl("sx_sso_sessionid:ttltest:userObj");
            // 45 minutes is 2700 seconds and the floor is 1800. A TTL above 1800 shows that 45 was
            // applied rather than the floor.
            assertTrue(ttl > 30 * 60 && ttl <= 45 * 60, "ttl " + ttl);
        }
        SsoLoginStore.remove("ttltest");
    }
}
