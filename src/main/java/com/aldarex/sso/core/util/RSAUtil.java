/*
 * Encrypts with a public key and decrypts with a private key, using RSA with PKCS#1 v1.5 padding.
 * Keys are parsed again on every call, and both directions get a fresh Cipher from cipher. All
 * failures are wrapped in SXSsoException.
 */
package com.aldarex.sso.core.util;

import com.aldarex.sso.core.exception.SXSsoException;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA加解密，密钥与密文均为Base64：公钥X.509，私钥PKCS#8
 */
public class RSAUtil {
    private static final String RSA = "RSA";

    public static String encrypt(String data, String publicKey) {
        try {
            Key key = KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            // The UTF-8 text must fit one RSA block, at most the key size in bytes minus 11 (117
            // bytes for a 1024-bit key). The padding is random, so encrypting the same text twice
            // gives different Base64.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new SXSsoException("rsa encrypt error.", e);
        }
    }

    public static String decrypt(String data, String privateKey) {
        try {
            Key key = KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            // A private key that does not match the public key used to encrypt fails the padding
            // check. That failure comes out as SXSsoException, and AuthConfigFromDBTest relies on
            // it.
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SXSsoException("rsa decrypt error.", e);
        }
    }

    private static Cipher cipher(int mode, Key key) throws Exception {
        // ECB is only the JCE mode name here, because the data is a single RSA block.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher;
    }
}
