/*
 * Tests how AuthConfigFromDB finds RSA keys in its two modes, with the USE_DB_CONFIG flag off and
 * on. The instance is a shared singleton and the flag is static. So the AfterEach turns the flag
 * off again, keeping the map mode of one test out of the next.
 */
package com.aldarex.sso.core.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldarex.sso.core.exception.SXSsoException;
import com.aldarex.sso.core.util.RSAUtil;
import com.aldarex.sso.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Keys from src/test/resources/auth.properties, or from the channel map.
 */
class AuthConfigFromDBTest {
    private final AuthConfigFromDB config = AuthConfigFromDB.getInstance();

    @AfterEach
    void backToProperties() {
        AuthConfigFromDB.USE_DB_CONFIG = false;
    }

    @Test
    void rsaRoundTripWithSystemKeys() {
        // The test uses "OA" here and "oa" below and expects both to reach the same key pair.
        String encrypted = RSAUtil.encrypt("abc_1", config.getPublicRsaKey("OA"));
        // Sealed output must count as encrypted while the plain id must not, because callers use
        // this check to pick which form they hold.
        assertTrue(StringUtils.checkEncrypt(encrypted));
        assertFalse(StringUtils.checkEncrypt("abc_1"));
        assertEquals("abc_1", RSAUtil.decrypt(encrypted, config.getPrivateRsaKey("oa")));
        // the centre's private key does not open what the system's key sealed
        assertThrows(SXSsoException.class, () -> RSAUtil.decrypt(encrypted, config.getPrivateRsaKey()));
    }

    @Test
    void keysFromChannelMap() {
        Map<String, String> channel = new HashMap<String, String>();
        // Map keys are the lower-case sysId followed by "Public" or "Private".
        channel.put("oaPublic", "pub");
        channel.put("oaPrivate", "priv");
        AuthConfigFromDB.setChannelMap(channel);
        AuthConfigFromDB.USE_DB_CONFIG = true;
        assertEquals("pub", config.getPublicRsaKey("OA"));
        assertEquals("priv", config.getPrivateRsaKey("oa"));
        // A sysId with no entry in the map throws instead of falling back to the properties file.
        assertThrows(SXSsoException.class, () -> config.getPublicRsaKey("crm"));
    }

    @Test
    void missingOrEmptySysIdThrows() {
        // An unknown sysId, an empty one and null all throw SXSsoException rather than returning
        // null.
        assertThrows(SXSsoException.class, () -> config.getPublicRsaKey("crm"));
        assertThrows(SXSsoException.class, () -> config.getPrivateRsaKey("crm"));
        assertThrows(SXSsoException.class, () -> config.getPublicRsaKey(""));
        assertThrows(SXSsoException.class, () -> config.getPrivateRsaKey(null));
    }
}
