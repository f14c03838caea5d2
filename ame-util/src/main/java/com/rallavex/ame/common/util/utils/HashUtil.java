/*
 * Returns the first four hex characters of the MD5 of the value's UTF-8 bytes, which allows 65536
 * distinct prefixes. A null value throws when getBytes is called.
 */
package com.rallavex.ame.common.util.utils;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class HashUtil {

    /**
     * rowKey加盐前缀：md5的前4位
     */
    public static String generate(String value) {
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8)).substring(0, 4);
    }
}
