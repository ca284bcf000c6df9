/*
 * Keeps one static JedisPool for the whole process. init builds it from a host:port address and an
 * optional password. Each accessor borrows a connection in try-with-resources so it goes back to
 * the pool, and close shuts the pool down. init must run before any get, set or del, since the
 * pool field starts null. Object methods key by the UTF-8 bytes of the same string, so they
 * address the same Redis keys as the string methods and del.
 */
package com.aldarex.sso.core.util;

import com.aldarex.sso.core.exception.SXSsoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * redis访问，对象以Java序列化存放
 */
public class JedisUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JedisUtil.class);

    /**
     * Calling init again replaces this pool with a new one. The test classes do this once each,
     * around their own close.
     */
    private static JedisPool jedisPool;

    /**
     * @param address host:port
     * @param password 为空时不认证
     */
    public static void init(String address, String password) {
        HostAndPort hostAndPort = HostAndPort.from(address);
        jedisPool = new JedisPool(new JedisPoolConfig(), hostAndPort.getHost(), hostAndPort.getPort(),
                Protocol.DEFAULT_TIMEOUT, StringUtils.isEmptyStr(password) ? null : password);
        LOG.info("JedisUtil init, address:{}", address);
    }

    /**
     * Does nothing if init never ran. After close, the field still points at the closed pool until
     * the next init.
     */
    public static void close() {
        if (jedisPool != null) {
            jedisPool.close();
        }
    }

    public static String getStringValue(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(key);
        }
    }

    public static void setStringValue(String key, String value, int seconds) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Redis SETEX rejects an expiry of 0 or less with an error, so seconds must be
            // positive.
            jedis.setex(key, seconds, value);
        }
    }

    public static Object getObjectValue(String key) {
        byte[] bytes;
        try (Jedis jedis = jedisPool.getResource()) {
            bytes = jedis.get(key.getBytes(StandardCharsets.UTF_8));
        }
        // A missing or expired key gives null without trying to deserialize.
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // A class that cannot be found, a changed serialVersionUID or bytes that are not a
            // serialized object all end here as SXSsoException with the key.
            return in.readObject();
        } catch (Exception e) {
            throw new SXSsoException("redis object read error, key:" + key, e);
        }
    }

    public static void setObjectValue(String key, Object value, int seconds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value must be Serializable. Serialization finishes before a connection is
            // borrowed, so a value that fails to serialize never reaches Redis.
            out.writeObject(value);
        } catch (Exception e) {
            throw new SXSsoException("redis object write error, key:" + key, e);
        }
        // The bytes are taken only after the ObjectOutputStream is closed, which flushes its
        // buffered data. Reading them earlier could miss the tail.
        try (Jedis jedis = jedisPool.getResource()) {
            jedis.setex(key.getBytes(StandardCharsets.UTF_8), seconds, bytes.toByteArray());
        }
    }

    public static void del(String key) {
        try (Jedis jedis = jedisPool.getResource()) {
            // Deleting a missing key is not an error.
            jedis.del(key);
        }
    }
}
