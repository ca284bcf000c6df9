/*
 * Keeps one process-wide Properties object filled from classpath resources. Each load merges a
 * file's keys into it, so several files share one namespace and a later load overwrites equal
 * keys. Lookups load lazily on first use or, in the two-argument form, whenever a key is missing
 * or blank.
 */
package com.aldarex.sso.core.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 描述: 类加载properties文件工具类
 */
public class PropertyUtil {
    
    /** 记录日志 */
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUtil.class);

    private static Properties props;

    /**
     * 
     * 加载properties文件内容
     * @param propPath 文件路径
     */
    public static synchronized void loadProps(String propPath) {
        LOGGER.info("开始加载properties文件内容.......");
        // props is created before reading, so it exists even when the file cannot be loaded and
        // later lookups never hit null.
        if (props == null) {
            props = new Properties();
        }
        InputStream in = null;
        try {
            in = PropertyUtil.class.getClassLoader().getResourceAsStream(propPath);
            if (in == null) {
                // A missing resource and read errors are only logged; the method returns normally
                // and props keeps what it held before.
                throw new FileNotFoundException(propPath);
            }
            // 更新新的内容
            Properties sub = new Properties();
            sub.load(in);
            if (!sub.isEmpty()) {
                props.putAll(sub);
            }

            sub = null;

        } catch (FileNotFoundException e) {
            LOGGER.error("sso配置文件未找到");
        } catch (IOException e) {
            LOGGER.error("出现IOException");
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) {
                LOGGER.error("sso配置文件流关闭出现异常");
            }
        }
        LOGGER.info("加载properties文件内容完成...........");
    }
    
    /**
     * 
     * 通过key获取属性值
     * @param key key
     * @param filePath 文件路径
     * 加载或读取配置文件
     * @return String
     */
    public static String getProperty(String key, String filePath) {
        // Not synchronized, unlike the loaders; a missing or blank key reloads filePath on every
        // call, and the second read can still return null or the blank value.
        if (null == props || props.isEmpty()) {
            loadProps(filePath);
        }
        String value = props.getProperty(key);
        
        if (value == null || value.trim().length() == 0) {
            loadProps(filePath);
        }
        
        value = props.getProperty(key);
        return value;
    }

    /**
     * 
     * 通过key获取属性值，如果未取得，则返回默认值
     * @param key key
     * @param defaultValue 默认值
     * @param filePath 文件路径
     * @return String
     */
    public static synchronized String getProperty(String key, String defaultValue, String filePath) {
        if (null == props) {
            loadProps(filePath);
        }

        // Loads only while props is null; after any earlier load, even a failed one or one from
        // another file, filePath is ignored and absent keys get defaultValue.
        return props.getProperty(key, defaultValue);
    }

}
