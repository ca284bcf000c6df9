/*
 * Encrypts a string and returns Base64. Each call builds its own key and cipher, so no state is
 * shared. Because ECB uses no IV, the same input always gives the same output.
 */
package com.aldarex.sso.core.util;

import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.exception.SXSsoException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密，用于请求token；128位密钥取自 Conf.AES_RULE_STR 的MD5
 */
public class AESUtil {

    public static String encrypt(String content) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(Conf.AES_RULE_STR.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // PKCS5 padding rounds the UTF-8 bytes up to whole 16-byte blocks and adds a full
            // block when they already fit. For example, 16 input bytes become 32 encrypted bytes.
            return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure, a null content included, reaches callers as SXSsoException.
            throw new SXSsoException("aes encrypt error.", e);
        }
    }
}
